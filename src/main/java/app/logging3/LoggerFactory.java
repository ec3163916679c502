/*
 * Supplies Logger2 instances for a caller-chosen name string.
 */
package app.logging3;

public interface LoggerFactory {
	public Logger2 getLogger(String name);
}
