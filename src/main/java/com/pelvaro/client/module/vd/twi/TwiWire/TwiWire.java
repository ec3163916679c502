/*
 * Decodes fixed-layout binary records from a VirtualStream into the TwiStruct objects passed in,
 * filling their fields in the exact order the bytes arrive. Each reader takes the record's total
 * byte count from its caller. It reads a fixed header and then sizes any trailing buffer as that
 * count minus the header size. Strings in a tail are located by offsets measured from the start of
 * the record and decoded through getName and readName. The version 2 icon reader also calls
 * checkExtraFlag to consume optional extended data and skip padding before the icon bytes.
 */
package com.pelvaro.client.module.vd.twi.TwiWire;

import com.pelvaro.client.module.vd.twi.TwiConstants;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiChangeWindowData;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiDeleteProcessData;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiExtData;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiHostInfo;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiIconDataV1;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiIconDataV2;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiNewProcessData;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiNewWindowData;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiNewWindowDataV2;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiRect;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiSysInfoData;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiWindowRegion;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;
import java.nio.charset.StandardCharsets;

import app.logging2.Logger2;

/**
 * Has only static methods and no fields, so a result depends only on the stream position and the
 * length the caller supplies.
 */
public class TwiWire
{
	/**
	 * Called after the 18-byte V2 icon header; returns how many of the record's bytes are still
	 * unread once the stream sits at the start of the icon info.
	 */
	private static int checkExtraFlag(VirtualStream v, TwiIconDataV2 iconv2, int remainBytes, int totalByteCount) throws EOFException
    {
        int n, x = 4;
        // Extended data is present only when both the 0x40 and 0x80 bits are set; it is a single
        // 4-byte field, hence x = 4.
        if (((iconv2.extraFlags & 0x40) != 0) && 
        	( (iconv2.extraFlags & 0x80) != 0 ))
        {
            marshallReadTwiExtData(v, iconv2.pExtendedData, remainBytes);
            remainBytes = remainBytes - x;
        }
        // Bytes consumed so far are totalByteCount - remainBytes, and n is the gap to oIconInfo;
        // e.g. total 100, both flags set: remain 82 then 78, consumed 22, oIconInfo 30 gives n = 8
        // skipped and 70 returned.
        n = iconv2.oIconInfo - (totalByteCount - remainBytes);
        if (n > 0){
            remainBytes = remainBytes - n;
            v.skipBytes(n);
        }
		return remainBytes;
	}

	//get the string from V1 and V2
	private static String getName(int start, byte[] b, int codePage)
	{
		byte[] bb;
		int k = 0;
		// Counts bytes from start up to the first zero byte; a zero at start yields k = 0 and an
		// empty string without calling readName.
		for (k = 0; (k < b.length) && (b[start + k] != 0); k++)
			;
		if (k > 0) {
			bb = new byte[k];
			System.arraycopy(b, start, bb, 0, k);
			return readName(bb, codePage);
		} else {
			return "";
		}
	}

	//TwiIconDataV1
	public static void marshallReadIconV1(VirtualStream v, TwiIconDataV1 dataV1, int totalByteCount) throws EOFException 
	{
		// A null target reads nothing, so the record's bytes stay in the stream for the caller.
		if (dataV1 != null) {
			dataV1.hostID = v.readInt4();
			dataV1.iconType = v.readInt4();

			// The two 4-byte fields above take 8 bytes; everything after them is kept as raw icon
			// info.
			byte[] b = new byte[totalByteCount - 8];
			dataV1.iconInfo = b;
			v.readBytes(b, 0, b.length);
		}
	}

