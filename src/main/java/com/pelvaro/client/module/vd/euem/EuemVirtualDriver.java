package com.pelvaro.client.module.vd.euem;

import android.content.Context;

import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverParameters;
import com.pelvaro.hdx.client.icaprofile.PropertySource;
import com.pelvaro.hdx.client.session.IcaSessionStack;

import java.util.concurrent.atomic.AtomicBoolean;

import app.logging2.Logger2;

/**
 * The end-user experience monitoring channel. It reports the session's startup timings, the
 * reconnect count and round trips: the client sends a round-trip start through the winstation
 * driver (which passes it on when there was activity), the host echoes it, and the client answers
 * with the round trip and the graphics channel's frame metrics.
 */
public final class EuemVirtualDriver extends VirtualDriver {

	public static class EuemException extends Exception {
		public EuemException(String message) {
			super(message);
		}
	}

	private static final String TAG = "EuemVirtualDriver";
	private static final int CMD_ROUND_TRIP_START = 5;
	private static final VirtualDriverParameters PARAMETERS = new VirtualDriverParameters(
			"End User Experience Monitoring Virtual Channel", 1, 1, "CTXEUEM\0", 2048, 1, 0);

	private final AtomicBoolean roundTripAckreceived = new AtomicBoolean(true);
	private final AtomicBoolean roundTripAcksuccess = new AtomicBoolean(false);
	private IcaSessionStack stack;
	private Context context;
	private String sessionKey;
	private int nextRoundTripSequence;
	private long roundTripStartTime;
	private long lastRoundTrip;

	public EuemVirtualDriver() {
		super(PARAMETERS);
	}

	@Override
	public void initialize(PropertySource properties) {
	}

	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public void setStack(IcaSessionStack stack) {
		super.setStack(stack);
		this.stack = stack;
	}

	public AtomicBoolean getRoundTripAckreceived() {
		return roundTripAckreceived;
	}

	public AtomicBoolean getRoundTripAcksuccess() {
		return roundTripAcksuccess;
	}

	/** Registered under the session id, which SessionConfig holds as its mode (as the CGP proxy reads it). */
	@Override
	protected void driverStart() {
		sessionKey = String.valueOf(getSessionInfo().getMode());
		CtxEuemMonitorClientRepository.addToClientRepository(sessionKey, this);
	}

	@Override
	protected void driverShutdown() {
		if (sessionKey != null) {
			CtxEuemMonitorClientRepository.removeFromClientRepository(sessionKey);
		}
	}

	/**
	 * Each host packet starts with the EUEM header. The host's echo of a round-trip start closes
	 * the round trip; the rest of every packet is read past.
	 */
	@Override
	protected void processCommand() throws Exception {
		int size = vStream.readUInt2();
		int command = vStream.readUInt1();
		vStream.readUInt1();
		int rest = size - EuemVdCommandHeader.SIZE;
		if (command == CMD_ROUND_TRIP_START && rest > 0) {
			vStream.readUInt1(); // the sequence
			rest--;
			lastRoundTrip = System.currentTimeMillis() - roundTripStartTime;
			roundTripAckreceived.set(true);
		}
		if (rest > 0) {
			vStream.skipBytes(rest);
		}
	}

	/** Starts a round trip unless one is still waiting for the host. */
	public void startRoundTrip(boolean inputEventDetected) {
		if (stack == null || !roundTripAckreceived.get()) {
			return;
		}
		byte[] packet = EuemPacketHelper.INSTANCE.createRoundTripStartPacket(nextRoundTripSequence++ & 0xFF);
		roundTripStartTime = System.currentTimeMillis();
		try {
			stack.getWinstationDriver().checkForvalidactivitySendRTStartPacket(packet, 0, inputEventDetected);
		} catch (Exception e) {
			Logger2.error(TAG, "round trip start not sent: " + e);
		}
	}

	/** Sends the frame metrics of the graphics channel with the last round trip, then starts the next one. */
	public void sendFrameMetric(TWFrameMetrics metrics) {
		FrameMetricsIcaResult result = new FrameMetricsIcaResult(lastRoundTrip, metrics.getSeqId());
		int[] deltas = { metrics.getEuemTriggerDelta(), metrics.getFirstDrawDelta(), metrics.getFrameCutDelta(),
				metrics.getFrameSendDelta(), metrics.getWdTriggerDelta() };
		for (int id = 0; id < deltas.length; id++) {
			if ((metrics.getMask() & (1 << id)) != 0) {
				result.getDurationarray().add(new FrameMetricsIcaResult.duration(id, deltas[id] & 0xFFFFFFFFL));
			}
		}
		write(EuemPacketHelper.INSTANCE.createRoundTripResult(result));
		startRoundTrip(false);
	}

	/** Reports the startup timings once the launch has ended. */
	public void prepareAndSendStartupInfoPacket() {
		write(EuemPacketHelper.INSTANCE.createClientStartupPacket());
	}

	public void sendAuto_Reconnect_Packet(int autoReconnectCount, int reconnectType) {
		write(EuemPacketHelper.INSTANCE.createReconnectCountPacket(autoReconnectCount, reconnectType));
	}

	private void write(byte[] packet) {
		if (vStream != null) {
			vStream.writeBytes(packet, 0, packet.length);
			vStream.flush();
		}
	}
}
