/*
 * Fans the SessionRenderer calls out to every registered renderer. Both forms of render go only to
 * visible entries, while start and stop go to all entries. Each pass holds the map lock, so
 * registration cannot change the map during iteration.
 */
package com.pelvaro.hdx.client.gui;

import com.pelvaro.hdx.client.gui.DisplayCanvas.SessionRenderer;

import java.util.HashMap;
import java.util.Map;

/**
 * Dispatches the rendering events to registered members
 */
public class RenderDispatcher implements SessionRenderer {
    private class RenderEntry {
        RenderEntry(SessionRenderer r) {
            this.renderable = r;
        }

        SessionRenderer renderable;
        /**
         * Starts true, so a newly registered renderer is drawn.
         */
        private boolean visible = true;
    }

    private Map<Object, RenderEntry> renderables;

    public RenderDispatcher(){
        renderables = new HashMap<Object, RenderEntry>();
    }

    public synchronized void register(Object id, SessionRenderer renderable) {
        synchronized (renderables) {
            // A null id is ignored; an id already present is replaced by a fresh entry, which is
            // visible again.
            if (id != null)
                renderables.put(id, new RenderEntry(renderable));
        }
    }

    @Override
    public void render() {
        synchronized(renderables) {
            // HashMap order is unspecified, so renderers run in no particular order and callers
            // must not rely on one being drawn before another.
            renderables.forEach((key, value) -> renderIfVisible(key, value));
        }
    }

    @Override
    public void start() {
        synchronized(renderables) {
            renderables.forEach((key, value) -> startEntry(key, value));
        }
    }

    @Override
    public void stop() {
        synchronized(renderables) {
            renderables.forEach((key, value) -> stopEntry(key, value));
        }
    }

    @Override
    public void render(int x, int y, int w, int h) {
        synchronized(renderables) {
            renderables.forEach((key, value) -> renderIfVisibleAt(x,y,w,h,key, value));
        }
    }

    private static void renderIfVisibleAt(int x,int y,int w, int h,  Object key, RenderEntry value) {
        if(value.visible)
            value.renderable.render(x,y,w,h);
    }

    private static void stopEntry(Object key, RenderEntry value) {
        value.renderable.stop();

    }

    private static void startEntry(Object key, RenderEntry value) {
        value.renderable.start();
    }

    private static void renderIfVisible(Object key, RenderEntry value) {
        if(value.visible)
            value.renderable.render();
    }
}
