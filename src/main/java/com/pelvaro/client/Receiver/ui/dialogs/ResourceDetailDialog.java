/*
 * Builds a detail dialogue for one store resource from an inflated layout, showing its icon,
 * title, description and a favourite toggle, and routes the open and favourite button clicks to
 * the caller's listener. The layout is handed to the builder before show creates the dialogue. The
 * same listener goes to show, which sends it the negative event when an outside touch dismisses
 * the dialogue without a button press.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.SfResource;
import com.pelvaro.client.Receiver.ui.FavoriteButton;

public class ResourceDetailDialog extends BaseDialog {

    public ResourceDetailDialog(Context context, LayoutInflater inflater) {
        super(context, inflater);
    }

    private void bindResourceView(Resource res, ButtonListener listener) {
        // The inflater is looked up from the context rather than taken from the constructor. Each
        // view below is set only if the layout has it, so a missing id is skipped instead of
        // failing.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            View resourceDetails = inflater.inflate(R.layout.resource_detail, null);

            if (resourceDetails != null) {

                ImageView icon = resourceDetails.findViewById(R.id.res_title_icon);
                if (icon != null)
                    icon.setImageBitmap(res.getBitmap());

                TextView title = resourceDetails.findViewById(R.id.res_title_text);
                if (title != null)
                    title.setText(res.getTitle());

                FavoriteButton favBtn = resourceDetails.findViewById(R.id.res_title_fav_icon);
                if (favBtn != null) {
                	if (res.isPinned()) {
                        favBtn.setFavorite(true);
                    } else {
                        favBtn.setFavorite(false);
                    }
                    // Runs after the pinned state is set and may then hide the button altogether.
                    updateFavorite(res, favBtn);
                }

                TextView summary = resourceDetails.findViewById(R.id.res_summary_text);
                if (summary != null)
                    summary.setText(res.getDescription());

                // Bind Button
                bindButton(resourceDetails, R.id.res_open_button, listener);
                // The favourite icon goes through the same click path, so the listener's onClick
                // must tell the two apart by the view it receives.
                bindButton(resourceDetails, R.id.res_title_fav_icon, listener);

                // Set the Content View for AlertDialog builder
                setView(resourceDetails);
            }

        }
    }

    private void bindButton(View view, int id, ButtonListener listener) {
        Button button = view.findViewById(id);

        if (button != null) {
            button.setOnClickListener(v -> listener.onClick(v));

        }
    }

    private void updateFavorite(Resource resource, FavoriteButton favBtn) {
        // Only an SfResource carries the MAM flag; every other resource keeps the favourite button
        // visible.
        boolean mamReqAtResource = false;
        if (resource instanceof SfResource) {
            mamReqAtResource = ((SfResource) resource).getMamRequired();
        }
        if (mamReqAtResource) {
            favBtn.setVisibility(View.GONE);
        } else {
            favBtn.setVisibility(View.VISIBLE);
        }

    }

    public void showResource(Resource resource, ButtonListener listener) {
        bindResourceView(resource, listener);

        show(listener, true);
    }
}
