/*
 * Queues outgoing write and acknowledgement items in an array where the live items sit at
 * items[head..tail) and count equals tail - head, which isEmpty checks. Adds place items at or
 * before tail and grow the array by five slots when head + count passes its length; getHeadItem
 * and incrementPosition consume from head, and consumed slots are reclaimed only by compact.
 */
package com.pelvaro.client.module.wd;

// This class is thread-safe
public class VirtualWriteQueue {
	private static final int INITIAL_CAPACITY = 5;
	private static final int INCREMENT_CAPACITY = 5;

	private VirtualQueueItem[] items = new VirtualQueueItem[INITIAL_CAPACITY];
	private volatile int count = 0;
	private volatile int head = 0;
	private volatile int tail = 0;

	private VirtualQueueItem[] grow(VirtualQueueItem[] old, int increment) {
		int oldCapacity = old.length;
		int newCapacity = increment+oldCapacity;
		VirtualQueueItem[] tmp = new VirtualQueueItem[newCapacity];
		System.arraycopy(old, 0, tmp, 0, oldCapacity);
		return tmp;
	}
	public synchronized void addAck(int channel, int ackSize) {
		VirtualQueueItem item = new VirtualAckItem(channel, ackSize);
		// count is raised first, so head + count equals the new tail and the test asks whether the
		// new item fits.
		count++;
		if (head+count > items.length) {
			items = grow(items, INCREMENT_CAPACITY);
		}
		items[tail++] = item;
	}

	// The item is placed right after the items at the front of the queue that
	// already carry the flag, or at the end if all of them do.
	public synchronized void addHighPriorityItem(VirtualQueueItem item) {
		// The item is flagged ackRequired, which also makes it part of the front run for later
		// high-priority items: with flags T, T, F after head, it lands at head + 2 and the F item
		// shifts one slot back.
		if (!item.ackRequired) {
			item.ackRequired = true;
		}
		int j = head+count;
		int i = head;
		for (; i<j && items[i].ackRequired; i++) {
		}
		count++;
		if (head+count > items.length) {
			items = grow(items, INCREMENT_CAPACITY);
		}

		System.arraycopy(items, i, items, i+1, head+count-i-1);
		items[i] = item;
		tail++;
	}

	public synchronized void addWrite(int channel, byte[] batch, int start, int length) {
		VirtualQueueItem item = new VirtualWriteItem(channel, batch, start, length);
		count++;
		if (head+count > items.length) {
			items = grow(items, INCREMENT_CAPACITY);
		}
		items[tail++] = item;
	}

	public synchronized void compact() {
		// With nothing consumed there is nothing to move; otherwise live items move to index 0 of
		// a fresh array with five spare slots, or, when empty, the old array is kept and only the
		// indices reset.
		if (head == 0) {
			return;
		}

		int c = count;
		if (c > 0) {
			VirtualQueueItem[] tmp = new VirtualQueueItem[c+INCREMENT_CAPACITY];
			System.arraycopy(items, head, tmp, 0, c);
			items = tmp;
		}
		head = 0;
		tail = c;
	}

	public synchronized VirtualQueueItem getHeadItem() {
		if (count <= 0) {
			return null;
		}
		return items[head];
	}

	public synchronized void incrementPosition() {
		if (count < 0) {
			throw new IllegalStateException("Count shouldn't be negative");
		}
		if (count == 0) {
			return;
		}
		if (head < tail) {
			head++;
		}
		count--;
	}

	public synchronized boolean isEmpty() {
		if (tail - head != count)
			throw new IllegalStateException("Head/Tail and Count status mismatch:\n" + "head=" + head + ", tail=" + tail + ", count=" + count);
		return (count == 0);
	}
}
