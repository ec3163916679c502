package app.ordering;

import app.base.KeyBase;
import app.base.KeyMarker;

public final class SortableKey extends KeyBase implements Comparable<SortableKey>,KeyMarker
{
    protected SortableKey()
    {
        super(false);
    }
}
