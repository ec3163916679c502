/*
 * Localizable error carrying only the missing library's name; its key and cause are null.
 */
package com.pelvaro.hdx.client.session;

import com.pelvaro.hdx.client.util.LocalizableException;

class JavaLibraryNotFoundException extends LocalizableException {
    public JavaLibraryNotFoundException(String libraryName) {
        super(null, null, libraryName, null);
    }
}
