package com.pelvaro.hdx.client.util;

public interface TickListener
{
    /**
     * @param tick the thread delivering the tick
     */
    public void tick(TickThread tick);
}
