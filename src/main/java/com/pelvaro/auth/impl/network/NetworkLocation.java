package com.pelvaro.auth.impl.network;

/**
 * Outcome of beacon discovery; Found and PayWall are intermediate results that getLocation maps to
 * Inside, Outside or leaves as they are.
 */
public enum NetworkLocation
{
    /// <summary>
    ///     The location could not be determined.
    /// </summary>
    Unknown,
    /// <summary>
    ///     Indicates that this device is currently inside the enterprise network.
    /// </summary>
    Inside,
    /// <summary>
    ///     Indicates that this device is currently outside the enterprise network.
    /// </summary>
    Outside,
    /// <summary>
    ///     All beacon lookups were redirected to the same location, a paywall in the path.
    /// </summary>
    PayWall,
    /// <summary>
    ///     At least one beacon lookup succeeded or was redirected.
    /// </summary>
    Found
}