	//TwiIconDataV2
	public static int marshallReadIconV2(VirtualStream v, TwiIconDataV2 dataV2, int totalByteCount) throws EOFException 
	{
		// Header size: three 4-byte fields plus three 2-byte fields.
		int k = 18;
		if (dataV2 != null) {
			dataV2.hostID = v.readInt4();
			dataV2.processID = v.readInt4();
			dataV2.iconType = v.readInt4();
			dataV2.extraFlags = v.readInt2();
			dataV2.oIconInfo = v.readInt2();
			dataV2.iconInfoByteCount = v.readInt2();

			// Passes the bytes left after the header; checkExtraFlag may consume extended data and
			// padding before returning the new remainder.
			int b = checkExtraFlag(v, dataV2, totalByteCount - k, totalByteCount);

			int c = b;
			int iconInfoLen;
		    // With the 0x80 bit the declared iconInfoByteCount is trusted as is; otherwise it is
		    // capped at the bytes from oIconInfo to the record end, e.g. total 100, oIconInfo 18,
		    // count 50 gives 50.
		    if((dataV2.extraFlags & 0x80) != 0) {
		        iconInfoLen = dataV2.iconInfoByteCount;
		    } else {
		        iconInfoLen = totalByteCount - dataV2.oIconInfo;
		        if (dataV2.iconInfoByteCount <= iconInfoLen) {
		            iconInfoLen = dataV2.iconInfoByteCount;
		        }
		    }
		    if (iconInfoLen > 0) {
				byte[] buf2 = new byte[iconInfoLen];
				dataV2.iconInfo = buf2;
				v.readBytes(buf2, 0, buf2.length);
				c = b - buf2.length;
		    }
			// Continuing that example with no flags: remainder 82, icon 50, so 32 trailing bytes
			// are skipped to leave the stream at the next record, and 32 is returned.
			if (c > 0) {
				v.skipBytes(c);		// pull out residual bytes 
			}
			return c;
		}
		// With no target nothing is read, and the full length is returned.
		return totalByteCount;
	}

	// TwiChangeWindowData
	public static void marshallReadTwiChangeWindowData(VirtualStream v, TwiChangeWindowData cwdata, int totalByteCount, int codePage) throws EOFException
	{
		cwdata.setHostID(v.readInt4());
		cwdata.setChangeMask(v.readInt4());
		cwdata.setExtraFlags(v.readInt2());

		// x counts bytes consumed so far, starting with 4 + 4 + 2; each optional field follows
		// only when its change-mask bit is set, in this fixed order. E.g. style and rect set gives
		// 10 + 4 + 16 = 30.
		int x = 10;
		if ((cwdata.getChangeMask() & TwiConstants.TWI_CHANGED_STYLE) != 0) {
			cwdata.setWindowStyle(v.readInt4());
			x += 4;
		}
		if ((cwdata.getChangeMask() & TwiConstants.TWI_CHANGED_EXSTYLE) != 0) {
			cwdata.setExWindowStyle(v.readInt4());
			x += 4;
		}
		if ((cwdata.getChangeMask() & TwiConstants.TWI_CHANGED_RECT) != 0) {
			cwdata.getPosition().setLeft(v.readInt4());
			cwdata.getPosition().setTop(v.readInt4());
			cwdata.getPosition().setRight(v.readInt4());
			cwdata.getPosition().setBottom(v.readInt4());
			x += 16;
		}
		if ((cwdata.getChangeMask() & TwiConstants.TWI_CHANGED_CLIENT_RECT) != 0) {
			cwdata.getClientRect().setLeft(v.readInt4());
			cwdata.getClientRect().setTop(v.readInt4());
			cwdata.getClientRect().setRight(v.readInt4());
			cwdata.getClientRect().setBottom(v.readInt4());
			x += 16;
		}
		if ((cwdata.getChangeMask() & TwiConstants.TWI_CHANGED_OWNER) != 0) {
			cwdata.setHostOwner(v.readInt4());
			x += 4;
		}
		if ((cwdata.getChangeMask() & TwiConstants.TWI_CHANGED_ZORDER) != 0) {
			cwdata.setHwndAboveMe(v.readInt4());
			x += 4;
		}
		// The name takes every byte after the optional fields, so with total 50 and x = 30 a
		// 20-byte buffer is read and cut at its first zero byte.
		if (((cwdata.getChangeMask() & TwiConstants.TWI_CHANGED_NAME) != 0)
				&& (totalByteCount - x) > 0) {
			byte[] name = new byte[totalByteCount - x];
			v.readBytes(name, 0,name.length);
			cwdata.setWindowName(getName(0, name, codePage));
		}
	}

	// TwiDeleteProcessData
	public static void marshallReadTwiDeleteProcessData(VirtualStream v, TwiDeleteProcessData iconv1, int totalByteCount) throws EOFException 
	{
		// Reads a 4-byte process id and 2-byte flags, 6 bytes in all.
		iconv1.processID = v.readInt4();
		iconv1.extraFlags = v.readInt2();
	}

