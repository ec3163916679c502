/*
 * Base for register remappers: a subclass supplies remapOne and a size. The final methods apply
 * remapOne across whole lists and sets, and return the input object when nothing changes.
 */
package app.remap;

import registers.Register;
import registers.RegisterList;
import registers.RegisterSet;

public abstract class RemapFilter {
    public abstract int getSize();

    public abstract Register remapOne(Register register);

    public final RegisterList remapArray(RegisterList arr) {
        int n = arr.size();
        RegisterList result = new RegisterList(n);
        for (int i = 0; i < n; i++) {
            result.set(i, remapOne(arr.get(i)));
        }
        result.makeImmutable();
        // Returning the input when the results are equal lets callers detect an unchanged list by
        // identity.
        return result.equals(arr) ? arr : result;
    }

    public final RegisterSet remapList(RegisterSet list) {
        int size = list.getCapacity();
        // The result is sized by getSize, not by the input's capacity, and null slots in the input
        // are skipped.
        RegisterSet result = new RegisterSet(getSize());
        for (int i = 0; i < size; i++) {
            Register reg = list.get(i);
            if (reg != null) {
                result.put(remapOne(reg));
            }
        }
        result.makeImmutable();
        return result.equals(list) ? list : result;
    }
}
