package com.pelvaro.receiver.featureflag;

import java.util.Objects;

/**
 * One flag as the flag service sends it: its key in the feature set, its name and its value (a
 * String or a Boolean). Two features are equal when all three are.
 */
public class Feature {
    private String key;
    private String name;
    private Object value;

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Feature)) {
            return false;
        }
        Feature other = (Feature) obj;
        return Objects.equals(key, other.key) && Objects.equals(name, other.name) && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, name, value);
    }
}
