/*
 * Binds the views of a card layout. bind looks up the title, content host, list and action button
 * under a root that must be a CardView, and exposes the title, list and button as public fields. A
 * missing view stops the lookup and throws a NullPointerException that names that view's resource.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

public final class CardContentBinding {
    public final AppCompatTextView title;

    public final RecyclerView list;

    public final Button actionButton;

    private CardContentBinding(CardView rootView, AppCompatTextView title, CardView card,
            FrameLayout contentHost, RecyclerView list, Button actionButton) {
        this.title = title;
        this.list = list;
        this.actionButton = actionButton;
    }

    public static CardContentBinding bind(View rootView) {
        int id;
        // Each lookup stores its id in id before searching. When a step breaks out of the labelled
        // block, id still holds the view that was not found, so the code after the block can name
        // it.
        missingId: {
            id = R.id.title;
            AppCompatTextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // This cast throws ClassCastException if the root passed in is not a CardView.
            CardView card = (CardView) rootView;

            id = R.id.contentHost;
            FrameLayout contentHost = ViewBindings.findChildViewById(rootView, id);
            if (contentHost == null) {
                break missingId;
            }

            id = R.id.list;
            RecyclerView list = ViewBindings.findChildViewById(rootView, id);
            if (list == null) {
                break missingId;
            }

            id = R.id.actionButton;
            Button actionButton = ViewBindings.findChildViewById(rootView, id);
            if (actionButton == null) {
                break missingId;
            }

            return new CardContentBinding(card, title, card, contentHost, list, actionButton);
        }
        // Reached only through a break; getResourceName turns the failing id into its resource
        // name for the message.
        String missingId2 = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId2));
    }
}
