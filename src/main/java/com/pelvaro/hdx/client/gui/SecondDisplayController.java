/*
 * Mirrors an ICA session onto a secondary screen through an Android Presentation. The constructor
 * registers a MediaRouter callback for live-video routes: when the selected route's presentation
 * display is not the default display, a SecondPresentation is created and shown, and otherwise
 * pause dismisses it. The RenderLifecycle calls (render, start, stop, requestLayout) go to the
 * current presentation. The presentation passes them to a renderer built by SecondScreen over a
 * wrapped frame source, which keeps the main flip chain but uses its own viewport and remapped
 * cursor. The presentation and pendingPresentation fields are shared between the route callback
 * and these calls, and pendingPresentation lets pause put off a dismissal until a forwarded call
 * finishes.
 */
package com.pelvaro.hdx.client.gui;

import android.annotation.TargetApi;
import android.app.Presentation;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaRouter;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.hdx.client.icaprofile.PropertySource;

import analytics.AnalyticsTracker;
import cursor.CursorLocation;
import geometry.CursorPosition;
import geometry.Rect2;
import app.logging2.Logger2;
import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

/**
 * A controller for filling a second-screen presentation of an ICA session.
 */
@TargetApi(17)
public class SecondDisplayController implements RenderLifecycle {
    /**
     * Source for the main display; the wrapped source in SecondPresentation reads its flip chain,
     * flags, viewport and cursor from it.
     */
    private final RenderSource frameSource;
    /**
     * Null when the system has no media router service, in which case the constructor returns
     * before a callback is created or registered.
     */
    private MediaRouter mediaRouter;
    private MediaRouter.SimpleCallback routeCallback;
    /**
     * The presentation now on screen; it is set only after show() succeeds and cleared by pause.
     * Callers read it once into a local so a concurrent clear cannot swap it mid-call.
     */
    private volatile SecondPresentation presentation = null;
    /**
     * Set to the presentation a forwarded call is using; while non-null, pause leaves the
     * dismissal to that call's dismissStalePresentation.
     */
    private volatile SecondPresentation pendingPresentation = null;

    SecondDisplayController(final Context context, PropertySource properties,
            final RenderSource frameSource, final Rect2 sessionBounds,
            final PresentationListener listener) {
        this.frameSource = frameSource;
        mediaRouter = (MediaRouter) context.getSystemService(
                Context.MEDIA_ROUTER_SERVICE);
        if (mediaRouter == null) {
            return;
        }

        routeCallback = new MediaRouter.SimpleCallback() {
            @Override
            public void onRoutePresentationDisplayChanged(MediaRouter router,
                                                          MediaRouter.RouteInfo route) {
                Logger2.info("SecondDisplay",
                        "onRoutePresentationDisplayChanged() enter");

                // The route argument is ignored and the display is taken from the selected
                // live-video route, which is why resume can call this with a null route.
                Display presentationDisplay = router.getSelectedRoute(
                        MediaRouter.ROUTE_TYPE_LIVE_VIDEO)
                        .getPresentationDisplay();
                // Only a display other than the device's own screen gets a presentation; a null
                // display or the default display ends in pause.
                if (presentationDisplay != null
                        && presentationDisplay.getDisplayId() !=
                        Display.DEFAULT_DISPLAY) {
                    showPresentation(presentationDisplay, listener);
                } else {
                    pause();
                }
            }

            private void showPresentation(Display display,
                                          final PresentationListener listener) {
                // At most one presentation exists; a display change while one is shown keeps the
                // current one.
                if (presentation != null) {
                    return;
                }

                Logger2.info("SecondDisplay",
                        "Showing presentation on second display: " +
                                display);
                // Overriding dismiss makes the listener hear shown=false on every dismissal,
                // whether it comes from pause, from dismissStalePresentation or from the
                // framework.
                SecondPresentation newPresentation = new SecondPresentation(
                        context, display, sessionBounds) {
                    @Override
                    public void dismiss() {
                        listener.onShownChanged(false);
                        super.dismiss();
                    }
                };

                // Dialog.show runs onCreate, so the renderer is built here; if the display went
                // away after the callback fired, show throws, presentation stays null and the
                // listener hears nothing.
                try {
                    newPresentation.show();
                } catch (WindowManager.InvalidDisplayException e) {
                    Logger2.warn("SecondDisplay",
                            "Couldn't show presentation!  " +
                                    "Display was removed in the meantime.", e);
                    return;
                }

                // Published only after a successful show so forwarded calls never reach a
                // presentation whose window failed to attach.
                presentation = newPresentation;
                listener.onShownChanged(true);

                AnalyticsTracker.getInstance().trackEvent("SECOND_SCREEN");
            }
        };

        // Registers the callback and at once checks the current route, so a display already
        // connected is used without waiting for a change event.
        resume();
    }

