/*
 * Thrown for command byte 131 with a localizable message key.
 */
package com.pelvaro.client.module.vd.thinwire;

import com.pelvaro.hdx.client.util.LocalizableException;

public class UnsupportedTwVersion extends LocalizableException {
    public UnsupportedTwVersion() {
        super(
                null, null, "EXC_UNSUPPORTED_TW1_VERSION", null);
    }

}
