package ui.attrs;

/**
 * Holds a single attribute resource ID, kept as an array for lookups that take an attribute list.
 */
public final class AttrIds {
    public static final int[] attrIds = {
        2130969617  // attr resource ID
    };
}
