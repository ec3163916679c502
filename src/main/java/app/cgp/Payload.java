/*
 * Base for payloads that carry a type and length and serialize themselves to bytes.
 */
package app.cgp;

public abstract class Payload
{
	protected final int type;
	protected final int length;
	
	protected Payload(int type, int length)
	{
		this.type = type;
		this.length = length; 
	}
	
	public abstract byte[] toBytes();
}
