/*
 * Groups the minor contexts of one major id and routes protocol commands to the player of the
 * minor context they name. addContext chooses a URL, stream or webcam context from the property
 * keys, stores it by minor id, initializes it and subscribes it to this object's event source.
 * Stream contexts within one major context share a single MediaClock. Commands that name an
 * unknown minor id are logged and dropped, except getMinorContext, which returns null. Removing
 * the last minor context, or removing all of them with id 0, unregisters this major context from
 * the driver.
 */
package com.pelvaro.client.module.vd.MultiMedia;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.logging2.Logger2;

/**
 * {@link MajorContext} groups minor contexts, each backed by a URL,
 * a memory stream or a webcam.
 */
@SuppressLint("UseValueOf")
public class MajorContext implements ProtocolConstants {
	
	// Class
	
	public static final String EVENT_PAUSE = "MajorContext.Pause" ;
	public static final String EVENT_PLAY  = "MajorContext.Play" ;
	public static final String EVENT_STOP  = "MajorContext.Stop" ;
	
	private static final String LOG_CAT = "MMA: MajorContext" ;

	// Instance
	
	private Map<Long, MinorContext> mMinorContextList = new HashMap<Long, MinorContext>(); 
	/**
	 * Every added minor context is registered here as a listener, so MinorContext must be usable
	 * as an OnActionListener.
	 */
	private ActionEventSource mEventSource = new ActionEventSource();
	/**
	 * Created by the first stream context added; every later stream context receives this same
	 * instance.
	 */
	private MediaClock mClock = null;
	private long mMajorId = -1l;
	
	public MajorContext(long id) 
	{
		mMajorId = id;
	}
	
	long getMajorId()
	{
		return mMajorId;
	}
	
	public void addContext(long minorId, Map<String, Object> properties, Context context) throws DriverException
	{
		Logger2.info(LOG_CAT, "addContext: called, majorId=" + mMajorId + ", minorId=" + minorId);
		
		// Selection order matters: a Filename key wins over Type. With Type, an Allocator key
		// means a memory stream; otherwise a webcam is used, which is allowed only when the camera
		// feature flag is on.
		if (properties.containsKey("Property.Filename"))
		{
			addContext(new UrlContext(this, minorId, properties));
		}
		else
		if (properties.containsKey("Property.Type"))
		{
			if (properties.containsKey("Property.Allocator"))
			{
				// Make sure all streams for this major-context share the same clock
				if (mClock == null)
				{
					mClock = new MediaClock();
					// Only the context that created the clock is marked as its owner. The caller's
					// properties map is changed in place, so it must accept put.
					properties.put("Property.ClockOwner", Boolean.TRUE);
				}
				properties.put("Property.Clock", mClock);
				addContext(new StreamContext(this, minorId, properties));
			}
			else
			{
				if (CameraPermissionHelper.isFeatureFlagEnabled(context)) {
					addContext(new WebcamContext(this, minorId, properties));
				}
				else
				{
					throw new DriverException("MajorContext.addContext: Unrecognized context type, majorId=" + mMajorId + ", minorId=" + minorId);
				}
			}
		}
		else
		{
			throw new DriverException("MajorContext.addContext: Unrecognized context type, majorId=" + mMajorId + ", minorId=" + minorId);
		}
	}
	
	public void flush(Long minorId)
	{
		if (!mMinorContextList.containsKey(minorId))
		{
			Logger2.error(LOG_CAT, "flush: MinorContext does not exist, majorContextId=" + mMajorId + ", minorCotextId=" + minorId);
			return;
		}

		// The casts assume the minor id names a stream context whose player is a StreamPlayer; any
		// other context here throws ClassCastException.
		StreamContext c = (StreamContext)mMinorContextList.get(minorId);
		StreamPlayer p = (StreamPlayer) c.getPlayer();
		p.flush();
	}
	
	public MinorContext getMinorContext(long minorId)
	{
		// Boxing the key to Long matches the Long keys stored by addContext; an absent id gives
		// null.
		return mMinorContextList.get(new Long(minorId));
	}
	
	public void queueControlCommand(Long minorId, long command)
	{
		if (!mMinorContextList.containsKey(minorId))
		{
			Logger2.error(LOG_CAT, "queueControlCommand: context does not exist, majorContextId=" + mMajorId + ", minorCotextId=" + minorId);
			return;
		}

		MinorContext context = mMinorContextList.get(minorId);
		Player player = context.getPlayer();
		
		// The command is narrowed to int, then 0, 1 and 2 map to play, pause and stop; for
		// example, a command of 1 calls player.pause(). Any other value is only logged.
		switch ((int)command)
		{
		case 0:
			Logger2.info(LOG_CAT, "dispatchControlCommands: majorId=" + mMajorId + ", minorId=" + minorId + ", cmd=PLAY(" + command + ")");
			player.play();
			break;
		case 1:
			Logger2.info(LOG_CAT, "dispatchControlCommands: majorId=" + mMajorId + ", minorId=" + minorId + ", cmd=PAUSE(" + command + ")");
			player.pause();
			break;
		case 2:
			Logger2.info(LOG_CAT, "dispatchControlCommands: majorId=" + mMajorId + ", minorId=" + minorId + ", cmd=STOP(" + command + ")");
			player.stop();
			break;
		default:
			Logger2.error(LOG_CAT,  "dispatchControlCommands: Unknown command control, majorId=" + mMajorId + ", minorId=" + minorId + ", cmd=" + command);
			break;
		}
	}
	
