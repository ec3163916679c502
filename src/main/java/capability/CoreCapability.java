package capability;

import app.cgp.ByteBuffer2;
import app.cgp.Payload;
import util.VarInt;

import java.nio.charset.StandardCharsets;

/**
 * A capability of the CGP core (capability id 0) as CgpCore frames it in a bind request or
 * response: a varint length that counts the 6 header bytes, the id and the type (version) as
 * little-endian shorts, two reserved bytes, then the body that each capability writes.
 */
abstract class CoreCapability extends Payload
{
	CoreCapability(int type)
	{
		super(type, 0);
	}

	/** The capability's body, after the 6 header bytes. */
	abstract byte[] body();

	@Override
	public byte[] toBytes()
	{
		byte[] body = body();
		int len = 6 + body.length;
		byte[] out = new byte[VarInt.encodedSize(len)];
		int offs = VarInt.writeVarInt(out, 0, len);
		out[offs++] = 0; // id 0: the core
		out[offs++] = 0;
		out[offs++] = (byte) type;
		out[offs++] = (byte) (type >> 8);
		out[offs++] = 0; // reserved
		out[offs++] = 0;
		System.arraycopy(body, 0, out, offs, body.length);
		return out;
	}

	/** Joins parts into one body: an int[] part is a run of varints, a byte[] a varint count and its bytes. */
	static byte[] join(Object... parts)
	{
		int size = 0;
		for (Object p : parts)
			if (p instanceof int[])
				for (int v : (int[]) p) size += VarInt.sizeOf(v);
			else
				size += VarInt.encodedSize(((byte[]) p).length);
		byte[] out = new byte[size];
		int offs = 0;
		for (Object p : parts)
			if (p instanceof int[])
				for (int v : (int[]) p) offs = VarInt.writeVarInt(out, offs, v);
			else
			{
				byte[] b = (byte[]) p;
				offs = VarInt.writeVarInt(out, offs, b.length);
				System.arraycopy(b, 0, out, offs, b.length);
				offs += b.length;
			}
		return out;
	}

	static byte[] utf8(String s)
	{
		return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
	}

	static String readString(ByteBuffer2 in)
	{
		return new String(in.readVarBytes(), StandardCharsets.UTF_8);
	}
}
