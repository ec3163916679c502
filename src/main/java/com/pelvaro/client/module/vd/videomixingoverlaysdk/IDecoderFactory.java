/*
 * Creates an IDecoder from stream and codec ids, a callback and a Surface.
 */
package com.pelvaro.client.module.vd.videomixingoverlaysdk;

import android.view.Surface;

public interface IDecoderFactory {
    IDecoder createDecoder(int streamId, int codecId, H264DecoderCallback dataCallback, Surface identifier);
}
