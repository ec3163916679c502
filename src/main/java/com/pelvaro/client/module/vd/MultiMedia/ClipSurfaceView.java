/*
 * A SurfaceView that registers itself as its own holder callback and stores a clipping region
 * converted from protocol rectangles. Once its surface is created, it wakes every thread waiting
 * on a shared init lock. The clip list is guarded by its own monitor, and the other two callbacks
 * only log.
 */
package com.pelvaro.client.module.vd.MultiMedia;

import android.content.Context;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.LinkedList;
import java.util.List;

import app.logging2.Logger2;

class ClipSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
    private static final String LOG_CAT = "MMA: ClipSurfaceView";

    private List<Rect>      mClipRects = new LinkedList<Rect>();
    private SurfaceHolder   mHolder = null;
    private Object          mInitLock = null;

    public ClipSurfaceView(Context context, Object initLock)
    {
        super(context);

        // The lock object comes from the creator. surfaceCreated calls notifyAll on it, so a
        // thread that waits on the same object before the surface exists is released once the
        // surface is ready. It may be null, in which case nothing is notified.
        mInitLock = initLock;
        
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
    }

    public void setClippingRegion(List<ProtocolTypes.RECT> rects)
    {
        // Clearing and refilling under the list's own lock stops a reader that also locks
        // mClipRects from seeing a half-built region. An empty input list leaves no clip
        // rectangles.
        synchronized (mClipRects)
        {
            mClipRects.clear();
            for(ProtocolTypes.RECT r : rects)
                mClipRects.add(new Rect(r.left, r.top, r.right, r.bottom));
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        Logger2.info(LOG_CAT, "surfaceChanged: called");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        Logger2.info(LOG_CAT, "surfaceCreated: called");
        if (mInitLock != null)
        {
            synchronized (mInitLock)
            {
                mInitLock.notifyAll();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        Logger2.info(LOG_CAT, "surfaceDestroyed: called");
    }
}
