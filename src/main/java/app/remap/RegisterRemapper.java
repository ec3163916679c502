/*
 * Remaps register numbers through a growable table indexed by old number, whose values are new
 * numbers and where -1 means unmapped.
 */
package app.remap;

import registers.Register;

import util.IntArray;

public class RegisterRemapper extends RemapFilter {
    private int maxIndex;
    private IntArray registerTable;

    public RegisterRemapper(int size) {
        this.registerTable = new IntArray(size);
    }

    public int getSize() {
        return this.maxIndex;
    }

    public Register remapOne(Register register) {
        if (register == null) {
            return null;
        }
        int n = -1;
        try {
            n = this.registerTable.get(register.getNumber());
        } catch (IndexOutOfBoundsException ignored) {
        }
        // An index past the end of the table is treated like -1, so both unmapped and out-of-range
        // numbers throw.
        if (n < 0) throw new RuntimeException("no mapping specified for register");
        return register.withNumber(n);
    }

    public void setRegisterRange(int start, int offset, int length) {
        if (start >= this.registerTable.size()) {
            // pad unmapped slots with -1 up to and including start
            int missing = start - this.registerTable.size();
            // Example: with a table of size 2 and start 4, missing is 2 and three -1 entries are
            // added at indices 2, 3 and 4, so set(start) then succeeds.
            for (; missing >= 0; missing--) {
                this.registerTable.add(-1);
            }
        }
        // Only index start gets offset; length only raises the maximum that getSize reports.
        this.registerTable.set(start, offset);
        int rangeEnd = offset + length;
        if (this.maxIndex < rangeEnd) {
            this.maxIndex = rangeEnd;
        }
    }
}
