/*
 * Inflates or binds the coordinator layout and exposes its root, its toolbar and a nested card
 * content binding. inflate and inflateInto build the view tree and pass it to bind. bind looks up
 * the app bar, the card content view and the toolbar by id, keeping the last id tried so a missing
 * view can be named in the NullPointerException. The card content view goes to
 * CardContentBinding.bind, which throws its own exception for views missing inside it.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

public final class CoordinatorBinding {
    private final CoordinatorLayout rootLayout;

    public final CardContentBinding cardContent;

    public final Toolbar toolbar;

    private CoordinatorBinding(CoordinatorLayout rootLayout, AppBarLayout appBar,
            CardContentBinding cardContent, CoordinatorLayout root, Toolbar toolbar) {
        this.rootLayout = rootLayout;
        this.cardContent = cardContent;
        this.toolbar = toolbar;
    }

    public CoordinatorLayout getRoot() {
        return rootLayout;
    }

    /**
     * Inflates with no parent, so the layout is not attached and its root gets no layout params
     * from a parent.
     */
    public static CoordinatorBinding inflate(LayoutInflater inflater) {
        return inflateInto(inflater, null, false);
    }

    public static CoordinatorBinding inflateInto(LayoutInflater inflater,
            ViewGroup parent, boolean attach) {
        // The view is always inflated unattached and then added only when attach is true; in that
        // case parent must be non-null or addView fails.
        View onto = inflater.inflate(R.layout.coordinator, parent, false);
        if (attach) {
            parent.addView(onto);
        }
        return bind(onto);
    }

    public static CoordinatorBinding bind(View bounds) {
        int id;
        missingId: {
            id = R.id.appBar;
            AppBarLayout appBar = ViewBindings.findChildViewById(bounds, id);
            if (appBar == null) {
                break missingId;
            }

            id = R.id.cardContent;
            View content = ViewBindings.findChildViewById(bounds, id);
            if (content == null) {
                break missingId;
            }
            CardContentBinding cardContent = CardContentBinding.bind(content);

            // bind requires the bound view itself to be a CoordinatorLayout; otherwise this cast
            // throws ClassCastException.
            CoordinatorLayout root = (CoordinatorLayout) bounds;

            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(bounds, id);
            if (toolbar == null) {
                break missingId;
            }

            return new CoordinatorBinding((CoordinatorLayout) bounds, appBar, cardContent, root, toolbar);
        }
        String name = bounds.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }
}
