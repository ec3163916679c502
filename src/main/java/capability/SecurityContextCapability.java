package capability;

/** Sent in a lease launch's bind request (type 4): the gateway connection ticket. */
public class SecurityContextCapability extends CoreCapability
{
	private final byte[] value;

	public SecurityContextCapability(byte[] token)
	{
		super(4);
		this.value = token;
	}

	@Override
	byte[] body()
	{
		return join(value);
	}
}
