/*
 * Checked exception thrown when virtual channel TUI data fails validation during parsing.
 */
package com.pelvaro.client.module.vd.tui;

class VirtualChannelParseException extends Exception {
    private String m_exceptionString;

    public VirtualChannelParseException(String exceptionString) {
        super(exceptionString);
        m_exceptionString = exceptionString;
    }
}
