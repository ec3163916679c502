package com.rsa.securidlib.sdtid;

/**
 * One setting of a token file: the element that holds it (the prefix), its name and its value.
 */
public class TokenRecord {
    private final String prefix;
    private final String name;
    private final String value;

    public TokenRecord(String prefix, String name, String value) {
        this.prefix = prefix;
        this.name = name;
        this.value = value;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
