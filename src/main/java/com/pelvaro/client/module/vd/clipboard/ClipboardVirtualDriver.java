package com.pelvaro.client.module.vd.clipboard;

import android.content.Context;

import display.DeviceUtils;

import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverParameters;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.hdx.client.icaprofile.PropertySource;
import com.pelvaro.hdx.client.session.IcaSessionStack;
import com.pelvaro.hdx.client.util.LittleEndianCodec;
import com.pelvaro.hdx.client.util.OffsetPatchStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ProtocolException;

import app.logging2.Logger2;

import platform.SystemClipboardFactory;
import platform.SystemClipboard;
import platform.ClipboardChangeListener;

/**
 * implements the clipboard virtual channel. Changes of the local clipboard are
 * sent to the server, and changes on the server's clipboard are applied to the
 * local clipboard.
 *
 */
public final class ClipboardVirtualDriver extends VirtualDriver implements ClipboardChangeListener
{

	private static final String TAG = "ClipboardVirtualDriver";

	/**
	 * Channel CTXCLIP; the 8 * 1024 value is passed to the base driver with the other settings.
	 */
	private static final VirtualDriverParameters CLIP_MODULE_PARAMETERS = new VirtualDriverParameters("Clipboard",
			1,
			0,
			"CTXCLIP", // Virtual channel name
			8 * 1024,
			1,
			0
	);

	private static final String CRLF = "\r\n";

	private static final short FORMAT_UNDEFINED = 0;
	private static final short FORMAT_WINDOWS_TEXT = 1;
	@SuppressWarnings("unused")
	private static final short FORMAT_WINDOWS_BITMAP = 2;
	@SuppressWarnings("unused")
	private static final short FORMAT_WINDOWS_METAFILE_PICTURE = 3;
	@SuppressWarnings("unused")
	private static final short FORMAT_WINDOWS_DIB = 8;
	@SuppressWarnings("unused")
	private static final short FORMAT_WINDOWS_PALETTE = 9;
	private static final short FORMAT_WINDOWS_UNICODE_TEXT = 13;
	private static final short FORMAT_WINDOWS_OEM_TEXT = 7;






	private static final short PACKET_FLAG_NORMAL = 0;
	private static final short PACKET_FLAG_PLACE_NOTIFICATION_ONLY = 1;
	private static final short PACKET_FLAG_PLACE_MULTIPLE_FORMATS = 2;
	private static final short PACKET_FLAG_RENDER_REPLY_REQUEST_FAILED = 4;

	private static final byte CMD_INIT_REQUEST = 1;
	private static final byte CMD_INIT_REPLY = 2;
	private static final byte CMD_PLACE = 3;
	private static final byte CMD_RENDER_REQUEST = 4;
	private static final byte CMD_RENDER_REPLY = 5;

	private static final int PLACE_COMMAND_FORMAT_DATA_LENGTH_BYTES_COUNT = 4;
	/**
	 * Render replies longer than this are written to the channel in chunks of this many bytes.
	 */
	private static final int MAX_PACKET_DATA_SIZE = 1020;


	/*
	 * The count of the unread data in the virtual channel reserved for the
	 * clipboard reply
	 */
	private int unreadData = 0;

	// the native clipboard
	private SystemClipboard systemClipboard;

	/**
	 * the winstation driver, provides the server encoding
	 */
	private WinstationDriver wd;



	/**
	 * current protocol state
	 */
	private int protocolState;

	private static final int STATE_PROTOCOL_START = 0;
	private static final int STATE_PROTOCOL_OPERATING = 1;
	@SuppressWarnings("unused")
	private static final int STATE_PROTOCOL_REPLY_WAIT = 2;

	/**
	 * the last clipboard text received from the server
	 */
	private String previousRemoteClipboard = null;

	/**
	 * the clipboard change was initiated by us so no place packet should be
	 * send
	 */
	private boolean weChangedTheClipboard;



