package capability;

import app.cgp.ByteBuffer2;

/** Type 7: the host's flow-control window; the client reads it and keeps the body as it came. */
public class WindowCapability extends CoreCapability
{
	public final byte[] data;

	public WindowCapability(ByteBuffer2 in)
	{
		super(7);
		data = in.readRemaining();
	}

	@Override
	byte[] body()
	{
		return data;
	}
}
