/*
 * View-contract model holding an ordered list of IElement entries; addElement and getElements
 * synchronize on the instance, and getElements hands back the same list that addElement appends
 * to.
 */
package app.storeflow;

import com.pelvaro.client.Receiver.contracts.ViewContract;
import com.pelvaro.client.Receiver.ui.elements.IElement;

import java.util.ArrayList;
import java.util.List;

public final class ElementList extends ViewContract {
    private final List<IElement> elements = new ArrayList<>();

    public synchronized void addElement(IElement element) {
        elements.add(element);
    }

    public synchronized List<IElement> getElements() {
        return elements;
    }
}
