/*
 * Carries a rectangle's four edges, filled from ints, another TwiRect or an Android Rect, and
 * writes them into a caller's buffer through ArrayWriter. Callers reserve size() bytes, then call
 * write(), which returns the offset just past the rectangle. equals and hashCode compare all four
 * edges, so two rectangles with the same edges are equal and hash alike.
 */
package com.pelvaro.client.module.vd.twi.TwiStruct;

import android.graphics.Rect;

import com.pelvaro.client.module.vd.ArrayWriter;

/**
 * A window rectangle as the seamless channel carries it: four 32-bit edges, left, top, right,
 * bottom, in that order on the wire.
 */
public class TwiRect {
	private int left;
	private int top;
	private int right;
	private int bottom;

	public TwiRect() {
	}

	public TwiRect(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	/**
	 * Copies the edges, so later changes to other do not reach this rectangle.
	 */
	public TwiRect(TwiRect other) {
		setBounds(other);
	}

	public TwiRect(Rect rect) {
		this(rect.left, rect.top, rect.right, rect.bottom);
	}

	public int getLeft() {
		return left;
	}

	public int getTop() {
		return top;
	}

	public int getRight() {
		return right;
	}

	public int getBottom() {
		return bottom;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public void setRight(int right) {
		this.right = right;
	}

	public void setBottom(int bottom) {
		this.bottom = bottom;
	}

	public void setBounds(TwiRect other) {
		left = other.left;
		top = other.top;
		right = other.right;
		bottom = other.bottom;
	}

	/** Bytes that write() puts on the wire. */
	public int size() {
		// Four edges of 4 bytes each.
		return 16;
	}

	/**
	 * Returns the offset after bottom, 16 past the given one: written at offset 10, the next field
	 * starts at 26.
	 */
	public int write(byte[] messageBytes, int offset) {
		offset = ArrayWriter.writeInt4(messageBytes, offset, left);
		offset = ArrayWriter.writeInt4(messageBytes, offset, top);
		offset = ArrayWriter.writeInt4(messageBytes, offset, right);
		return ArrayWriter.writeInt4(messageBytes, offset, bottom);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TwiRect)) {
			return false;
		}
		TwiRect r = (TwiRect) o;
		return left == r.left && top == r.top && right == r.right && bottom == r.bottom;
	}

	@Override
	public int hashCode() {
		// Edges (1, 2, 3, 4) give ((1*31+2)*31+3)*31+4 = 31810, and large edges wrap around in int
		// arithmetic. The setters change the hash, so a rectangle must not be changed while it is
		// a key in a hashed collection.
		return ((left * 31 + top) * 31 + right) * 31 + bottom;
	}
}
