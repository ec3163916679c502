package capability;

/** Sent in a lease launch's bind request (type 2): the lease endpoint's public key. */
public class ServerInfoCapability extends CoreCapability
{
	private final String value;

	public ServerInfoCapability(String endpointPublicKey)
	{
		super(2);
		this.value = endpointPublicKey;
	}

	@Override
	byte[] body()
	{
		return join(utf8(value));
	}
}
