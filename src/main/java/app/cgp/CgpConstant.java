package app.cgp;

/** Constants of the CGP core: the connection signature each side sends first, and the finish sub-commands. */
public final class CgpConstant
{
	/** Sent before the first bind request and checked at the start of the host's answer. */
	public static final byte[] SIGNATURE = { 0x1a, 'C', 'G', 'P', '/', '0', '1' };

	public static final int CGP_FINISH_TYPE_CLOSE = 0;
	public static final int CGP_FINISH_TYPE_RESTART = 1;

	private CgpConstant()
	{
	}
}
