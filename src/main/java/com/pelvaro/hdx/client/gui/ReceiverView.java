/*
 * An ImageView that shows a remote session's frames and passes touch, key, motion and trackball
 * input to an input listener. It is never built with arguments directly: create puts its
 * dependencies in thread-local slots, inflates the layout, and clears the slots again, and the
 * constructor reads them while inflation runs. The scroll methods report the session's viewport
 * rectangle against the full session size. Drawing goes to a frame layer that is made on first
 * attach, and create returns a ReceiverHost that hands out the root layout, the view, its IME
 * holder and renderers.
 */
package com.pelvaro.hdx.client.gui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.hdx.client.util.Converter;

import render.RenderParams;
import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import input.KeyEventHandler;

@SuppressLint("AppCompatCustomView")
public class ReceiverView extends ImageView
{

    /**
     * Handle returned by create; getRenderer builds a new renderer object on each call.
     */
    public interface ReceiverHost {
        RelativeLayout getRoot();
        DisplayCanvas.SessionRenderer getRenderer();
        BaseImeConnection getHolder();
        ReceiverView getView();
    }

	/**
	 * Thread-local slots carry the constructor's dependencies across layout inflation, because the
	 * inflated view only gets a Context and AttributeSet; they hold values only inside create.
	 */
	private static final ThreadLocal<Converter<View, BaseImeConnection>> holderFactory =
			new ThreadLocal<>();
	private static final ThreadLocal<ViewportInfoView> sessionHolder =
			new ThreadLocal<>();
	private static final ThreadLocal<RenderParams> viewportProvider =
			new ThreadLocal<>();
	private static final ThreadLocal<InputListener> pendingInputHandler =
			new ThreadLocal<>();
	private static final ThreadLocal<SizeListener> pendingSizeListener =
			new ThreadLocal<>();

	private final BaseImeConnection holder;
	private final ViewportInfoView session;
	private final RenderParams viewport;
	private final SizeListener sizeListener;
	private final InputListener inputHandler;
    /**
     * Null until onAttachedToWindow; onDraw dereferences it, so drawing requires the view to have
     * been attached.
     */
    private RendererFactory.FrameLayer renderer;
    private KeyEventHandler keyEvents;

	/**
	 * Maps an invalidated region from session coordinates to view coordinates before passing it
	 * on. Example: viewport rect (100,50,500,350), zoom 2, invalidate (150,60,200,100): the
	 * intersection keeps (150,60,200,100), the offset gives (50,10,100,50), and scaling gives
	 * (100,20,200,100).
	 */
	private static DisplayCanvas.SessionRenderer createRenderer(final DisplayCanvas source,
                                                  ReceiverView view)
	{
		return new RendererFactory(view) {
			@Override
			public void render(int left, int top, int right, int bottom) {	 
				// Source clip rect: rect we want to show in the remote screen.
				ViewportInfo viewport = source.getViewport();
		        ViewportInfo.ImmutableRect visibleRect = viewport.getViewportRect();
		        int clipRectSrcX = visibleRect.left;   
		        int clipRectSrcR = visibleRect.right;
		        int clipRectSrcY = visibleRect.top;
		        int clipRectSrcB = visibleRect.bottom;
		        
		        // Invalidate rect.
		        Rect invalidateRectSrc = new Rect(left, top, right, bottom);
		        // Rect.intersect shrinks invalidateRectSrc in place to the overlap; with no
		        // overlap nothing is rendered.
		        boolean intersect = invalidateRectSrc.intersect(new Rect(clipRectSrcX, clipRectSrcY, clipRectSrcR, clipRectSrcB));
		        if(!intersect)
		        	return;
		        
				// Adding 0.5f before the int cast rounds non-negative values to the nearest pixel,
				// so 2.5 becomes 3.
				float zoomFactor = viewport.getZoomFactor();

		        // Remove offset from invalidate rect.
		        invalidateRectSrc.offset(-clipRectSrcX, -clipRectSrcY);

		        // Scale rect to canvas.
		        Rect invalidateRectC = new Rect( 
		        		(int)(invalidateRectSrc.left * zoomFactor + 0.5f), 
		        		(int)(invalidateRectSrc.top * zoomFactor + 0.5f), 
		        		(int)(invalidateRectSrc.right * zoomFactor + 0.5f), 
		        		(int)(invalidateRectSrc.bottom * zoomFactor + 0.5f) );
		        
				super.render(invalidateRectC.left, invalidateRectC.top, invalidateRectC.right, invalidateRectC.bottom);
			}
		};
	}