	/**
	 * Creates the driver with the clipboard virtual channel parameters.
	 */
	public ClipboardVirtualDriver()
	{
		super(CLIP_MODULE_PARAMETERS);
	}



	/**
	 * Consume data from the stream
	 *
	 * @param size
	 *            number of bytes to consume
	 * @throws IOException
	 *             an I/O error occurred
	 */
	private void consumeData(final int size) throws IOException
	{
		// Skips the rest of a reply that could not be held in memory so the next command starts at
		// a packet boundary.
		vStream.skipBytes(size);
		unreadData = 0;
	}


	/**
	 *
	 * initialize the virtual driver.
	 *
	 */
	@Override
	protected final void driverStart()
	{
		setState(STATE_PROTOCOL_START);
		weChangedTheClipboard = false;
	}

	/**
	 * release the native clipboard and drop the reference to it.
	 *
	 */
	@Override
	protected final void driverShutdown()
	{
		SystemClipboardFactory.release(systemClipboard);
		systemClipboard = null;
	}

	/**
	 * handle init request on the virtual channel. The request fields are
	 * skipped and an init reply is sent to the server.
	 *
	 *
	 * @throws IOException
	 *             an I/O error occurred
	 */
	private final void handleInitRequestPacket() throws IOException
	{
		// the four single-byte request fields are not used
		vStream.readUInt1();
		vStream.readUInt1();
		vStream.readUInt1();
		vStream.readUInt1();

		// reply to the init request
		writeInitReplyPacket();

		setState(STATE_PROTOCOL_OPERATING);
		// Now that the state is operating, the current local clipboard is offered to the server
		// right away.
		if (systemClipboard != null)
			onPrimaryClipChanged(systemClipboard); // local clipboard (if any)
		// needs to be sent to the
		// server
	}

	/**
	 * handle the place packet. If the place packet contains supported
	 * formats(unicode text or text and possible some others), the server is asked
	 * for the contents of the clipboard, otherwise it just empties the
	 * clipboard. The server data request is handled in a subsequent read. see
	 * {@link #handleRenderReplyPacket()}
	 *
	 *
	 * @throws IOException
	 *             an I/O error occurred
	 */
	private final void handlePlacePacket() throws IOException
	{
		int flag = vStream.readUInt2();
		// A place packet carrying this flag has no format list and is ignored.
		if ((flag & PACKET_FLAG_RENDER_REPLY_REQUEST_FAILED) != 0)
		{
			return;
		}

		int formatToSend = FORMAT_UNDEFINED;
		if ((flag & PACKET_FLAG_PLACE_MULTIPLE_FORMATS) != 0)
		{
			int format = vStream.readUInt2();
			// The format list ends with a zero format code; each entry is followed by a 4-byte
			// data length that is skipped.
			while (format > 0)
			{
				vStream.skipBytes(PLACE_COMMAND_FORMAT_DATA_LENGTH_BYTES_COUNT);

				// unicode text is preferred over the other text formats
				if (((format == FORMAT_WINDOWS_TEXT) || (format == FORMAT_WINDOWS_OEM_TEXT)) && (formatToSend != FORMAT_WINDOWS_UNICODE_TEXT))
				{
					formatToSend = format;
				}
				else
				{
					if (format == FORMAT_WINDOWS_UNICODE_TEXT)
					{
						formatToSend = format;
					}
				}
				format = vStream.readUInt2();
			}
		}
		else
		{
			int format = vStream.readUInt2();
			vStream.skipBytes(PLACE_COMMAND_FORMAT_DATA_LENGTH_BYTES_COUNT);

			if (((format == FORMAT_WINDOWS_TEXT) || (format == FORMAT_WINDOWS_OEM_TEXT)) || (format == FORMAT_WINDOWS_UNICODE_TEXT))
			{
				formatToSend = format;
			}
		}
		if (formatToSend != FORMAT_UNDEFINED)
		{
			// Leaving the start state here also subscribes this driver to local clipboard changes.
			setState(STATE_PROTOCOL_REPLY_WAIT);
			writeRenderRequestPacket(formatToSend);
		}
		else
		{
			// The server placed only formats that cannot be shown, so the local clipboard is
			// cleared; the flag keeps the resulting change event from being sent back.
			weChangedTheClipboard = true;
			systemClipboard.setText(null); // empty the clipboard
			setState(STATE_PROTOCOL_OPERATING);
		}
	}

