/*
 * Enumerates combinations of proxies, one chosen from each layer. Layers are added first; then
 * reset, or the first currentCombination, fixes the index array. advance steps to the next
 * combination, with the given layer changing fastest, until every combination has been produced.
 */
package com.pelvaro.hdx.client.io.net.ip;

import com.pelvaro.hdx.client.io.net.ip.proxy.AbstractProxy;

import java.util.Vector;

public final class ProxyChain {
    private boolean active = true;
    private int[] indexes = null;
    private final Vector layers = new Vector();

    private AbstractProxy[] layerAt(int layer) {
        return (AbstractProxy[]) this.layers.elementAt(layer);
    }

    /**
     * Null or empty layers are ignored, and no layer may be added once indexes exist.
     */
    public ProxyChain addLayer(AbstractProxy[] layer) {
        if (this.indexes != null) {
            throw new IllegalStateException("Cannot add more layers now");
        }
        if (layer != null && layer.length > 0) {
            this.layers.addElement(layer);
        }
        return this;
    }

    public AbstractProxy[] currentCombination() {
        if (!this.active) {
            return null;
        }
        if (this.indexes == null) {
            reset();
        }
        int size = this.layers.size();
        AbstractProxy[] res = new AbstractProxy[size];
        for (int i = 0; i < size; i++) {
            res[i] = layerAt(i)[this.indexes[i]];
        }
        return res;
    }

    public void reset() {
        this.indexes = new int[this.layers.size()];
        this.active = true;
    }

    /**
     * Requires indexes to exist. With layer sizes 2 and 3, advance(1) moves indexes 0,2 to 1,0.
     * From 1,2 every position wraps, layer reaches -1 and the chain goes inactive.
     */
    public void advance(int leastSignificantLayer) {
        int layer = leastSignificantLayer;
        int[] current = this.indexes;
        if (layer >= current.length) {
            layer = current.length - 1;
        }
        if (this.active) {
            // increment like an odometer, carrying into the lower layers
            for (; layer >= 0; layer--) {
                this.indexes[layer]++;
                if (this.indexes[layer] < layerAt(layer).length) {
                    break;
                }
                this.indexes[layer] = 0;
            }
        }
        if (layer < 0) {
            this.active = false;
        }
    }
}
