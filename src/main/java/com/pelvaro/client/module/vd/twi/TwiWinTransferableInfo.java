/*
 * Carries a window's session and window ID through an Android Parcel, where the private Parcel
 * constructor reads the two ints back in the same order writeToParcel writes them.
 */
package com.pelvaro.client.module.vd.twi;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvaro.client.module.vd.twi.twiWindowManager.TwiWindowInfo;

public class TwiWinTransferableInfo implements Parcelable
{
	public static final Creator CREATOR = new Creator()
	{

		@Override
		public TwiWinTransferableInfo createFromParcel(Parcel in)
		{
			return new TwiWinTransferableInfo(in);
		}

		@Override
		public TwiWinTransferableInfo[] newArray(int size)
		{
			return new TwiWinTransferableInfo[size];
		}

	};

	private int sessionID;
	private long windowID;

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(sessionID);
		// Only the low 32 bits of windowID survive the round trip, so 0x100000005L comes back as
		// 5.
		dest.writeInt((int) windowID);		
	}

	/**
	 * Restores the object from a Parcel.
	 */
	private TwiWinTransferableInfo(Parcel in)
	{
		sessionID = in.readInt();
		// Read order must match the write order above.
		windowID = in.readInt();
	}

	public TwiWinTransferableInfo()
	{
		sessionID = 1;
		windowID = 1L;
	}

	public TwiWinTransferableInfo(TwiWindowInfo twiWindowInfo)
	{
		sessionID = 1;
		windowID = twiWindowInfo.getHostID();
	}
}
