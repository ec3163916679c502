package app.ordering;

import app.base.KeyBase;

public final class OrderedKey extends KeyBase implements Comparable<OrderedKey>
{
    protected OrderedKey()
    {
        super(false);
    }
}
