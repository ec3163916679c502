/*
 * Immutable view-contract model wrapping one string value, set at construction and read through
 * getValue.
 */
package app.storeflow;

import com.pelvaro.client.Receiver.contracts.ViewContract;

public final class ValueParams extends ViewContract {
    private final String value;

    public ValueParams(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
