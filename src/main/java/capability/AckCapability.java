package capability;

import app.cgp.ByteBuffer2;

/** Type 8: the host's acknowledgement settings; the client reads it and keeps the body as it came. */
public class AckCapability extends CoreCapability
{
	public final byte[] data;

	public AckCapability(ByteBuffer2 in)
	{
		super(8);
		data = in.readRemaining();
	}

	@Override
	byte[] body()
	{
		return data;
	}
}
