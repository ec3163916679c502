package results;

/**
 * The hub's friendly name as read from its device description; name is "" on failure.
 */
public class NameResult {
    public final boolean success;
    public final String name;

    public NameResult(boolean success, String name) {
        this.success = success;
        this.name = name;
    }
}
