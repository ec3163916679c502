/*
 * Holds an x,y pixel point that callers change in place through the setters, set, translate and
 * copyFrom. Equality and the hash go by both coordinates, so two points with the same values are
 * equal.
 */
package geometry;

/** A mutable point in whole pixels. */
public class CursorPosition {
    private int x;
    private int y;

    public CursorPosition() {
    }

    public CursorPosition(int x, int y) {
        set(x, y);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void set(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void translate(int dx, int dy) {
        x += dx;
        y += dy;
    }

    /**
     * Reads the other point's fields directly, so other must not be null.
     */
    public void copyFrom(CursorPosition other) {
        set(other.x, other.y);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CursorPosition)) {
            return false;
        }
        CursorPosition p = (CursorPosition) o;
        return x == p.x && y == p.y;
    }

    @Override
    public int hashCode() {
        // For example, (2,3) hashes to 65, and so does (0,65); equals tells the two apart.
        return 31 * x + y;
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + ")";
    }
}
