/*
 * Static helpers for the graphics code. They compare sizes while ignoring the lowest bit, build
 * null-tolerant strings of sizes, rectangles, objects and vertical spans for logging, test a
 * Region for emptiness, and write a ByteBuffer's bytes to a file.
 */
package com.pelvaro.graphics;

import android.graphics.Rect;
import android.graphics.RectF;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

import geometry.DimSize;

public class Utils 
{
	public static boolean DimsEqualRoundedToEven( DimSize sz1, int width, int height )
	{
		// Clearing bit 0 rounds each value down to even before comparing, so 641 matches 640, but
		// 639 does not because it becomes 638.
		return ( ( sz1.getWidth() & ~1 ) == ( width & ~1  ) ) 
			&& ( ( sz1.getHeight() & ~1 ) == ( height & ~1  ));
	}
	
	public static boolean DimsEqualRoundedToEven( DimSize sz1, DimSize sz2 )
	{
		return ( ( sz1.getWidth() & ~1 ) == ( sz2.getWidth() & ~1  ) ) 
			&& ( ( sz1.getHeight() & ~1 ) == ( sz2.getHeight() & ~1  ));
	}

	public static String CtxDimensionToString(DimSize paramCtxDimensionSize)
	{
		if (paramCtxDimensionSize == null)
			return "(null)";
		return String.valueOf(paramCtxDimensionSize.getWidth()) + "x" + String.valueOf(paramCtxDimensionSize.getHeight());
	}

	public static String DimToString(DimSize dim)
	{
		if (dim == null)
			return "(null)";
		return String.valueOf(dim.getWidth()) + "x" + String.valueOf(dim.getHeight());
	}
	
	/**
	 * Any IOException becomes a RuntimeException. The stream is closed in the try and again in
	 * finally, and a failure of that second close is ignored.
	 */
	private static void DumpByteArray(String paramStrFileName, byte[] abInData)
	{
		FileOutputStream fileoutputstream = null;
		
		try
		{
			fileoutputstream = new FileOutputStream(paramStrFileName);
			fileoutputstream.write(abInData);
			fileoutputstream.close();
		}
		catch (IOException ioexception)
		{
			// The IOException is wrapped, and the stream is closed below even when write fails.
			throw new RuntimeException(ioexception);
		}
		finally
		{
			if (fileoutputstream != null)
			{
				try
				{
					fileoutputstream.close();
				}
				catch (IOException closeexception)
				{
				}
			}
		}
	}

	public static void DumpByteBuffer(String path, ByteBuffer byb)
	{
		// Dumps the whole capacity from position 0, so the buffer's limit must equal its capacity
		// or get underflows.
		DumpByteBuffer(path, byb, 0, byb.capacity());
	}
	
	private static void DumpByteBuffer(String path, ByteBuffer byb, int offset, int limit)
	{
		// limit is used as a byte count read from offset, not as an end index.
		byte[] abInData = new byte[limit];
		((Buffer) byb).position(offset);
		byb.get(abInData);
		((Buffer) byb).rewind();
		// rewind has already put the position back at 0, leaving the buffer's limit and contents
		// as they were.
		DumpByteArray(path, abInData);
	}

	public static boolean IsRegionEmpty( Region region )
	{
		// A null region reports false, so callers treat null as not empty.
		if( region == null )
			return false;
		
		return region.IsEmpty();
	}
	
	public static String ObjectToString( Object o, boolean fExtra )
	{
		if( o == null )
			return "null";
		if( fExtra == true )
			return o.getClass().getSimpleName() + " non-null";
		return "non-null";
	}
	
	public static String RectToString(Rect rect)
	{
		if ( rect == null )
			return "(null)";

		// Example: (10,20)-(110,70) [100x50], the two corners followed by width and height.
		return "(" + rect.left +
			   "," + rect.top + ")" + 
			   "-" + 
			   "(" + rect.right + 
			   "," + rect.bottom + ")" + 
			   " [" + (rect.right - rect.left) + 
			   "x" + (rect.bottom - rect.top) + "]";
	}

	public static String RectToString(RectF rect)
	{
		if ( rect == null )
			return "(null)";

		// Corners are joined with x here, two decimals each, in the default locale's number
		// format.
		return String.format("(%.2fx%.2f)-(%.2fx%.2f) [%.2fx%.2f]", 
							rect.left, rect.top, rect.right, rect.bottom, 
							rect.right - rect.left, rect.bottom - rect.top);
	}

	public static String VerticalSpansToString(List<Region.VerticalSpan> verticalSpans)
	{
		if (verticalSpans == null)
			return "null";

		StringBuilder	sbSpans = new StringBuilder();
		for (Region.VerticalSpan span:verticalSpans)
		{
			// Each span adds a leading space, e.g. " 0-16 32-48", so an empty list gives an empty
			// string.
			sbSpans.append(' ').append(span.getTop()).append('-').append(span.getBottom());
		}

		return sbSpans.toString();
	}
}
