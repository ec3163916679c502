package com.pelvaro.client.module.vd.audio;

/**
 * It is a base class for an audio codec. It specifies
 * the interface for format checking, setup and release
 * routines.
 */
abstract class AudioCodec
{
    public abstract boolean isSupported(int format,  int subFormat);
    public abstract boolean open(int format, int subFormat);
    public abstract void close();
}