    /**
     * Runs after each forwarded call: if pause cleared presentation while the call was using it,
     * the put-off dismissal happens here; the pending mark is cleared either way.
     */
    private void dismissStalePresentation() {
        if (presentation == null) {
            SecondPresentation stale = pendingPresentation;
            if (stale != null) {
                stale.dismiss();
            }
        }
        pendingPresentation = null;
    }

    @Override
    public void pause() {
        Logger2.info("SecondDisplay",
                "Dismissing presentation on second display");

        // Clearing the field first means forwarded calls that start after this point find no
        // presentation.
        SecondPresentation oldPresentation = presentation;
        presentation = null;

        if (oldPresentation == null) {
            return;
        }

        // With a call in progress the presentation is still being used, so its own
        // dismissStalePresentation dismisses it instead of this method.
        if (pendingPresentation == null) {
            oldPresentation.dismiss();
        }
    }

    @Override
    public void resume() {
        mediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO,
                routeCallback);
        // Calling resume again is harmless for an existing presentation because showPresentation
        // returns early when one is shown.
        routeCallback.onRoutePresentationDisplayChanged(mediaRouter, null);
    }

    @Override
    public void destroy() {
        // Only stops route updates; a presentation that is showing is not dismissed here.
        mediaRouter.removeCallback(routeCallback);
    }

    @Override
    public void render() {
        SecondPresentation current = presentation;
        // The pending mark is set before forwarding so a pause during current.render() leaves the
        // dismissal to dismissStalePresentation.
        pendingPresentation = current;
        if (current != null) {
            current.render();
            dismissStalePresentation();
        }
    }

    @Override
    public void requestLayout() {
        SecondPresentation current = presentation;
        pendingPresentation = current;
        if (current != null) {
            // Force the presentation's root view to lay out again.
            current.rootView.requestLayout();
            dismissStalePresentation();
        }
    }

    @Override
    public void start() {
        // Unlike the other forwarders, start returns before touching the pending mark when nothing
        // is shown.
        SecondPresentation current = presentation;
        if (current == null) {
            return;
        }

        pendingPresentation = current;
        current.start();
        dismissStalePresentation();
    }

    @Override
    public void stop() {
        SecondPresentation current = presentation;
        pendingPresentation = current;
        if (current != null) {
            current.stop();
            dismissStalePresentation();
        }
    }

    @Override
    public void render(int left, int top, int right, int bottom) {
        SecondPresentation current = presentation;
        pendingPresentation = current;
        if (current != null) {
            current.render(left, top, right, bottom);
            dismissStalePresentation();
        }
    }

    /**
     * Told true after a presentation is shown and false each time one is dismissed.
     */
    public interface PresentationListener {
        public void onShownChanged(boolean shown);
    }

    /**
     * Presentation window that hosts the second-screen renderer and keeps its own viewport, sized
     * to this display.
     */
    private class SecondPresentation extends Presentation
            implements ViewportSource.RenderTarget {
        /**
         * Assigned in onCreate, which show runs, so it is set before the controller publishes this
         * presentation.
         */
        private ViewportSource.RenderTarget delegate;
        private final ViewportTarget viewportController;
        private View rootView;
        /**
         * Stays the null viewport until the viewport target's setViewportBounds builds a real one.
         */
        private ViewportInfo viewport = ViewportInfo.s_nullViewportInfo;

        /**
         * Frame source handed to the renderer: flip chain, int value and flags come from the main
         * source, while the viewport and cursor belong to this display.
         */
        private final RenderSource wrappedFrameSource = new RenderSource() {
            private final CursorSource cursorSource = new CursorSource() {
                private final CursorPosition cursorPosition =
                        new CursorPosition();

                @Override
                public void fillCursorPosition(
                        CursorPosition cursorPosition) {
                    // Fills the field cursorPosition, which the parameter shadows, with
                    // main-display coordinates; the caller's object is written only at the end.
                    frameSource.getCursor()
                            .fillCursorPosition(this.cursorPosition);

                    ViewportInfo frameVp = frameSource.getViewport();
                    // Main-display coordinates are taken back to session coordinates through the
                    // main viewport, then out to this display through this presentation's
                    // viewport.
                    int sessionX = frameVp.convertDisplayPointToViewport(
                            this.cursorPosition.getX(),
                            ViewportInfo.Axis.HORIZONTAL);
                    int sessionY = frameVp.convertDisplayPointToViewport(
                            this.cursorPosition.getY(),
                            ViewportInfo.Axis.VERTICAL);

                    cursorPosition.set(
                            viewport.convertSessionPointToDisplay(
                                    sessionX,
                                    ViewportInfo.Axis.HORIZONTAL),
                            viewport.convertSessionPointToDisplay(
                                    sessionY,
                                    ViewportInfo.Axis.VERTICAL));
                }
            };

            @Override
            public ViewportInfo getViewport() {
                return viewport;
            }

            @Override
            public RenderSource.FlipChain getFlipChain() {
                return frameSource.getFlipChain();
            }

            @Override
            public CursorSource getCursor() {
                return cursorSource;
            }

            @Override
            public int getAsInt() {
                return frameSource.getAsInt();
            }

            @Override
            public boolean isSet(int flag) {
                return frameSource.isSet(flag);
            }
        };

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            ViewFactory inflater = new ViewFactory() {
                // The window context carries the presentation display's configuration, so inflated
                // layouts get resources for that screen.
                private final Context context = getWindow().getContext();

                @Override
                public View createView(int resid) {
                    return LayoutInflater.from(context).inflate(resid, null);
                }
            };

            rootView = DelegatingView.inflateWith(R.layout.gui_fullscreen,
                    inflater,
                    new ViewLayoutListener(new CursorLocation() {
                        @Override
                        public void moveTo(int x, int y) {
                            // the second display only follows the main display's cursor
                        }

                        @Override
                        public void getPosition(CursorPosition into) {
                            // The cursor drawn on this screen is the main cursor remapped by
                            // wrappedFrameSource.
                            wrappedFrameSource.getCursor().fillCursorPosition(into);
                        }
                    }));
            rootView.setVisibility(View.VISIBLE);

            // SecondScreen builds the container and renderer over this presentation's viewport
            // target and the wrapped source; the inflated root view is then placed inside the
            // container.
            ScreenHolder container =
                    SecondScreen.createViewHolder(inflater, viewportController,
                            wrappedFrameSource);
            delegate = container.getRenderer();
            ViewGroup screenview = container.getContainer();
            screenview.addView(rootView);

            setContentView(screenview);
        }

        @Override
        public void render() {
            delegate.render();
        }

        @Override
        public void start() {
            delegate.start();
        }

        @Override
        public void stop() {
            delegate.stop();
        }

        /**
         * Sizes this display's own desktop bounds to its full pixel size before the viewport
         * controller is built; the shared session bounds are left as they are.
         */
        private SecondPresentation(Context outerContext, Display display,
                final Rect2 sessionBounds) {
            super(outerContext, display);

            Point presentationSize = new Point();
            // getRealSize gives the full pixel size of the display, and that size becomes the
            // desktop size this viewport target reports.
            display.getRealSize(presentationSize);
            final Rect2 presentationBounds = new Rect2();
            presentationBounds.setSize(presentationSize.x, presentationSize.y);

            viewportController = new ViewportTarget() {
                // Starts at 100 and is recomputed by each setViewportBounds; a zoom factor of 1.5
                // gives 150, and the int cast truncates, so 1.499 gives 149.
                private int zoomPercent = 100;
                private final Rect2 scratchRect = new Rect2();

                @Override
                public int getDisplayIndex() {
                    return Integer.MAX_VALUE;
                }

                @Override
                public int mapPosition(int factor) {
                    // Scales by 100, so 3 becomes 300.
                    return factor * 100;
                }

                @Override
                public int getDisplayOrientation() {
                    // Returns the percentage last computed in setViewportBounds.
                    return zoomPercent;
                }

                @Override
                public void setViewportBounds(int left, int top, int right,
                                              int bottom) {
                    // The rectangle must be stored before createViewportInfo runs, because the
                    // factory is handed this target and the new viewport is built from it.
                    viewportRect.set(left, top, right, bottom);
                    viewport =
                            ViewportProvider.ViewportInfoFactory
                                    .createViewportInfo(0, this);
                    // Derived from the viewport just built, so the percentage always matches the
                    // current viewport.
                    zoomPercent = (int)(viewport.getZoomFactor() * 100.0F);
                }

                @Override
                public Rect getViewport() {
                    return viewportRect;
                }

                // Initialized during construction, before any of the methods above can be called.
                private final Rect viewportRect = new Rect();

                @Override
                public Rect2 getSessionSize() {
                    return scratchRect;
                }

                @Override
                public Rect2 getDesktopSize() {
                    // The display's real pixel size, measured once in the constructor.
                    return presentationBounds;
                }
            };
        }

        @Override
        public void render(int sessionLeft, int sessionTop,
                           int sessionRight, int sessionBottom) {
            // Session-coordinate bounds go unchanged to the renderer built in onCreate.
            delegate.render(sessionLeft, sessionTop,
                    sessionRight, sessionBottom);
        }
    }
}