	/**
	 * handle the render reply packet it contains the server clipboard contents
	 * and sets the local clipboard to the contained data.
	 *
	 *
	 * @throws IOException
	 *             an I/O error occurred
	 */
	private final void handleRenderReplyPacket() throws IOException
	{
		unreadData = 0;
		try
		{
			int dataFlag = vStream.readUInt2(); // fail/success

			if ((dataFlag & PACKET_FLAG_RENDER_REPLY_REQUEST_FAILED) == 0)
			{
				int type = vStream.readUInt2(); // clipboard data type
				int length = vStream.readInt4(); // data length
				// A negative length would make the buffer allocation fail, so it is rejected as a
				// protocol error.
				if (length < 0)
				{
					throw new ProtocolException("Invalid clipboard data length: " + length);
				}
				unreadData = length;

				switch (type)
				{
				case FORMAT_WINDOWS_UNICODE_TEXT:
					setLocalClipboard(readUnicode(length));
					break;
				case FORMAT_WINDOWS_TEXT:
					setLocalClipboard(readWindowsText(length));
					break;
				case FORMAT_WINDOWS_OEM_TEXT:
					setLocalClipboard(readWindowsOEMText(length));
					break;
				case FORMAT_WINDOWS_BITMAP:
				case FORMAT_WINDOWS_DIB:
				case FORMAT_WINDOWS_PALETTE:
				case FORMAT_WINDOWS_METAFILE_PICTURE:
					throw new ProtocolException("Unsupported clipboard format");
				default:
					throw new ProtocolException("Unknown clipboard format");
				}
			}
		}
		catch (OutOfMemoryError e)
		{
			// unreadData still holds the bytes not yet read, so they are skipped and the state
			// stays as it was.
			consumeData(unreadData);
			return;
		}
		// the reply has been handled, so we are no more in a reply wait state.
		setState(STATE_PROTOCOL_OPERATING);
	}

	/**
	 * handle render request packet. The server requested the local clipboard
	 * contents so a render reply with the contents is sent to the server
	 *
	 *
	 * @throws IOException
	 *             an I/O error occurred
	 */
	private final void handleRenderRequestPacket() throws IOException
	{
		vStream.readUInt2(); // ignore flags
		int format = vStream.readUInt2(); // requested format
		vStream.readUInt2(); // ignore formatData

		sendRenderRequestReply(format);
	}

