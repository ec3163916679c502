package com.pelvaro.client.module.wd;

/**
 * Used by the terminal driver to notify the client when the screen mode changes
 */
public interface ModeChangeListener {
    /**
     * Graphics mode
     */
    final public static int MODE_GRAPHICS = 1;

    /**
     * Text mode
     */
    final public static int MODE_TEXT = 2;

    /**
     * This method is called when the mode changes
     *
     * @param mode
     *            the new mode, MODE_GRAPHICS or MODE_TEXT
     */
    public void modeChange(int mode);
}
