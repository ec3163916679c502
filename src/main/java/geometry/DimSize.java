/*
 * Holds a width and height in pixels that change in place. The constructors, copyFrom and clampTo
 * all go through setSize. Equality and the hash use both sides.
 */
package geometry;

/** A mutable size in whole pixels. */
public class DimSize {
    private int width;
    private int height;

    public DimSize() {
    }

    public DimSize(int width, int height) {
        setSize(width, height);
    }

    /**
     * Copies the values, so later changes to other leave this size alone; other must not be null.
     */
    public DimSize(DimSize other) {
        copyFrom(other);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void copyFrom(DimSize other) {
        setSize(other.width, other.height);
    }

    /** Lowers each side that is larger than the bound's to the bound's. */
    public void clampTo(DimSize bound) {
        // For example, 1920x1080 clamped to 1280x1200 becomes 1280x1080, since the height is
        // already within its bound.
        setSize(Math.min(width, bound.width), Math.min(height, bound.height));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DimSize)) {
            return false;
        }
        DimSize d = (DimSize) o;
        return width == d.width && height == d.height;
    }

    @Override
    public int hashCode() {
        // 2x3 hashes to 65, as 0x65 does; equals tells them apart.
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