	private final void writeInitReplyPacket()
	{
		byte[] dataBuffer;
		if (systemClipboard != null)
		{
			// Reports this driver's version only when a local clipboard exists; otherwise the
			// version bytes stay zero.
			dataBuffer = new byte[] { CMD_INIT_REPLY, 0, 0, 0, (byte) getVersionL(), (byte) getVersionH(), 0, 0, 0, 0, 0, 0 };
			vStream.writeBytes(dataBuffer, 0, dataBuffer.length);
			vStream.flush();
		}
		else
		{

			dataBuffer = new byte[] { CMD_INIT_REPLY, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
			vStream.writeBytes(dataBuffer, 0, dataBuffer.length);

			vStream.flush();

		}
	}

	private final void writeRenderRequestPacket(final int requestedFormat)
	{
		// Only the low byte of the format is sent; every format this driver asks for fits in one
		// byte.
		byte[] msg = new byte[] { CMD_RENDER_REQUEST, 0, 0, 0, (byte) requestedFormat, 0, 0, 0 };
		vStream.writeBytes(msg, 0, 8);
		vStream.flush();
	}

	/**
	 * reads a command from the virtual channel and handles it.
	 *
	 * @throws IOException
	 *             an I/O error occurred
	 */
	@Override
	protected final void processCommand() throws IOException
	{
		// Command codes are read as 2-byte values; unknown codes are logged and skipped without
		// reading their body.
		int command = vStream.readUInt2();

		switch (command)
		{
		case CMD_INIT_REQUEST:
			handleInitRequestPacket();
			break;

		case CMD_PLACE:
			handlePlacePacket();
			break;

		case CMD_RENDER_REQUEST:
			handleRenderRequestPacket();
			break;

		case CMD_RENDER_REPLY:
			handleRenderReplyPacket();
			break;

		default:
			// Just ignore
			Logger2.debug(TAG, "clipboard unknown command: " + command);
		}
	}
	//TODO: add support for images.
	private void sendRenderRequestReply(int format) throws ProtocolException
	{
		byte[] data = null;
		byte temp[];
		switch (format)
		{
		case FORMAT_WINDOWS_TEXT:
			try
			{
				CharSequence str = systemClipboard.getText();

				if (str != null)
				{
					String nativeText = str.toString();
					// Without a winstation driver the text falls back to the Windows default
					// single-byte code page.
					String charset = DeviceUtils.getCharsetName("Cp1252"); // windows default, 1 byte

					if (null != wd) // if we have a winstation driver
					{
						charset = wd.getServerEncoding(); // use the server encoding
					}

					data = nativeText.getBytes(charset);
				}
			}
			catch (Exception t)
			{
				data = null;
			}
			catch (final OutOfMemoryError e)
			{
				data = null;
			}
			break;

		case FORMAT_WINDOWS_OEM_TEXT:
			try
			{
				CharSequence str = systemClipboard.getText();

				if (str != null)
					data = str.toString().getBytes(DeviceUtils.getCharsetName("Cp437")); // OEM encoding here
			}
			catch (Exception t)
			{
				data = null;
			}
			catch (final OutOfMemoryError e)
			{
				data = null;
			}
			break;

		case FORMAT_WINDOWS_BITMAP:
		case FORMAT_WINDOWS_DIB:
		case FORMAT_WINDOWS_PALETTE:
		case FORMAT_WINDOWS_METAFILE_PICTURE:
			throw new ProtocolException("Unsupported clipboard format: " + format);

		case FORMAT_WINDOWS_UNICODE_TEXT:
			try
			{
				CharSequence charSequence = systemClipboard.getText();

				if (charSequence != null)
				{
					char[] charData = charSequence.toString().toCharArray();
					temp = new byte[charData.length * 2];
					// Writes UTF-16 little-endian by hand, low byte first; for example 'A'
					// (0x0041) becomes 0x41, 0x00.
					for (int i = 0; i < charData.length; i++)
					{
						temp[i * 2] = (byte) (charData[i]);
						temp[i * 2 + 1] = (byte) (charData[i] >>> 8);
					}
					data = temp;
				}
			}
			catch (Exception t)
			{
				data = null;
			}
			catch (final OutOfMemoryError e)
			{
				data = null;
			}
			break;

		default:
			throw new ProtocolException("Unknown clipboard format: " + format);
		}

		// Empty clipboard or a failed encoding gives a 4-byte failure reply with no data.
		if (data == null)
		{
			temp = new byte[4];
			LittleEndianCodec.writeInt16At(temp, 0, CMD_RENDER_REPLY);
			LittleEndianCodec.writeInt16At(temp, 2, PACKET_FLAG_RENDER_REPLY_REQUEST_FAILED);
			vStream.writeBytes(temp, 0, temp.length);
			vStream.flush();
		}
		else
		{
			// Header is 10 bytes (command 2, flags 2, format 2, length 4) plus a 2-byte NUL, so 5
			// bytes of text give 17 bytes.
			int totalSize = data.length + 12;// 2 byte for command, 2 bytes for flags, 2 for format and 4 for size and 2 bytes for NUL char
			temp = new byte[totalSize];
			LittleEndianCodec.writeInt16At(temp, 0, CMD_RENDER_REPLY);
			LittleEndianCodec.writeInt16At(temp, 2, PACKET_FLAG_NORMAL);

			LittleEndianCodec.writeInt16At(temp, 4, format); // Send format too
			// The declared length includes the 2-byte NUL terminator.
			LittleEndianCodec.writeInt32At(temp, 6, data.length + 2); // length

			// Copy data
			System.arraycopy(data, 0, temp, 10, data.length);

			// The two trailing bytes stay zero and form the NUL char

			// Write to stream
			int offset = 0;
			// Example: 2100 bytes go out as 1020, 1020, then 60, each flushed.
			while (totalSize > MAX_PACKET_DATA_SIZE) {
				vStream.writeBytes(temp, offset, MAX_PACKET_DATA_SIZE);
				vStream.flush();
				offset += MAX_PACKET_DATA_SIZE;
				totalSize -= MAX_PACKET_DATA_SIZE;
			}
			vStream.writeBytes(temp, offset, totalSize);
			vStream.flush();
		}
	}

	private final String readWindowsText(final int length) throws IOException
	{
		byte[] buffer = new byte[length]; // windows uses one byte encoding
		vStream.readBytes(buffer, 0, length);
		unreadData = 0;

		String charset = DeviceUtils.getCharsetName("Cp1252"); // which is the default

		if (null != wd) // if we have a winstation driver
		{
			charset = wd.getServerEncoding(); // use the server encoding
		}
		return new String(buffer, charset);
	}

	/*
		Reads a little-endian UTF-16 string of 'length' bytes.
		If the charset is not available, the characters are read one by one.
	*/
	private final String readUnicode(final int length) throws IOException
	{
		// Bytes are decoded in one step when this charset exists; otherwise chars are built from
		// 2-byte reads.
		String charset = DeviceUtils.getCharsetName("UnicodeLittleUnmarked"); // little-endian UTF-16 without byte order mark

		if (charset != null)
		{
			byte[] buffer = new byte[length];
			vStream.readBytes(buffer, 0, length);
			unreadData = 0;
			return new String(buffer, charset);
		}
		else
		{
			char[] buffer = new char[length / 2];

			// An odd trailing byte cannot form a char and is skipped so the stream stays aligned.
			for (int i = 0; i + 1 < length; i = i + 2)
			{
				buffer[i / 2] = (char) vStream.readUInt2();
				unreadData -= 2;
			}
			if ((length & 1) != 0)
			{
				vStream.skipBytes(1);
				unreadData -= 1;
			}

			return new String(buffer);

		}

	}
	private final String readWindowsOEMText(final int length) throws IOException {
		byte[] buffer = new byte[length];
		vStream.readBytes(buffer, 0, length);
		unreadData = 0;

		String charset = DeviceUtils.getCharsetName("Cp437"); // OEM code page

		return new String(buffer, charset);

	}

	/**
	 * Applies text received from the server to the local clipboard, unless it
	 * equals the last text received. CRLF line breaks are turned into LF and a
	 * trailing NUL char is dropped.
	 * @param s the text received from the server
	 */
	private void setLocalClipboard(String s)
	{
		// Text equal to the last server text is ignored, so repeated place/render cycles do not
		// rewrite the clipboard.
		if (previousRemoteClipboard != null && previousRemoteClipboard.equals(s))
		{
		    return;
		}
		previousRemoteClipboard = s;

		StringBuffer stringBuffer = new StringBuffer(s.length());

		int lastIndex = 0; // variable from last appearance
		int currentIndex = 0; // variable from current appearance
		while (currentIndex >= 0)
		{
			// Each CRLF drops its CR; the search resumes at the LF, which is then copied with the
			// next segment. Example: "a\r\nb" becomes "a\nb".
			currentIndex = s.indexOf(CRLF, lastIndex);
			if (currentIndex < 0)
			{
				stringBuffer.append(s.substring(lastIndex));
			}
			else
			{
				stringBuffer.append(s.substring(lastIndex, currentIndex));
			}
			lastIndex = currentIndex + 1;
		}
		String value = stringBuffer.toString();
		final int length = value.length();

		// some data includes a null char at the end so we need to strip it before sending it to the clipboard
		boolean hasTrailingNullChar = (length > 0) && (value.charAt(length - 1) == '\0');
		if (hasTrailingNullChar)
			value = value.substring(0, length - 1);

		// Set before setText because setting the clipboard raises a change callback, which must
		// not be sent back to the server.
		weChangedTheClipboard = true;
		systemClipboard.setText(value);

	}

	private void setState(final int state)
	{
		// Change listener is added only on the first move out of the start state, so it is
		// registered once.
		if (state == protocolState)
			return;

		if (protocolState == STATE_PROTOCOL_START && systemClipboard != null)
		{
			systemClipboard.addChangeListener(this); // subscribe to changes
		}

		protocolState = state;
	}
	/**
	 * Add channel initialization data to the ICA Client Connect Data string that is sent to the server. No data is
	 * sent for the clipboard virtual driver.
	 *
	 * @param stream
	 *            the stream to append to
	 */
	@Override
	public void addInitResponseData(final OffsetPatchStream stream)
	{
	}

	/**
	 * virtual driver initialization. no configuration is required so nothing is done here
	 *
	 * @param properties
	 */
	@Override
	public final void initialize(final PropertySource properties)
	{
	}

	/**
	 * initialize the system clipboard
	 */
	public void initialize(Context context)
	{
		this.systemClipboard = SystemClipboardFactory.create(context);
	}

	/**
	 * keeps the winstation driver, which provides the server encoding.
	 *
	 * @param stack
	 */
	@Override
	public void setStack(IcaSessionStack stack)
	{
		super.setStack(stack);

		this.wd = stack.getWinstationDriver();
	}

	@Override
	public void onPrimaryClipChanged(SystemClipboard pClipboard)
	{
		// Skips a change that this driver caused or that comes before the init exchange, and
		// clears the flag so the next user change is sent.
		if (weChangedTheClipboard || protocolState != STATE_PROTOCOL_OPERATING)
		{
			weChangedTheClipboard = false;
		}
		else
		{
			// Once the local clipboard changes, the next server text must be applied even if it
			// equals the previous one.
			previousRemoteClipboard = null;
			CharSequence str = pClipboard.getText();
			String value = (str == null) ? null : str.toString();
			// Only a non-empty text is announced; the data itself is sent later in reply to a
			// render request.
			if (value != null && !"".equals(value))
			{
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				LittleEndianCodec.writeInt16(outputStream, CMD_PLACE); // command type

				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				LittleEndianCodec.writeInt16(byteArrayOutputStream, FORMAT_WINDOWS_UNICODE_TEXT); // unicode text format
				LittleEndianCodec.writeInt32(byteArrayOutputStream, 0); // no data length
				LittleEndianCodec.writeInt16(byteArrayOutputStream, FORMAT_WINDOWS_TEXT); // text format
				LittleEndianCodec.writeInt32(byteArrayOutputStream, 0); // no data length

				// CMD_PLACE is 3, which equals the notification-only and multiple-formats flag
				// bits combined.
				LittleEndianCodec.writeInt16(outputStream, CMD_PLACE); // flags: notification only, multiple formats

				outputStream.write(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());

				// A zero format code ends the format list that handlePlacePacket-style readers
				// loop over.
				LittleEndianCodec.writeInt16(outputStream, PACKET_FLAG_NORMAL); // end of the format list
				final byte[] formatDataVC = outputStream.toByteArray();
				vStream.writeBytes(formatDataVC, 0, formatDataVC.length);
				vStream.flush();
			}
		}
	}

}
