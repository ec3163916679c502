/*
 * Base for services that run over channels. A transport binds the service and registers a channel
 * factory. The service then opens channels through createChannel and receives data and channel
 * events through its abstract callbacks. bind and register each succeed once; a second call
 * throws. createChannel requires that bind has run, and it accepts only priorities 0, 1 and 2.
 */
package app.cgp;

public abstract class ChannelService
{
	private final String name;
	private final int id;
	
	private ChannelFactory channelFactory;
	private int bindingId;
	private boolean bound = false;
	
	/**
	 * Intended to be used by transports, do not call this from channel services
	 */
	final void bind(int transport, int id)
	{
		if (bound) throw new IllegalStateException("Service has already been bound");
		this.bound = true;
		this.bindingId = id;
	}
	
	/**
	 * Throws until bind has run, so an unbound service reports no binding id.
	 */
	final int getBindingId() 
	{
		ensureBound();
		return bindingId; 
	}
	
	public final String getName() { return this.name; }
	public final int getId() { return this.id; }
	
	private void ensureBound() throws IllegalStateException
	{
		if (!bound) throw new IllegalStateException("Service has not been bound");
	}
	
	protected ChannelService(String name, int id)
	{
		this.name = name;
		this.id = id;
	}
	
	protected abstract void onStart();
	protected abstract void onStop();
	protected abstract void onReceive(Channel channel, ByteBuffer2 data);
	protected abstract void onChannelData(Channel channel, ByteBuffer2 data, int len, int totalLen);
	protected abstract void onChannelOpened(Channel channel);
	
	/**
	 * Intended to be used by transports, do not call this from channel services
	 */
	final void register(ChannelFactory channelFactory)
	{
		if (this.channelFactory != null) throw new IllegalStateException("Service is already registered");
		this.channelFactory = channelFactory;
	}
	
	/**
	 * Checks the binding and the priority before delegating, so an invalid request never reaches
	 * the factory.
	 */
	protected final Channel createChannel(boolean direct, int priority, byte[] request)
	{
		ensureBound();

		if (priority != 0 && priority != 1 && priority != 2)
			throw new IllegalArgumentException("Unsupported priority");
		
		return channelFactory.createChannel(direct, priority, request);
	}
	
	Payload[] getDescriptors()
	{
		return null;
	}

	void onControl(int mode, ByteBuffer2 data)
	{
	}
}