	public void release()
	{
		Logger2.info(LOG_CAT, "release: called, majorId=" + mMajorId);

		if (mMinorContextList != null)
		{
			Iterator<Map.Entry<Long, MinorContext>> entries = mMinorContextList.entrySet().iterator();
			while (entries.hasNext())
			{
				Map.Entry<Long, MinorContext> entry = entries.next();
				// Each entry is removed through the iterator before its context is released, so
				// the map is not modified outside the iterator during the walk.
				entries.remove();
				entry.getValue().release();
			}
		}
	}
	
	public void removeContext(Long minorId)
	{
		Logger2.info(LOG_CAT, "removeContext: called, majorId=" + mMajorId + ", minorId=" + minorId);

		// Minor id 0 acts as a wildcard that releases every minor context.
		if (minorId.intValue() == 0)
		{
			Logger2.info(LOG_CAT, "removeContext:  removing all minor contexts");

			Iterator<Map.Entry<Long, MinorContext>> entries = mMinorContextList.entrySet().iterator();
			while (entries.hasNext())
			{
				Map.Entry<Long, MinorContext> entry = entries.next();
				entries.remove();
				entry.getValue().release();
			}
		}
		else
		if (mMinorContextList.containsKey(minorId))
		{
			MinorContext context = mMinorContextList.get(minorId);
			mMinorContextList.remove(minorId);
			context.release();
		}
		else
			Logger2.error(LOG_CAT, "removeContext:  MinorContext not found, majorId=" + mMajorId + ", minorId=" + minorId);
		
		// This also fires when a lookup fails on a map that was already empty, so the driver drops
		// this major context in that case too.
		if (mMinorContextList.isEmpty())
		{
			MultiMediaVirtualDriver.removeMajorContext(mMajorId);
		}
	}
	public void seekTo(Long minorId, long seekPosition, long seekFlags)
	{
		if (mMinorContextList.containsKey(minorId)) 
		{
			MinorContext m = mMinorContextList.get(minorId);
			m.getPlayer().seekTo(seekPosition, seekFlags);
		}
		else
			Logger2.error(LOG_CAT, "seekTo: MinorContext does not exist, majorContextId=" + mMajorId + ", minorCotextId=" + minorId);
	}
	
	public void setBalance(Long minorId, int balance)
	{
		if (mMinorContextList.containsKey(minorId)) 
		{
			MinorContext m = mMinorContextList.get(minorId);
			m.getPlayer().setAudioBalance(balance);
		}
		else
			Logger2.error(LOG_CAT, "setBalance: MinorContext does not exist, majorContextId=" + mMajorId + ", minorCotextId=" + minorId);
	}
	
	public void setClippingRegion(Long minorId, List<ProtocolTypes.RECT> regions)
	{
		if (mMinorContextList.containsKey(minorId)) 
		{
			MinorContext m = mMinorContextList.get(minorId);
			m.getPlayer().setClippingRegion(regions);
		}
		else
			Logger2.error(LOG_CAT, "setVideoWindowPos: MinorContext does not exist, majorContextId=" + mMajorId + ", minorCotextId=" + minorId);
	}
	
	public void setVideoWindowPos(Long minorId, long left, long top, long width, long height)
	{
		if (mMinorContextList.containsKey(minorId)) 
		{
			MinorContext m = mMinorContextList.get(minorId);
			m.getPlayer().setVideoWindowPos(left, top, width, height);
		}
		else
			Logger2.error(LOG_CAT, "setVideoWindowPos: MinorContext does not exist, majorContextId=" + mMajorId + ", minorCotextId=" + minorId);
	}
	
	public void setVolume(Long minorId, int volume)
	{
		if (mMinorContextList.containsKey(minorId)) 
		{
			MinorContext m = mMinorContextList.get(minorId);
			m.getPlayer().setAudioVolume(volume);
		}
		else
			Logger2.error(LOG_CAT, "setVolume: MinorContext does not exist, majorContextId=" + mMajorId + ", minorCotextId=" + minorId);
	}
	
	public void transmitSample(Long minorId, ProtocolTypes.CTXMM_MEDIA_SAMPLE sample)
	{
		if (mMinorContextList.containsKey(minorId)) 
		{
			StreamContext c = (StreamContext)mMinorContextList.get(minorId);
			StreamPlayer p = (StreamPlayer) c.getPlayer();
			p.transmit(sample);
		}
		else
			Logger2.error(LOG_CAT, "transmitSample: MinorContext does not exist, majorContextId=" + mMajorId + ", minorCotextId=" + minorId);
	}
	
	public void transmitSampleRef(Long minorId, long sampleRef)
	{
		if (mMinorContextList.containsKey(minorId)) 
		{
			// Like transmitSample, this assumes a stream context whose player is a StreamPlayer.
			StreamContext c = (StreamContext)mMinorContextList.get(minorId);
			StreamPlayer p = (StreamPlayer) c.getPlayer();
			ProtocolTypes.CTXMM_MEDIA_SAMPLE sample = new ProtocolTypes.CTXMM_MEDIA_SAMPLE();
			sample.sequenceNumber = 0;
			sample.timestamp = 0x200;
			p.transmit(sample);
		}
		else
			Logger2.error(LOG_CAT, "transmitSampleRef: MinorContext does not exist, majorContextId=" + mMajorId + ", minorCotextId=" + minorId);
	}
	
	private void addContext(MinorContext context) throws DriverException
	{
		Long lMinorId = new Long(context.getMinorId());
		mMinorContextList.put(lMinorId, context);
		// The context is put in the map before initialize runs. If initialize throws
		// DriverException, the entry stays stored but is never subscribed as a listener.
		context.initialize();
		mEventSource.addActionListener(context);
	}
}
