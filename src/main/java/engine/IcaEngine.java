package engine;

/**
 * The engine settings a session reads through SessionConfig: which optional parts of the
 * protocol (touch, audio v2, capabilities, reconnect) this client turns on, and its client key.
 */
public interface IcaEngine {
    boolean supportsTouch();

    String getClientKey();

    boolean isAudioV2Enabled();

    boolean isCapabilityEnabled();

    boolean isAcrEnabled();
}
