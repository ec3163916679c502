/*
 * Reports the device's display geometry in reply to a settings query. The constructor reads
 * Android DisplayMetrics through the display-info object and converts them into the wire fields at
 * once. Later changes to the display are therefore not reflected when send runs. send writes those
 * fields in the order documented below, after the header and two fixed values.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import android.util.DisplayMetrics;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.vd.mobilevc.MrVcDisplayInfo;
import com.pelvaro.client.module.wd.VirtualStream;

public class MRVCCmdDisplaySettingsGetResponse
	{
	/**
	 * Must cover the header, the two fixed values and the 36 bytes of fields listed below, so
	 * adding a field means raising this size.
	 */
	private final int		COMMAND_SIZE	= 46;

	private VirtualStream			m_vStream;

	private int						m_transactionId;
	private MrVcDisplayInfo 		m_mrvcDisplayInfo;
	
	/*
	 * Fields (and their sizes in bytes on the wire)
	 * 2   Length (bytes of remaining fields in message)
	 * 2   MetricFlags
	 * 2   Device Orientation
	 * 4   Width in pixels
	 * 4   Height in pixels
	 * 2   Colour Depth
	 * 4   Width in milli-inches
	 * 4   Height in milli-inches
	 * 4   Standardised PPI
	 * 4   Horizontal PPI
	 * 4   Vertical PPI
	 */
	private int	m_length;
	private int	m_metricFlags;
	private int	m_deviceOrientation;
	private int	m_widthInPixels;
	private int	m_heightInPixels;
	private int	m_colourDepth;
	private int	m_widthInMilliInches;
	private int	m_heightInMilliInches;
	private int	m_ppi;
	private int	m_horizontalPPI;
	private int	m_verticalPPI;
	
	
	public MRVCCmdDisplaySettingsGetResponse(VirtualStream mrvStream, int transactionId, MrVcDisplayInfo mrvcDisplayInfo)
	{
		m_vStream = mrvStream;
		m_transactionId = transactionId;
		m_mrvcDisplayInfo = mrvcDisplayInfo;
		initialise();
	}

	private void initialise()
		{
		// If the display info or its metrics are null, every field stays at its default of 0 and
		// send still writes a zero-filled reply.
		if (m_mrvcDisplayInfo != null)
			{
			DisplayMetrics dm = m_mrvcDisplayInfo.getDisplayMetrics();
			
			if (dm != null)
				{
				// This is the sum of the field sizes in the table above: 2+2+2+4+4+2+4+4+4+4+4.
				m_length = 36;
				m_metricFlags = 63;
				m_deviceOrientation = m_mrvcDisplayInfo.getOrientation();
				m_widthInPixels = dm.widthPixels;
				m_heightInPixels = dm.heightPixels;
				// Colour depth defaults to 32 (true colour)
				m_colourDepth = 32;
				float dpix = dm.xdpi;
				float dpiy = dm.ydpi;
				// get inches
				float inchX = m_widthInPixels/dpix;
				// Physical size is pixels divided by dots per inch. For example, 1080 px at an
				// xdpi of 420 gives 2.571 in, which is stored below as 2571 milli-inches because
				// the cast truncates.
				float inchY = m_heightInPixels/dpiy;
				// multiply by 1000 to convert to milli-inches and cast to int
				m_widthInMilliInches = (int)(inchX*1000.0);
				m_heightInMilliInches = (int)(inchY*1000.0);
				m_ppi = dm.densityDpi;
				// The per-axis PPI values are truncated from the measured float dpi, while the
				// standardised PPI comes from Android's generalised densityDpi.
				m_horizontalPPI = (int)dpix;
				m_verticalPPI = (int)dpiy;
				}
			}
		}

	public void send()
	{
		byte[] message = new byte[COMMAND_SIZE];

		int messageOffset = VdCommandHeader.serialize(message, 0, COMMAND_SIZE, MrVcConstants.CMD_DISPLAY_SETTINGS_GET_RESPONSE, m_transactionId);
		messageOffset = ArrayWriter.writeInt2(message, messageOffset, 0);
		messageOffset = ArrayWriter.writeInt2(message, messageOffset, 5);
		messageOffset = ArrayWriter.writeInt2(message, messageOffset, m_length);
		messageOffset = ArrayWriter.writeInt2(message, messageOffset, m_metricFlags);
		messageOffset = ArrayWriter.writeInt2(message, messageOffset, m_deviceOrientation);
		// Pixel, physical-size and PPI fields use writeInt4 and the rest use writeInt2, matching
		// the sizes in the field table.
		messageOffset = ArrayWriter.writeInt4(message, messageOffset, m_widthInPixels);
		messageOffset = ArrayWriter.writeInt4(message, messageOffset, m_heightInPixels);
		messageOffset = ArrayWriter.writeInt2(message, messageOffset, m_colourDepth);
		messageOffset = ArrayWriter.writeInt4(message, messageOffset, m_widthInMilliInches);
		messageOffset = ArrayWriter.writeInt4(message, messageOffset, m_heightInMilliInches);
		messageOffset = ArrayWriter.writeInt4(message, messageOffset, m_ppi);
		messageOffset = ArrayWriter.writeInt4(message, messageOffset, m_horizontalPPI);
		messageOffset = ArrayWriter.writeInt4(message, messageOffset, m_verticalPPI);

		if (m_vStream != null)
			m_vStream.writeBytes(message, 0, message.length);

	}
	}
