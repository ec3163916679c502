/*
 * Holds a fixed seven-byte sequence for the package; the private constructor prevents instances.
 */
package app.cgp;

public final class ProtocolHeader
{
	static final byte[] magicBytes = new byte[] { 0x1A, 0x43, 0x47, 0x50, 0x2F, 0x30, 0x31 };

	private ProtocolHeader()
	{
	}
}
