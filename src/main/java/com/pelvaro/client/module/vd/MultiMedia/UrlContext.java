/*
 * Creates a UrlPlayer for one minor context and reports the outcome to the host. initialize builds
 * the player from the Property.Filename property in NORMAL mode, registers this context as its
 * listener, initializes it, then sends duration, characteristics, stream kinds and video size.
 */
package com.pelvaro.client.module.vd.MultiMedia;

import android.content.Context;

import java.util.Map;

import app.logging2.Logger2;

class UrlContext extends MinorContext implements ProtocolConstants {
  private static final String LOG_CAT = "MMA: UrlContext";

  public UrlContext(MajorContext majorContext, long minorId, Map<String, Object> properties) {
    super(majorContext, minorId, properties);
  }

  @Override
  public void actionPerformed(ActionEvent action) {
    // On the player's end-of-stream event, status 262146 is sent for this context.
    if (action.getActionCommand() == "Player.EndOfStream") {
      MultiMediaVirtualDriver virtualDriver = MultiMediaVirtualDriver.getInstance();
      virtualDriver.sendContextStatus(majorContext.getMajorId(), minorId, 262146L);
    }
  }

  @Override
  public void initialize() throws DriverException {
    Logger2.info(LOG_CAT,
        "initialize: called, majorId=" + majorContext.getMajorId() + ", minorId=" + minorId);

    MultiMediaVirtualDriver virtualDriver = MultiMediaVirtualDriver.getInstance();
    Context androidContext = virtualDriver.getAndroidContext();
    UrlPlayer urlPlayer = new UrlPlayer(majorContext.getMajorId(), minorId);
    player = urlPlayer;
    urlPlayer.setDataSource((String) properties.get("Property.Filename"));
    urlPlayer.setMode(com.pelvaro.client.module.vd.MultiMedia.Player.PlayerMode.NORMAL);
    urlPlayer.addActionListener(this);

    urlPlayer.initialize(androidContext);
    long duration =  urlPlayer.getDuration();
    long characteristics = urlPlayer.getCharacteristics();
    boolean hasVideo = urlPlayer.isVideo();
    boolean hasAudio = urlPlayer.isAudio();
    // Both dimensions stay 0 when the player reports no video.
    int videoHeight =0;
    if(hasVideo){
      videoHeight = urlPlayer.getVideoHeight();
    }
    int videoWidth =0;
    if(hasVideo){
      videoWidth = urlPlayer.getVideoWidth();
    }

    virtualDriver.sendCreateContextResponseWithStreams(majorContext.getMajorId(), minorId,
      duration, characteristics, hasVideo, hasAudio, videoWidth, videoHeight);
  }

  @Override
  public void release() {
    super.release();
  }
}
