package capability;

import app.cgp.ByteBuffer2;
import app.cgp.ChannelService;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds services to ids (type 1): a count, then for each service its name, version and id. The
 * client names its services with their own ids as versions and id 0; the host answers with the
 * ids it assigns.
 */
public class BindCapability extends CoreCapability
{
	public final int count;
	public final String[] names;
	public final int[] versions;
	public final int[] ids;

	public BindCapability(ChannelService[] services)
	{
		super(1);
		count = services.length;
		names = new String[count];
		versions = new int[count];
		ids = new int[count];
		for (int i = 0; i < count; i++)
		{
			names[i] = services[i].getName();
			versions[i] = services[i].getId();
		}
	}

	public BindCapability(ByteBuffer2 in)
	{
		super(1);
		count = in.readVarInt();
		names = new String[count];
		versions = new int[count];
		ids = new int[count];
		for (int i = 0; i < count; i++)
		{
			names[i] = readString(in);
			versions[i] = in.readVarInt();
			ids[i] = in.readVarInt();
		}
	}

	@Override
	byte[] body()
	{
		List<Object> parts = new ArrayList<Object>();
		parts.add(new int[] { count });
		for (int i = 0; i < count; i++)
		{
			parts.add(utf8(names[i]));
			parts.add(new int[] { versions[i], ids[i] });
		}
		return join(parts.toArray());
	}
}
