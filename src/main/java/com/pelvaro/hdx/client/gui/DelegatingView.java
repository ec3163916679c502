/*
 * A ViewGroup that hands its measure and layout calls, and changes to its own visibility, to a
 * ViewDelegate. The layout inflater builds it through the (Context, AttributeSet) constructor, so
 * inflateWith parks the delegate in a thread-local that the constructor reads and clears. For that
 * reason, inflateWith and the inflation must run on the same thread.
 */
package com.pelvaro.hdx.client.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A delegating view encapsulates callbacks from the Android GUI
 * framework, and passes these on to a delegate.
 */
public class DelegatingView extends ViewGroup {
    private final ViewDelegate delegate;

    /**
     * The delegate is picked up by the first DelegatingView constructed on this thread during
     * createView.
     */
    public static View inflateWith(int layoutId, ViewFactory inflater, ViewDelegate delegate) {
        pendingDelegate.set(delegate);
        return inflater.createView(layoutId);
    }

    @SuppressWarnings("UnusedDeclaration")
    public DelegatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        delegate = pendingDelegate.get();
        pendingDelegate.set(null);
    }

    private static final ThreadLocal<ViewDelegate> pendingDelegate = new ThreadLocal<ViewDelegate>();

    /**
     * When the constructor found no pending delegate, this reads the thread-local again at call
     * time.
     */
    private ViewDelegate getDelegate() {
        return delegate != null ? delegate : pendingDelegate.get();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        getDelegate().layout(this, changed, l, t, r, b);
    }

    /**
     * Runs ViewGroup's own measurement, which the onMeasure override bypasses.
     */
    @SuppressLint("WrongCall")
    public void superMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void superVisibilityChanged(int visibility) {
        super.onVisibilityChanged(this, visibility);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        getDelegate().measure(this, widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onVisibilityChanged(View view, int visibility) {
        // The callback also fires for changes on ancestors, which are filtered out here.
        if (view == this) {
            getDelegate().visibilityChanged(this, visibility);
        }
    }

    public interface ViewDelegate {
        void measure(DelegatingView view, int widthMeasureSpec, int heightMeasureSpec);

        void visibilityChanged(DelegatingView view, int visibility);

        void layout(DelegatingView view, boolean changed, int l, int t, int r, int b);
    }
}
