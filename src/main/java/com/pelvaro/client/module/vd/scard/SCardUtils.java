package com.pelvaro.client.module.vd.scard;

import java.util.Vector;

public class SCardUtils
{
	// ---------------------------------------------------------------------------
	// String ByteArrayToHexString(data):
	// Converts a byte array to a hex string
	// -------------------------------------------------------------------------	
	public static String ByteArrayToHexString(byte[] data)
	{
		// Each byte becomes two uppercase hex digits, for example {0x0A, 0xFF} gives "0AFF". A
		// null array throws.
		StringBuilder sb = new StringBuilder(2 * data.length);
		for (int i = 0; i < data.length; i++)
		{
			sb.append(String.format("%02X", data[i]));
		}

		return sb.toString();   
	}
	
	// ---------------------------------------------------------------------------
	// String[] ByteArrayToMultiString(data):
	// Converts a byte array back to a unicode multistring (array of 0 terminated unicode strings)
	// -------------------------------------------------------------------------
	public static String[] ByteArrayToMultiString(byte[] data)
	{
		Vector<String> stringArray = new Vector<String>();
		StringBuilder builder = new StringBuilder(data.length / 2);
		int i;
		// Reads little-endian UTF-16 units. With an odd length, the last byte is ignored.
		for (i = 0; i < data.length / 2; i++)
		{
			// The low byte is masked so that its sign does not spread. The high byte needs no
			// mask, because the cast to char keeps only 16 bits.
			char c = (char)((data[i * 2] & 0xFF) | (data[i * 2 + 1] << 8));
			if (c != (char)0)
			{
				builder.append(c);
			}
			else
			{
				// An empty string, meaning two zero units in a row, ends the list. Any text after
				// it is ignored. A final string without a terminator is dropped.
				if (builder.length() <= 0)
				{
					break;
				}
				
				stringArray.add(builder.toString());
				builder.delete(0, builder.length());
			}
		}
		
		String[] retArray = new String[stringArray.size()];
		for (i = 0; i < stringArray.size(); i++)
		{
			retArray[i] = stringArray.elementAt(i);
		}
		
		return retArray;
	}
	
	// ---------------------------------------------------------------------------
	// String ByteArrayToString(data):
	// Converts a byte array to a unicode string
	// -------------------------------------------------------------------------
	public static String ByteArrayToString(byte[] data)
	{
		StringBuilder builder = new StringBuilder(data.length / 2);
		for (int i = 0; i < data.length / 2; i++)
		{
			char c = (char)((data[i * 2] & 0xFF) | (data[i * 2 + 1] << 8));
			if (c != (char)0)
			{
				builder.append(c);
			}
			else
			{
				break;
			}
		}
		return builder.toString();
	}
	
	// ---------------------------------------------------------------------------
	// byte[] MultiStringToByteArray(data):
	// Converts a unicode multistring (array of 0 terminated unicode strings) to a byte array
	// -------------------------------------------------------------------------
	public static byte[] MultiStringToByteArray(String[] data)
	{
		int individualBufferOffset = 0;
		// The size helper counts each character as one UTF-16 unit, so this loop fills the buffer
		// exactly.
		byte[] buffer = new byte[MultiStringToByteArraySize(data)];
		
		for (int j = 0; j < data.length; j++)
		{
			String str = data[j];
			
			for (int i = 0; i < str.length(); i++)
			{
				short chAsUnsignedShort = (short)str.charAt(i);
				buffer[individualBufferOffset++] = (byte)chAsUnsignedShort;
				// The low byte is written first (little-endian). The unsigned shift keeps bits
				// above 16 from mattering once the value is cast to a byte.
				buffer[individualBufferOffset++] = (byte)(chAsUnsignedShort >>> 8);
			}
			
			// Trailing zero:
			buffer[individualBufferOffset++] = 0;
			buffer[individualBufferOffset++] = 0;
		}
		
		// Strings ended with two zeros, add one more
		buffer[individualBufferOffset++] = 0;
		buffer[individualBufferOffset++] = 0;
		
		return buffer;
	}
	
	// ---------------------------------------------------------------------------
 	// int MultiStringToByteArraySize(data):
    // Determines the number of bytes required for representing 
	// an array of 0-terminated unicode strings in an unicode multistring byte array
 	// -------------------------------------------------------------------------
	public static int MultiStringToByteArraySize(String[] data)
	{
		int bufferSize = 0;
		
		for (int j = 0; j < data.length; j++)
		{
			String str = data[j];
			// Each string adds its character count (which is utf-16 characters)
			// and a trailing zero string ends (each is two bytes)
			bufferSize += str.length() * 2 + 2;
		}
		
		// Strings ended with two zeros, add one more
		int strEndZeroes = 2;
		// An empty array still gives 2 bytes, a lone terminator, which ByteArrayToMultiString
		// reads back as no strings.
		bufferSize += strEndZeroes;

		return bufferSize;
	}
	
	// ---------------------------------------------------------------------------
	// byte[] StringToByteArray(String):
	// Converts a unicode string (0 terminated) to a byte array
	// -------------------------------------------------------------------------	
	/**
	 * Converts a string as UTF-16 into a byte array. The returned byte 
	 * array includes a 0 terminator.
	 */
	public static byte[] StringToByteArray(String str)
	{
		int individualBufferOffset = 0;
		// For example, "AB" takes 2*2+2 = 6 bytes.
		byte[] buffer = new byte[StringToByteArraySize(str)];
		
		for (int i = 0; i < str.length(); i++)
		{
			short chAsUnsignedShort = (short)str.charAt(i);
			buffer[individualBufferOffset++] = (byte)chAsUnsignedShort;
			buffer[individualBufferOffset++] = (byte)(chAsUnsignedShort >>> 8);
		}
		
		// One trailing zero characters:
		buffer[individualBufferOffset++] = 0;
		buffer[individualBufferOffset++] = 0;
		
		return buffer;
	}
	
	// ---------------------------------------------------------------------------
	// int StringToByteArraySize(String):
	//  Returns the size in bytes required for representing a string(0 terminated) utf-16
	// in an byte array
	// -------------------------------------------------------------------------
	public static int StringToByteArraySize(String data)
	{
		// Surrogate pairs count as two units here, which matches how the writers loop over charAt.
		return data.length() * 2 + 2; // Length * sizeof(ushort) + 2(0 terminator)
	}
}
