/*
 * Holds a store's name and description as two mutable fields with plain getters and setters.
 * Nothing here checks either value, so either may be null.
 */
package storeinfo;

/**
 * A store's name and description as shown for an account (ReceiverHelper.buildStoreInfo).
 */
public class StoreInfo {
    private String name;
    private String description;

    public StoreInfo(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
