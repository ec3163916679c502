package com.pelvaro.client.module.vd.MultiMedia;

import android.content.Context;

import java.util.Map;

import app.logging2.Logger2;

class WebcamContext extends MinorContext implements ProtocolConstants
{
	private static final String TAG = "MMA: WebcamContext";

	Context androidContext;

	public WebcamContext(MajorContext majorContext, long minorContextId, Map<String, Object> params)
	{
		super(majorContext, minorContextId, params);
	}

	@Override
	public void actionPerformed(ActionEvent actionEvent) {
		// Compares with == by reference, so only an event carrying the identical literal string
		// matches.
		if (actionEvent.getActionCommand() == "Player.EndOfStream") {
			// End of stream
			// Notify the server
			MultiMediaVirtualDriver.getInstance().sendContextStatus(majorContext.getMajorId(), minorId, 262146L);

			if (player != null)
				player.stop();
		}
		else if (actionEvent.getActionCommand() == "Player.Error") {
			Logger2.f(TAG, "webcam context event error:", actionEvent.getActionCommand() + actionEvent.getParams());
		}
	}

	@Override
	public void initialize() throws DriverException
	{
		Logger2.info(TAG, "initialize: called, majorId=" + majorContext.getMajorId() + ", minorId=" + minorId);

		MultiMediaVirtualDriver mmVirtualDriver = MultiMediaVirtualDriver.getInstance();
		androidContext = mmVirtualDriver.getAndroidContext();

		// The player is created, initialized and handed to the driver before the server gets the
		// context response.
		player = new WebcamPlayer(majorContext.getMajorId(), minorId);

		player.initialize(androidContext);

		mmVirtualDriver.setWebcamPlayer((WebcamPlayer)player);
		mmVirtualDriver.sendWebcamContextResponse(majorContext.getMajorId(), minorId);
	}

	@Override
	public void release()
	{
		Logger2.info(TAG, "release: called, majorId=" + majorContext.getMajorId() + ", minorId=" + minorId);
		// player is set only by initialize, so release needs a prior successful initialize.
		player.release();

		super.release();
	}
}