	// TwiExtData
	private static void marshallReadTwiExtData(VirtualStream v, TwiExtData extData, int totalByteCount) throws EOFException
	{
		// Only the leading 4-byte length field of the extended data is read, matching the 4 bytes
		// checkExtraFlag subtracts.
		extData.totalByteCount = v.readInt4();
	}

	// TwiHostInfo
	public static void marshallReadTwiHostInfo(VirtualStream v, TwiHostInfo hostInfo, int totalByteCount) throws EOFException
	{
		// Six single bytes, three 2-byte fields, one byte and one 4-byte field: 17 bytes in all.
		hostInfo.hostType = v.readByte();
		hostInfo.hostVersionMajor = v.readByte();
		hostInfo.hostVersionMinor = v.readByte();
		hostInfo.hostAgentVersion = v.readByte();
		hostInfo.tWIVersion = v.readByte();
		hostInfo.tWIVersionLow = v.readByte();
		hostInfo.hostBuild = v.readInt2();
		hostInfo.xRes = v.readInt2();
		hostInfo.yRes = v.readInt2();
		hostInfo.hostAgentState = v.readByte();
		hostInfo.hostAgentFlags = v.readInt4();
	}

	// TwiNewProcessData
	public static void marshallReadTwiNewProcessData(VirtualStream v, TwiNewProcessData pData, int totalByteCount, int codePage) throws EOFException {
		pData.oModuleFileDesc = v.readInt2();
		pData.oModuleFilePath = v.readInt2();
		pData.oPublishedAppName = v.readInt2();
		pData.processID = v.readInt4();
		pData.parentProcessID = v.readInt4();
		pData.extraFlags = v.readInt2();

		// The three string offsets count from the start of the record, so subtracting 16 indexes
		// into the tail buffer; an offset of 16 maps to index 0.
		int x = 16;		//16 is the number of bytes read above
		byte[] b = new byte[totalByteCount - x];
		if (b.length > 0) {
			v.readBytes(b, 0, b.length);
			pData.moduleFileDesc = getName(pData.oModuleFileDesc - x, b, codePage);
			pData.moduleFilePath = getName(pData.oModuleFilePath - x, b, codePage);
			pData.publishedAppName = getName(pData.oPublishedAppName - x, b, codePage);
		}
	}

	// TwiNewWindowData
	public static void marshallReadTwiNewWindowData(VirtualStream v, TwiNewWindowData data, int totalByteCount, int codePage) throws EOFException
	{
		data.hostID = v.readInt4();
		data.extraFlags = v.readInt2();
		data.windowStyle = v.readInt4();
		data.exWindowStyle = v.readInt4();

		data.position.setLeft(v.readInt4());
		data.position.setTop(v.readInt4());
		data.position.setRight(v.readInt4());
		data.position.setBottom(v.readInt4());

		data.clientRect.setLeft(v.readInt4());
		data.clientRect.setTop(v.readInt4());
		data.clientRect.setRight(v.readInt4());
		data.clientRect.setBottom(v.readInt4());

		data.hostOwner = v.readInt4();

		// Header is 4 + 2 + 4 + 4 + 16 + 16 + 4 = 50 bytes, and the name starts right at the
		// beginning of the tail.
		if ((totalByteCount - 50) > 0) {
			byte[] winName = new byte[totalByteCount - 50];
			v.readBytes(winName, 0, winName.length);
			data.windowName = getName(0, winName, codePage);
		}
	}

	// TwiNewWindowDataV2
	public static void marshallReadTwiNewWindowDataV2(VirtualStream v, TwiNewWindowDataV2 data, int totalByteCount, int codePage) throws EOFException
	{
		data.hostID = v.readInt4();
		data.windowStyle = v.readInt4();
		data.exWindowStyle = v.readInt4();

		data.position.setLeft(v.readInt4());
		data.position.setTop(v.readInt4());
		data.position.setRight(v.readInt4());
		data.position.setBottom(v.readInt4());

		data.clientRect.setLeft(v.readInt4());
		data.clientRect.setTop(v.readInt4());
		data.clientRect.setRight(v.readInt4());
		data.clientRect.setBottom(v.readInt4());

		data.hostOwner = v.readInt4();
		data.processID = v.readInt4();
		data.extraFlags = v.readInt2();
		data.oWindowName = v.readInt2();
		data.oWindowGroupID = v.readInt2();

		// Header is 58 bytes; only oWindowName is turned into a string, shifted by 58 to index
		// into the tail.
		int x = totalByteCount - 58;
		if (x > 0) {
			byte[] winName = new byte[x];
			v.readBytes(winName, 0, winName.length);
			data.windowName = getName(data.oWindowName-58, winName, codePage);
		}
	}

