/*
 * View-contract model exposing a single text value through getText.
 */
package app.storeflow;

import com.pelvaro.client.Receiver.contracts.ViewContract;

public final class TextParams extends ViewContract {
    private String text;

    public String getText() {
        return text;
    }
}
