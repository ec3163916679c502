/*
 * Logging contract with eight message methods at different levels plus getName. error takes a
 * context and a tag; warn and debug take a tag only.
 */
package app.logging3;

public interface Logger2 {
	public void error(String message, Object context, Object tag);

	public void warn(String message, Object tag);

	public void info(String message);

	public void notice(String message);

	public void debug(String message, Object tag);

	public void verbose(String message);

	public String getName();

	public void trace(String message);

	public void alert(String message);
}
