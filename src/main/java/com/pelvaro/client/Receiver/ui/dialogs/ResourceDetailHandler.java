/*
 * Shows a detail dialog for one resource and reports the user's choice to the parent listener. The
 * constructor dispatches SHOW_DETAIL_DIALOG, which posts the dialog display on the main looper. A
 * click on the open button reports LAUNCH, and a click on the favourite icon reports removing or
 * adding the favourite depending on whether the resource is pinned. Each choice goes through
 * CHECK_DETAIL_RESPONSE into a ResourceResponse for the callback.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.contracts.ModelListener;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.util.AppLog;

import app.storeflow.ResourceHolder;
import app.storeflow.ResourceResponse;
import app.storeflow.ViewContext;

import java.lang.ref.WeakReference;

public class ResourceDetailHandler extends Handler {
    private final Context context;
    private final ModelListener callback;
    private final ResourceDetailDialog detailView;
    private final ResourceHolder model;

    public ResourceDetailHandler(ViewContext<ResourceHolder> viewContext) {
        // Binding to the main looper makes the posted display run on the UI thread.
        super(viewContext.getContext().getMainLooper());
        context = viewContext.getContext();
        detailView = new ResourceDetailDialog(context, viewContext.getInflater());
        callback = viewContext.getParent();
        model = viewContext.getModel();

        // dispatchMessage runs handleMessage now, and that only posts showDetailDialog, so the
        // dialog appears after the constructor returns.
        dispatchType(MessageTypes.SHOW_DETAIL_DIALOG);
    }

    private void toggleFavourite() {

        // The reported action is the opposite of the current pin state: a pinned resource yields
        // REMOVE_FAVOURITE, an unpinned one ADD_FAVOURITE.
        if (model.getResource().isPinned()) {
            dispatchResponse(Resource.ResourceResponseType.REMOVE_FAVOURITE);
        } else {
            dispatchResponse(Resource.ResourceResponseType.ADD_FAVOURITE);
        }
    }

    private void launchResource() {
        dispatchResponse(Resource.ResourceResponseType.LAUNCH);
    }

    private class ResourceClickListener extends BaseDialog.WeakButtonListener {

        ResourceClickListener(WeakReference<BaseDialog> weakReference) {
            super(weakReference);
        }

        @Override
        public void onClick(View v) {
            // Views other than the open button and the favourite icon get only the base listener's
            // handling and report nothing.
            super.onClick(v);
            int id = v.getId();
            if (id == R.id.res_open_button) {
                launchResource();
            } else if (id == R.id.res_title_fav_icon) {
                toggleFavourite();
            }
        }
    }

    /**
     * Messages carry ordinal() as what, and handleMessage reads it back through values()[what].
     */
    private enum MessageTypes {
        SHOW_DETAIL_DIALOG(1),
        CHECK_DETAIL_RESPONSE(2);


        private int type = 0;

        MessageTypes(int type) {
            this.type = type;
        }
    }

    private void dispatchType(ResourceDetailHandler.MessageTypes type) {
        Message message = Message.obtain(this, type.ordinal());
        dispatchMessage(message);
    }

    private void sendResult(Resource.ResourceResponseType response) {
        // The response always names the resource from the model, paired with the chosen action.
        ResourceResponse result = new ResourceResponse(model.getResource(), response, null);
        callback.onModelChanged(result);
    }

    private void loadDetail() {
        Resource detail = model.getResource();
        detailView.showResource(detail, new ResourceClickListener(new WeakReference<>(detailView)));
    }

    private void showDetailDialog() {
        loadDetail();
    }

    /**
     * The response is handled synchronously through dispatchMessage, so the callback runs before
     * the click handler returns.
     */
    private void dispatchResponse(Resource.ResourceResponseType what) {
        Message message = Message.obtain(this, ResourceDetailHandler.MessageTypes.CHECK_DETAIL_RESPONSE.ordinal());
        message.obj = what;
        dispatchMessage(message);
    }

    @Override
    public void handleMessage(Message msg) {
        // A null message is reported to the listener as APPLICATION_ERROR_OCCURRED.
        if (msg == null) {
            // Message was null
            AppLog.info("ResDetailHandler", "msg is null");
            dispatchResponse(Resource.ResourceResponseType.APPLICATION_ERROR_OCCURRED);
            return;
        }

        MessageTypes messageType = MessageTypes.values()[msg.what];

        switch (messageType) {
            case SHOW_DETAIL_DIALOG:
                post(() -> showDetailDialog());
                break;

            case CHECK_DETAIL_RESPONSE:
                // A response message without a payload is treated as APPLICATION_ERROR_OCCURRED.
                Resource.ResourceResponseType actual = Resource.ResourceResponseType.APPLICATION_ERROR_OCCURRED;
                if (msg.obj != null) {
                    actual = (Resource.ResourceResponseType) msg.obj;
                }
                sendResult(actual);
                break;

            default:
                AppLog.info("ResDetailHandler", "Cannot run Message type:" + messageType);
                dispatchResponse(Resource.ResourceResponseType.APPLICATION_ERROR_OCCURRED);
        }
    }
}
