/*
 * Carries a security ticket as core capability type 6, built from a type and bytes for sending or
 * read from a buffer in body's order: a varint type, then a varint-length byte run.
 */
package capability;

import app.cgp.ByteBuffer2;

/** A security ticket (type 6): the ticket's type and its bytes. */
public class SecurityTicketCapability extends CoreCapability
{
	public final int securityType;
	public final byte[] securityData;

	public SecurityTicketCapability(int securityType, byte[] securityData)
	{
		super(6);
		this.securityType = securityType;
		this.securityData = securityData;
	}

	public SecurityTicketCapability(ByteBuffer2 in)
	{
		super(6);
		securityType = in.readVarInt();
		securityData = in.readVarBytes();
	}

	@Override
	byte[] body()
	{
		return join(new int[] { securityType }, securityData);
	}
}
