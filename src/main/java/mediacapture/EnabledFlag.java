/*
 * Holds a boolean fixed at construction; it has no setter.
 */
package mediacapture;

public class EnabledFlag {

    private boolean enabled = false;

    public EnabledFlag(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }

}
