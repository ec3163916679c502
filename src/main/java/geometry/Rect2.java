package geometry;

/**
 * A mutable rectangle in whole pixels: left/top corner and size. It is half open: it holds the
 * points from x to x + width - 1 and from y to y + height - 1.
 */
public class Rect2 {
    private int x;
    private int y;
    private int width;
    private int height;

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setLocation(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setBounds(int x, int y, int width, int height) {
        setLocation(x, y);
        setSize(width, height);
    }

    /** Puts the corner at 0,0 and takes the given size. */
    public void setToSize(DimSize size) {
        setBounds(0, 0, size.getWidth(), size.getHeight());
    }

    public void copyFrom(Rect2 other) {
        setBounds(other.x, other.y, other.width, other.height);
    }

    public void translate(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public boolean contains(int px, int py) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    /** True when the two rectangles share at least one point. */
    public boolean intersects(Rect2 other) {
        return width > 0 && height > 0 && other.width > 0 && other.height > 0
                && other.x < x + width && x < other.x + other.width
                && other.y < y + height && y < other.y + other.height;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Rect2)) {
            return false;
        }
        Rect2 r = (Rect2) o;
        return x == r.x && y == r.y && width == r.width && height == r.height;
    }

    @Override
    public int hashCode() {
        return ((x * 31 + y) * 31 + width) * 31 + height;
    }

    @Override
    public String toString() {
        return "Rect2(" + x + "," + y + " " + width + "x" + height + ")";
    }
}
