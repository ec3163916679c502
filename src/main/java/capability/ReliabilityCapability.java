package capability;

import app.cgp.ByteBuffer2;

/**
 * Session reliability (type 5). Empty in a first bind request, where it asks for a reliable
 * session; otherwise the session id, the reconnect ticket, the sequence number to resend from and,
 * on resume, the open requests of the client's channels.
 */
public class ReliabilityCapability extends CoreCapability
{
	public final int sessionId;
	public final byte[] ticket;
	public final int resendFrom;
	public final byte[][] channelStates;

	public ReliabilityCapability()
	{
		this(0, null, 0, null);
	}

	public ReliabilityCapability(int sessionId, byte[] ticket, int resendFrom, byte[][] channelStates)
	{
		super(5);
		this.sessionId = sessionId;
		this.ticket = ticket;
		this.resendFrom = resendFrom;
		this.channelStates = channelStates;
	}

	public ReliabilityCapability(ByteBuffer2 in)
	{
		super(5);
		sessionId = in.readVarInt();
		ticket = in.readVarBytes();
		resendFrom = in.getRemaining() > 0 ? in.readVarInt() : 0;
		int n = in.getRemaining() > 0 ? in.readVarInt() : 0;
		channelStates = new byte[n][];
		for (int i = 0; i < n; i++)
			channelStates[i] = in.readVarBytes();
	}

	@Override
	byte[] body()
	{
		if (ticket == null)
			return new byte[0];
		int n = channelStates == null ? 0 : channelStates.length;
		Object[] parts = new Object[4 + n];
		parts[0] = new int[] { sessionId };
		parts[1] = ticket;
		parts[2] = new int[] { resendFrom };
		parts[3] = new int[] { n };
		for (int i = 0; i < n; i++)
			parts[4 + i] = channelStates[i] == null ? new byte[0] : channelStates[i];
		return join(parts);
	}
}
