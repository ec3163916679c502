/*
 * Builds the magnifier's view tree and its render target. The constructor inflates the
 * magnified_view layout with the MagnifiedView as layout delegate, so MagnifierImage reads the
 * thread-local values that create has just set. It then wraps the magnifier image in a
 * MagnifiedRenderer and puts the given image resource on the overlay. The renderer reads root and
 * viewport back from this holder.
 */
package com.pelvaro.hdx.client.gui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

class MagnifiedViewHolder implements ScreenHolder {
    final MagnifiedView view;
    final ViewFactory viewFactory;
    final int radius;
    final ViewGroup root;
    final DisplayCanvas viewport;
    final int imageResId;

    private final ViewportSource.RenderTarget renderer;

    MagnifiedViewHolder(
            ViewFactory viewFactory,
            MagnifiedView view,
            int radius,
            DisplayCanvas viewport,
            int imageResId)
    {
        this.viewFactory = viewFactory;
        this.view = view;
        this.radius = radius;
        this.viewport = viewport;
        this.imageResId = imageResId;
        root = (ViewGroup) DelegatingView.inflateWith(
                R.layout.magnified_view, viewFactory, view);

        View renderTarget = root.findViewById(R.id.magnifier_image);
        // Half the radius sets how far the renderer's cursor square extends on each side, matching
        // the offset MagnifiedView.layout uses.
        int halfSize = radius / 2;
        // Passing this before the constructor ends is fine here because MagnifiedRenderer only
        // stores the reference.
        renderer = new MagnifiedRenderer(this, renderTarget, halfSize);

        ((ImageView)root.findViewById(R.id.magnifier_overlay))
                .setImageResource(imageResId);
    }

    @Override
    public ViewportSource.RenderTarget getRenderer() {
        return renderer;
    }

    @Override
    public ViewGroup getContainer() {
        return root;
    }
}
