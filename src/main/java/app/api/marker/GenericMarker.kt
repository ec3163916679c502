package app.api.marker

/**
 * Generic marker interface without members.
 */
interface GenericMarker<T>