	// TwiSysInfoData
	public static void marshallReadTwiSysInfoData(VirtualStream vs, TwiSysInfoData sysInfo, int totalByteCount, int codePage) throws EOFException
	{
		sysInfo.mainWindow = vs.readInt4();
		sysInfo.stdFrameX = vs.readInt2();
		sysInfo.stdFrameY = vs.readInt2();
		sysInfo.dlgFrameX = vs.readInt2();
		sysInfo.dlgFrameY = vs.readInt2();
		sysInfo.thickFrameX = vs.readInt2();
		sysInfo.thickFrameY = vs.readInt2();
		sysInfo.thinFrameX = vs.readInt2();
		sysInfo.thinFrameY = vs.readInt2();
		sysInfo.stdFrameCCX = vs.readInt2();
		sysInfo.stdFrameCCY = vs.readInt2();
		sysInfo.dlgFrameCCX = vs.readInt2();
		sysInfo.dlgFrameCCY = vs.readInt2();
		sysInfo.thickFrameCCX = vs.readInt2();
		sysInfo.thickFrameCCY = vs.readInt2();
		sysInfo.thinFrameCCX = vs.readInt2();
		sysInfo.thinFrameCCY = vs.readInt2();
		sysInfo.stdCaptY = vs.readInt2();
		sysInfo.tinyCaptY = vs.readInt2();
		sysInfo.stdCBX = vs.readInt2();
		sysInfo.stdCBY = vs.readInt2();
		sysInfo.tinyCBX = vs.readInt2();
		sysInfo.tinyCBY = vs.readInt2();

		sysInfo.oServerName = vs.readInt2();
		sysInfo.oUserName = vs.readInt2();
		sysInfo.oUserDomainName = vs.readInt2();

		// 54 = one 4-byte field, twenty-two 2-byte metrics and three 2-byte offsets; the offsets
		// are shifted by 54 below.
		byte[] b = new byte[(totalByteCount - 54)];
		vs.readBytes(b, 0, b.length);

		sysInfo.serverName = getName(sysInfo.oServerName - 54, b, codePage);
		sysInfo.userName = getName(sysInfo.oUserName - 54, b, codePage);
		sysInfo.userDomainName = getName(sysInfo.oUserDomainName - 54, b, codePage);
	}

	// TwiWindowRegion
	public static void marshallReadTwiWindowRegion(VirtualStream v, TwiWindowRegion region, int totalByteCount) throws EOFException
	{
		region.operation = v.readInt2();
		region.hostID = v.readInt4();
		region.cRectangle = v.readInt4();
		region.oRectangle = v.readInt4();

		// The header takes 2 + 4 + 4 + 4 = 14 bytes and each rectangle 16, so total 78 allows at
		// most 4; max(0, …) keeps a short record at zero.
		long maxRectangles = Math.max(0, totalByteCount - 14) / 16;
		// The count is checked before allocating, so a negative or oversized value throws instead
		// of building a huge array or reading past the record.
		if (region.cRectangle < 0 || region.cRectangle > maxRectangles) {
			throw new EOFException("Rectangle count " + region.cRectangle + " exceeds the region data size");
		}

		region.rectArr = new TwiRect[(int)region.cRectangle];
		for (int i = 0; i < region.cRectangle; i++) {
			TwiRect r = new TwiRect();
			r.setLeft(v.readInt4());
			r.setTop(v.readInt4());
			r.setRight(v.readInt4());
			r.setBottom(v.readInt4());
			region.rectArr[i] = r;
		}
	}
	
	private static String readName( byte[] bytes, int codePage )
	{
		// Any code page other than the expected 65001 is only logged; bytes are always decoded as
		// UTF-8.
		if (codePage != 65001) {
			Logger2.log("TwiWire", "The expected code page value is 65001, we received a different one : " + codePage + ". But still we are proceeding with charset to be UTF-8");
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
