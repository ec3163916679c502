package capability;

/** Sent in a lease launch's bind request (type 3): the lease launch's transaction id. */
public class ClientInfoCapability extends CoreCapability
{
	private final String value;

	public ClientInfoCapability(String transactionId)
	{
		super(3);
		this.value = transactionId;
	}

	@Override
	byte[] body()
	{
		return join(utf8(value));
	}
}
