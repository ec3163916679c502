package cursor;

import geometry.CursorPosition;

/** Takes a point (cursor location or size pair) and hands the last one back. */
public interface CursorLocation {
    void moveTo(int x, int y);

    void getPosition(CursorPosition into);
}
