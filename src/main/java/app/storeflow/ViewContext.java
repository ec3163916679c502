/*
 * Immutable bundle handed to view code: an Android Context, a LayoutInflater, the typed
 * view-contract model and the ModelListener parent. The type parameter lets getModel return the
 * concrete ViewContract subclass without a cast.
 */
package app.storeflow;

import android.content.Context;
import android.view.LayoutInflater;

import com.pelvaro.client.Receiver.contracts.ModelListener;
import com.pelvaro.client.Receiver.contracts.ViewContract;

public final class ViewContext<S extends ViewContract> {
    private final S model;
    private final Context context;
    private final LayoutInflater inflater;
    private final ModelListener parent;

    public ViewContext(final Context context, final LayoutInflater inflater,
                       final S model, final ModelListener parent) {
        this.model = model;
        this.context = context;
        this.inflater = inflater;
        this.parent = parent;
    }

    public Context getContext() {
        return context;
    }

    public ModelListener getParent() {
        return parent;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public S getModel() {
        return model;
    }
}
