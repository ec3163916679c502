package capability;

import app.cgp.ByteBuffer2;

/** A message from the host (type 9): the status that the transport is closed with. */
public class ForwardCapability extends CoreCapability
{
	private final int data;

	public ForwardCapability(ByteBuffer2 in)
	{
		super(9);
		data = in.readVarInt();
	}

	public int getData()
	{
		return data;
	}

	@Override
	byte[] body()
	{
		return join(new int[] { data });
	}
}
