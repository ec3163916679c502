package com.pelvaro.hdx.client.util;

/**
  * Object for strings that are case-insensitive.
  * Useful for looking up strings without having to convert everything to lower or upper every time.
  */
public class CaseInsensitiveKey implements Cloneable
{
    private final String text;
    private final String normalized;
    public CaseInsensitiveKey(final String _sText)
    {
        text= _sText;
        // Interning lets equals compare normalized forms by reference.
        normalized=text.toUpperCase().intern();
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this)
            return true;
        if (o instanceof CaseInsensitiveKey) {
            return normalized == ((CaseInsensitiveKey)o).normalized;
        }
        else if (o instanceof String) {
            // Compared against the upper-cased form, ignoring case.
            return ((String)o).equalsIgnoreCase(normalized);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return normalized.hashCode();
    }
    @Override
    public String toString() {
        return text.toString();
    }
}
