/*
 * Shows a single-choice dialog of strings taken from a StringSetHolder and reports the user's pick
 * to the parent ModelListener as a TextPromptResponse. The constructor reads the values and
 * dispatches SHOW_SELECTOR_DIALOG, which posts the dialog build onto the main looper. Item clicks
 * only record selectedValue. The OK and Cancel buttons go through sendResponse into handleMessage,
 * which calls deliverResponse. release drops pending posts and dismisses the dialog.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.contracts.ModelListener;
import com.pelvaro.client.Receiver.params.PromptParams;
import com.pelvaro.client.Receiver.util.AppLog;

import app.storeflow.StringSetHolder;
import app.storeflow.TextPromptResponse;
import app.storeflow.ViewContext;

import java.lang.ref.WeakReference;
import java.util.Set;

class SelectorHandler extends Handler {
	/**
	 * Messages are identified by ordinal. sendMessage puts ordinal() in what and handleMessage
	 * indexes values() with it, so SHOW_SELECTOR_DIALOG travels as 0 and CHECK_USER_RESPONSE as 1.
	 */
	private enum MessageTypes {
		SHOW_SELECTOR_DIALOG(1),
		CHECK_USER_RESPONSE(2);

		private int type = 0;
		private MessageTypes(int type){
			this.type = type;
		}
	}

	private final Context context;
	private final StringSetHolder selectorProvider;

	private final Set<String> selectors;
	private final BaseDialog dialogBuilder;

	private final ModelListener responseCallback;

	/**
	 * Null until an item is clicked. cancelSelection sets it to an empty string, so a cancel
	 * response carries empty text rather than an earlier pick.
	 */
	private String selectedValue = null;
	SelectorHandler(ViewContext<StringSetHolder> viewContext) {
		super(viewContext.getContext().getMainLooper());
		this.context = viewContext.getContext();
		this.dialogBuilder = new BaseDialog(context, viewContext.getInflater());
		this.responseCallback = viewContext.getParent();
		this.selectorProvider = viewContext.getModel();
		this.selectors = selectorProvider.getValues(context);
		// dispatchMessage runs handleMessage synchronously on this thread. The dialog itself is
		// built only later, when the main looper runs the Runnable posted there.
		sendMessage(MessageTypes.SHOW_SELECTOR_DIALOG);
	}

	void release() {
		// Removing queued callbacks first stops a still-posted showSelectorDialog from opening the
		// dialog after it has been dismissed.
		removeCallbacksAndMessages(null);
		dialogBuilder.dismiss();
	}

	private void cancelSelection() {
		setSelectedValue("");
		sendResponse(PromptParams.PromptResponseType.USER_CANCEL);
	}

	private void confirmSelection() {
		sendResponse(PromptParams.PromptResponseType.USER_OK);
	}

	private void showSelectorDialog() {
		showDialog();
	}

	private void sendMessage(MessageTypes messageType) {
		Message msg = Message.obtain(this, messageType.ordinal());
		dispatchMessage(msg);
	}

	private void sendResponse(PromptParams.PromptResponseType responseType) {
		Message msg = Message.obtain(this, MessageTypes.CHECK_USER_RESPONSE.ordinal());
		msg.obj = responseType;
		dispatchMessage(msg);
	}

	/**
	 * The response type comes from the message, and the text is whatever selectedValue holds at
	 * delivery: the clicked item after OK, or an empty string after cancel.
	 */
	private void deliverResponse(PromptParams.PromptResponseType responseType) {
		TextPromptResponse response = new TextPromptResponse(responseType, null);
		response.setText(selectedValue);
		responseCallback.onModelChanged(response);
	}


	@Override
	public void handleMessage(Message msg) {
		// A null message is answered through sendResponse, which synchronously dispatches a
		// non-null CHECK_USER_RESPONSE, so the listener receives APPLICATION_ERROR_OCCURRED once.
		if (msg == null) {
			AppLog.info("SSHandler", "msg is null");
			sendResponse(PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED);
			return;
		}

		MessageTypes newMessageType = MessageTypes.values()[msg.what];
		AppLog.info("SSHandler", "Handle Message:" + newMessageType);
		switch (newMessageType) {
			case SHOW_SELECTOR_DIALOG:
				post(this::showSelectorDialog);
				break;
			case CHECK_USER_RESPONSE:
				// A message that carries no response type is reported as
				// APPLICATION_ERROR_OCCURRED.
				PromptParams.PromptResponseType responseType = PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED;
				Object obj = msg.obj;
				if (obj != null)
					responseType = (PromptParams.PromptResponseType)obj;
				deliverResponse(responseType);
				break;
			default:
				AppLog.info("SSHandler", "Cannot run Message type:" + newMessageType);
				sendResponse(PromptParams.PromptResponseType.APPLICATION_ERROR_OCCURRED);
				break;
		}
	}

	private void setSelectedValue(String value) {
		selectedValue = value;
	}

	private void showDialog() {
		dialogBuilder.setTitle(selectorProvider.getCount());

		dialogBuilder.setPositiveButton(R.string.StoreSelectorPositiveButton);
		dialogBuilder.setNegativeButton(android.R.string.cancel);
		// Item clicks only store the choice; the OK button decides whether it is sent.
		dialogBuilder.setItems(selectors, new TextChangeHandler());
		dialogBuilder.show(new DialogButtonHandler(new WeakReference<>(dialogBuilder)), false);
	}

	private boolean hasSelectedValue() {
		return selectedValue != null;
	}

	private class DialogButtonHandler extends BaseDialog.WeakButtonListener {
		public DialogButtonHandler(WeakReference<BaseDialog> ref) {
			super(ref);
		}

		@Override
		public void onNegativeClick(DialogInterface dialog, int which) {
			super.onNegativeClick(dialog, which);
			SelectorHandler.this.cancelSelection();
			dialog.dismiss();
		}

		@Override
		public void onPositiveClick(DialogInterface dialog, int which) {
			// With nothing clicked yet, OK does nothing: no response is sent and dismiss is not
			// called here.
			if (hasSelectedValue()) {
				super.onPositiveClick(dialog, which);
				SelectorHandler.this.confirmSelection();
				dialog.dismiss();
			}
		}
	}

	private class TextChangeHandler extends BaseDialog.LoggingItemListener {
		@Override
		public void onItemClicked(String item) {
			super.onItemClicked(item);
			setSelectedValue(item);
		}
	}
}
