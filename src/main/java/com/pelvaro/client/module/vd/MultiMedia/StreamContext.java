/*
 * Builds and drives the stream player for one minor multimedia context. initialize reads the media
 * type, format block, clock and optional clock-ownership flag from the property map, builds a
 * MediaFormat, configures a StreamPlayer and registers this context as its listener, then reports
 * creation to the driver. When the player posts an end-of-stream event, actionPerformed reports a
 * status for this context and stops the player. release only logs and then defers to the
 * superclass.
 */
package com.pelvaro.client.module.vd.MultiMedia;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaFormat;
import android.os.Build;

import java.util.List;
import java.util.Map;

import app.logging2.Logger2;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class StreamContext extends MinorContext implements ProtocolConstants {

    private final static String LOG_CAT = "MMA: StreamContext";

    public StreamContext(MajorContext majorContext, long minorId,
            Map<String, Object> properties) {
        super(majorContext, minorId, properties);
    }

    /**
     * Handle action events posted by the stream player.
     *
     * @param event action event containing player event
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        if ("Player.EndOfStream" == event.getActionCommand()) {
            MultiMediaVirtualDriver.getInstance().sendContextStatus(
                    majorContext.getMajorId(), minorId,
                    262146L);

            // Copies the inherited field to a local so the null check and the stop call act on the
            // same reference.
            Player currentPlayer = player;
            if (currentPlayer != null) {
                currentPlayer.stop();
            }
        } else {
            event.getActionCommand();
        }
    }

    /**
     * Initialize stream context
     *
     * @throws DriverException
     */
    @Override
    public void initialize() throws DriverException {
        Logger2.info(LOG_CAT, "initialize: called, majorId=" + majorContext.getMajorId() +
                ", minorId=" + minorId);

        MultiMediaVirtualDriver multiMediaVirtualDriver = MultiMediaVirtualDriver.getInstance();
        Context activityContext = multiMediaVirtualDriver.getActivityContext();

        // Each required property that is missing ends initialization with a DriverException before
        // any response is sent.
        @SuppressWarnings("unchecked")
        List<ProtocolTypes.CTXMM_MEDIA_PROPERTY_TYPE> mediaTypeList = (List<ProtocolTypes.CTXMM_MEDIA_PROPERTY_TYPE>) properties
                .get("Property.Type");
        if (mediaTypeList == null) {
            throw new DriverException("StreamContext.initialize: mediaTypeList is null");
        }

        @SuppressWarnings("unchecked")
        List<Object> mediaFormatBlockList = (List<Object>) properties
                .get("Property.FormatBlock");
        if (mediaFormatBlockList == null) {
            throw new DriverException(
                    "StreamContext.initialize: mediaFormatBlockList is null");
        }

        // Only the first media type is used; an empty list throws IndexOutOfBoundsException rather
        // than DriverException.
        ProtocolTypes.CTXMM_MEDIA_PROPERTY_TYPE mediaType = mediaTypeList.get(0);

        String mimeType = MimeTypeMap.getMimeTypeFromMediaType(mediaType.MinorMediaType);
        if (mimeType == null) {
            throw new DriverException(
                    "StreamContext.initialize: mimeType is null, mediaType not supported");
        }

        Logger2.info(LOG_CAT, "initialize: mimeType=" + mimeType);

        // only the first format block is used
        Object formatBlock = mediaFormatBlockList.get(0);
        MediaFormat mediaFormat = MediaFormatMap.getMediaFormat(
                mediaType.MinorMediaType, mediaType.MediaFormatType, formatBlock);

        if (mediaFormat == null) {
            throw new DriverException(
                    "StreamContext.initialize: mediaFormat is null");
        }

        // Writes the MIME type from MimeTypeMap into the format, overriding whatever MIME value
        // MediaFormatMap set.
        mediaFormat.setString(MediaFormat.KEY_MIME, mimeType);

        Logger2.info(LOG_CAT, "initialize: mediaFormat="
                + mediaFormat.toString());

        // create and initialize stream player
        StreamPlayer streamPlayer = new StreamPlayer(majorContext.getMajorId(), minorId);
        // Assigned to the inherited field before initialization, so actionPerformed can already
        // reach this player once this context is registered as its listener.
        player = streamPlayer;
        streamPlayer.setMimeType(mimeType);
        streamPlayer.setFormat(mediaFormat);
        streamPlayer.setMode(Player.PlayerMode.NORMAL);
        streamPlayer.addActionListener(this);
        streamPlayer.initialize(activityContext);

        // The clock is checked only after the player is initialized, so a missing clock fails
        // after the player already exists.
        MediaClock mediaClock = (MediaClock) properties.get("Property.Clock");
        if (mediaClock == null) {
            throw new DriverException(
                    "StreamContext.initialize: mediaClock is null");
        }

        // Clock ownership defaults to false when the key is absent; a key present with a null
        // value would throw NullPointerException on unboxing.
        boolean clockOwner = false;
        if (properties.containsKey("Property.ClockOwner")) {
            clockOwner = (Boolean) properties.get("Property.ClockOwner");
        }

        streamPlayer.setClock(mediaClock, clockOwner);

        // report successful creation
        multiMediaVirtualDriver.sendCreateContextResponse(
                majorContext.getMajorId(), minorId,
                0L, 0);
    }

    /**
     * Release stream context
     */
    @Override
    public void release() {
        Logger2.info(LOG_CAT, "release: called, majorId=" + majorContext.getMajorId() +
                ", minorId=" + minorId);
        // All teardown is left to the superclass; this override adds only logging.
        super.release();
    }
}