	public static ReceiverHost create(ViewFactory viewFactory,
                                      Converter<View, BaseImeConnection> holder,
                                      ViewportInfoView session,
                                      RenderParams viewport,
                                      InputListener inputHandler,
                                      SizeListener sizeListener,
                                      KeyEventHandler keyEventHandler)
	{
		// The slots must be filled before createView, because the constructor reads them while the
		// layout is inflated.
		holderFactory.set(holder);
		sessionHolder.set(session);
		viewportProvider.set(viewport);
		pendingInputHandler.set(inputHandler);
		ReceiverView.pendingSizeListener.set(sizeListener);

        final RelativeLayout root;
        try {
            root = (RelativeLayout)viewFactory.createView(
                    R.layout.receiver_view);
        } finally {
            holderFactory.remove();
            sessionHolder.remove();
            viewportProvider.remove();
            pendingInputHandler.remove();
            ReceiverView.pendingSizeListener.remove();
        }
        root.setBackgroundResource(R.color.session_background);
        DisplayUtils.setLowProfile(root);

        final ReceiverView view = ((ReceiverView)root.findViewById(
                R.id.receiver_view));
        // The key handler does not go through the slots, so it is set after the view exists and
        // stays null until then.
        view.setReceiverViewKeyEvents(keyEventHandler);

        return new ReceiverHost() {
            @Override
            public BaseImeConnection getHolder() {
                return view.holder;
            }

            @Override
            public RelativeLayout getRoot() {
                return root;
            }

            @Override
            public DisplayCanvas.SessionRenderer getRenderer() {
                return createRenderer(session, view);
            }

            @Override
            public ReceiverView getView() {
                return view;
            }
        };
	}

    /**
     * Precondition: this must run on the thread and inside the inflation started by create. The
     * holder is built from this view by the supplied converter, and the input listener is given it
     * through onUpdate.
     */
    public ReceiverView(Context context, AttributeSet attrs)
	{
        super(context, attrs);

		holder = holderFactory.get().apply(this);
		session = sessionHolder.get();
		viewport = viewportProvider.get();
		sizeListener = pendingSizeListener.get();
		inputHandler = pendingInputHandler.get();
		
		inputHandler.onUpdate(holder);

		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);

        // Makes the framework call onDraw for this view, which is where the frame layer paints.
        setWillNotDraw(false);
    }

    /**
     * The three horizontal methods feed View's scroll computations: extent is the visible width
     * and range is the session width, so a 960-wide viewport on a 1920-wide session gives a thumb
     * half the track.
     */
    @Override
	protected int computeHorizontalScrollExtent()
	{
		return session.getViewportInfo2().getViewportRect().width();
	}
		
	@Override
	protected int computeHorizontalScrollOffset()
	{
	    final ViewportInfo.ImmutableRect rect = session.getViewportInfo2().getViewportRect();
		return rect.left;
	}
	
	@Override
	protected int computeHorizontalScrollRange()
	{
		// Horizontal range is taken from the session width, and vertical range from the
		// height.
		return session.getViewportInfo2().getSessionSize().width();
	}
		
	@Override
	protected int computeVerticalScrollExtent()
	{
		return session.getViewportInfo2().getViewportRect().height();
	}

	/**
	 * Offset is the viewport's top edge in session coordinates, matching the horizontal offset,
	 * which uses its left edge.
	 */
	@Override
	protected int computeVerticalScrollOffset()
	{
	    final ViewportInfo.ImmutableRect rect = session.getViewportInfo2().getViewportRect();
		return rect.top;
	}

	@Override
	protected int computeVerticalScrollRange()
	{
		return session.getViewportInfo2().getSessionSize().height();
	} 
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		// The layer is created only on the first attach; later re-attaches keep the existing one.
		if (renderer == null) {
			renderer = RendererFactory.createRenderLayer(
					session, isHardwareAccelerated(),
					ReceiverConfigManager.getSettings().getRenderSetting());
		}
	}
	
	@Override

    @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
	public InputConnection onCreateInputConnection(EditorInfo outAttrs)
	{
		// The holder fills the editor info before it creates the connection the IME talks to.
		return holder.configureEditorInfo(outAttrs).createConnection();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		renderer.drawFrame(canvas, viewport);
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event)
	{
		return inputHandler.onGenericMotionEvent(event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{		
		return inputHandler.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
	{
		return inputHandler.onKeyMultiple(keyCode, repeatCount, event);
	}		
		
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event)
	{
		// The optional handler sees each key before the IME does; its result is ignored and
		// default handling still runs.
		if(keyEvents!=null){
			keyEvents.dispatchKeyEvent(event);
		}
		return super.onKeyPreIme(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return inputHandler.onKeyUp(keyCode, event);
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		SizeListener sizeChangeListener = sizeListener;
		if (sizeChangeListener != null) {
			// The last two arguments are always passed as 0.
			sizeChangeListener.onSizeChanged(w, h, oldw, oldh, 0, 0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Taking focus on touch makes key events and the soft keyboard go to this view.
		requestFocus();
		return inputHandler.onTouchEvent(event);
	}
	
	@Override
	public boolean onTrackballEvent(MotionEvent event)
	{
		return inputHandler.onTrackballEvent(event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		super.onWindowFocusChanged(hasWindowFocus);
		if (hasWindowFocus) {
			// Focus is requested again when the window regains focus, so key input returns here.
			requestFocus();
		}
	}

	public void setReceiverViewKeyEvents(KeyEventHandler keyEvents) {
		this.keyEvents = keyEvents;
	}
}
