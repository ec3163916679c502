package com.pelvaro.hdx.client.gui;

import com.pelvaro.hdx.client.util.BoolSupplier;

/**
 * A boolean flag that can be set. When the flag is polled with getAsBoolean() it reports
 * true on the first poll, and every poll after that returns false until it has been
 * signaled to true again.
 */
class OneShotFlag implements BoolSupplier
{
    private boolean value = false;

    void signal()
    {
        value = true;
    }

    @Override
    public boolean getAsBoolean()
    {
        // Read-and-clear: only the first poll after signal() sees true. Not synchronized.
        boolean output = value;
        value = false;
        return output;
    }
}
