/*
 * Runs one casting session from the device to a hub host and keeps it in a single shared instance.
 * connect first asks the host for its SSL port, version and session token, then builds the app URL
 * and starts a connection task. The screen socket carries a length-prefixed create-context request
 * and then frames from sendInput, split into pieces of up to 50000 bytes, while commandReader
 * drains what the hub sends back. The keyboard and mouse sockets are read by their own runnables,
 * which forward events to the HubEventListener. The volatile casting flag ties everything
 * together: every reader loop polls it, and finishCasting clears it, closes the sockets, releases
 * the wake lock, unbinds the heartbeat service and notifies the start callback once.
 */
package com.pelvaro.client.hdxcast;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.pelvaro.client.hdxcast.heartbeat.HBService;
import com.pelvaro.client.hdxcast.ssl.HttpClientFactory;
import com.pelvaro.client.hdxcast.ssl.SSLSocketFactoryCreator;

import callback.BooleanCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.net.SocketFactory;

public class HubScreen implements HubConnection {

    /**
     * The one shared instance, filled by getOrCreate and read by getInstance and isActive, so all
     * callers share the same sockets, listeners and flags.
     */
    private static HubScreen instance;
    /**
     * Three 16-byte identifiers that sendCreateContextRequest hands to writeContextHeaders;
     * writeHeaderBytes reorders their first eight bytes, so the wire order differs from the order
     * stored here.
     */
    private static final byte[] videoMediaType = new byte[]{115, 100, 105, 118, 0, 0, 0, 16, -128, 0, 0, -86, 0, 56, -101, 113};
    private static final byte[] h264MediaSubtype = new byte[]{52, 54, 50, 72, 0, 0, 0, 16, -128, 0, 0, -86, 0, 56, -101, 113};
    private static final byte[] videoInfoFormat = new byte[]{5, 88, -97, -128, -61, 86, 17, -50, -65, 1, 0, -86, 0, 85, 89, 90};
    /**
     * Receives key events from keyReader and pointer updates from mouseReader; keyReader skips
     * events while it is null, but mouseReader calls it directly, so connect must set it before
     * that reader runs.
     */
    private HubConnection.HubEventListener inputListener;
    /**
     * Notified through onConnectionChanged in finishCasting, which then clears it so a later
     * teardown does not notify again.
     */
    private HubConnection.HubSessionListener startCallback;
    /**
     * Set in connect; the wake lock, toasts and heartbeat binding all go through it, so those
     * methods need connect to have run first.
     */
    private Activity activity;
    private PowerManager.WakeLock wakeLock;
    String sessionId;
    String sessionKey;
    Handler handler;
    /**
     * Null until onDeviceInfo succeeds, so markSessionReady, getSessionToken and isSessionReady
     * need a successful device-info response first.
     */
    private CastSession session;  // sessionToken and sessionReady status
    /**
     * Surface size sent in the create-context request; sendInput rejects frames of any other size
     * and mouseReader scales coordinates against it, which is why it is volatile.
     */
    volatile int height = 768;
    volatile int width = 1366;
    /**
     * Equals 12. sendCreateContextRequest multiplies it into the buffer size (768 × 1366 × 12 =
     * 12589056 with the defaults) and passes it as the scale argument of writeDisplayHeader.
     */
    private int colorDepth = 3 * 4;
    /**
     * Run flag polled by all three reader loops and by sendEvent; clearing it makes each loop
     * return at its next check.
     */
    private volatile boolean casting = false;
    /**
     * Holds the app URL built in connect; reconnectMouse picks the SSL socket factory when it
     * contains "https", and the mouse recovery status check queries it.
     */
    final String[] urls = new String[1];
    private String hostAddress;
    String pin = "";
    /**
     * Stays 10 until a device-info version string parses; isNewProtocol treats 14 and above as the
     * new protocol.
     */
    int protocolVersion = 10;
    /**
     * Set when the heartbeat service connects and cleared in unbindHeartbeat, so only the first
     * unbind call acts.
     */
    private volatile boolean serviceBound = false;
    /**
     * The screen socket is written by sendCreateContextRequest and sendInput and read by
     * commandReader; the keyboard and mouse sockets each feed their own reader.
     */
    Socket screenSocket;
    private Socket mouseSocket;
    private Socket keyboardSocket;
    InputStream screenInput;
    OutputStream screenOutput;
    private InputStream mouseInput;
    private OutputStream mouseOutput;
    private InputStream keyboardInput;
    OutputStream keyboardOutput;

    /**
     * On connect it starts monitoring with whatever sessionKey holds at that moment, so sessionKey
     * must be set before startHeartbeatService. When monitoring stops, a normal logout tears down
     * locally through finishCasting(true); any other stop also asks the hub to stop the app
     * through setAudioEnabled(true).
     */
    private ServiceConnection heartbeatConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            HBService.HBBinder hbBinder = (HBService.HBBinder) service;
            hbBinder.startMonitoring(sessionKey);
            HubScreen.this.serviceBound = true;
            hbBinder.setCallback(new BooleanCallback() {
                @Override
                public void onMonitoringStopped(boolean normalLogout) {
                    if (normalLogout) {
                        HubScreen.this.finishCasting(true);
                    } else {
                        HubScreen.this.setAudioEnabled(true);
                    }
                    // Both teardown paths above already unbind; this call relies on the
                    // serviceBound guard to do nothing the second time.
                    unbindHeartbeat();
                }
            });
        }

        public void onServiceDisconnected(ComponentName className) {
        }
    };

    private HubScreen(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    /**
     * Returns null until getOrCreate has run once.
     */
    public static HubScreen getInstance() {
        return instance;
    }

    /**
     * Reusing the instance keeps every socket, listener and flag from the earlier session; only
     * the host address is replaced.
     */
    static HubScreen getOrCreate(String hostAddress) {
        if (instance != null) {
            instance.hostAddress = hostAddress;
        } else {
            instance = new HubScreen(hostAddress);
        }
        return instance;
    }

    /**
     * Ordinals are the command bytes on the mouse channel: waitForMouseResponse sends
     * CREATE_CURSOR_REQ as 1 and expects 2, then sends INIT_HUB_MOUSE_CAPTURE_REQ as 3 and expects
     * 4, so reordering or inserting constants changes the bytes sent.
     */
    private enum MouseType {
        TYPE_CMD_MOUSE_START,
        TYPE_CMD_CREATE_CURSOR_REQ,
        TYPE_CMD_CREATE_CURSOR_RES,
        TYPE_CMD_INIT_HUB_MOUSE_CAPTURE_REQ,
        TYPE_CMD_INIT_HUB_MOUSE_CAPTURE_RES,
        TYPE_CMD_MOUSE_MOVE,
        TYPE_CMD_HUB_MOUSE_EVENT,
    }

    /**
     * Ordinals go out as the first 32-bit field of start commands and mouse handshake packets
     * (graphics 0, keyboard 1, mouse 2), so the order must stay fixed.
     */
    enum PacketType {
        TYPE_GRAPHICS,
        TYPE_HUB_KEYBOARD,
        TYPE_MOUSE,
    }

    /**
     * Constant order fixes each ordinal, from ETNULL at 0 to SimpleWebcam at 10.
     */
    enum ExtenderType {
        ETNULL,
        ThinwireDisplay,
        AudioOutput,
        AudioInput,
        VideoOutput,
        VideoInput,
        HIDKeyboard,
        HIDMouse,
        HIDTouch,
        SensorLocation,
        SimpleWebcam,
    }

    /**
     * Does nothing when WAKE_LOCK is not granted. Any earlier lock is released first so repeated
     * calls never hold two; the new partial lock has no timeout and stays held until
     * releaseWakeLock runs during finishCasting.
     */
    final void acquireWakeLock() {
        boolean enabled = activity.checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED;
        Log.i("HubScreen", "wake lock permission is granted?" + enabled);
        if (!enabled) return;
        releaseWakeLock();
        wakeLock = ((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
        wakeLock.acquire();
    }

    /**
     * The isHeld check lets teardown run more than once without releasing a lock that is no longer
     * held.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            Log.i("HubScreen", "wake lock is released");
        }
    }

    /**
     * Connects to port 1494 on the host; failures clear casting and return false rather than
     * throwing, so callers must check the result.
     */
    final boolean connectScreenSocket(SocketFactory socketFactory) {
        try {
            screenSocket = socketFactory.createSocket(InetAddress.getByName(this.hostAddress), 1494);
            return true;
        } catch (UnknownHostException e) {
            this.setCasting(false);
            Log.e("HubScreen", "screenSocketConnect.UnknownHostException");
        } catch (IOException e) {
            this.setCasting(false);
            Log.e("HubScreen", "screenSocketConnect.IOException." + e);
        }

        return false;
    }

    /**
     * Builds the whole body in memory first so its size is known, then sends a two-byte length
     * followed by the body. The fields come from the current width, height and colorDepth, so they
     * must already hold the final surface size.
     */
    final void sendCreateContextRequest() throws IOException {
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            byteOut.write(2);
            byteOut.write(0);
            ByteUtils.writeInt32(byteOut, 0);
            ByteUtils.writeInt32(byteOut, 0);
            ByteUtils.writeInt32(byteOut, 30965760);
            ByteUtils.writeInt16(byteOut, 16);
            byteOut.write(4);
            byteOut.write(0);
            ByteUtils.writeInt32(byteOut, 12);
            ByteUtils.writeInt32(byteOut, 4);
            ByteUtils.writeInt32(byteOut, 1);
            ByteUtils.writeInt32(byteOut, 12);
            ByteUtils.writeInt32(byteOut, 2);
            ByteUtils.writeInt32(byteOut, 0);
            ByteUtils.writeInt32(byteOut, 24);
            ByteUtils.writeInt32(byteOut, 0);
            ByteUtils.writeInt32(byteOut, 3);
            // Buffer size for one surface; with the defaults this is 768 × 1366 × 12 = 12589056.
            ByteUtils.writeInt32(byteOut, height * width * colorDepth);
            ByteUtils.writeInt32(byteOut, 0);
            ByteUtils.writeInt32(byteOut, 0);
            ByteUtils.writeInt32(byteOut, 72);
            ByteUtils.writeInt32(byteOut, 1);
            writeContextHeaders(byteOut, videoMediaType, h264MediaSubtype, videoInfoFormat, 88, 0, 1, 0);
            writeDisplayHeader(byteOut, width, height, colorDepth);
            int bufferLength = byteOut.size();
            Log.i("HubScreen", "sendCreateContextRequest.buffer length=" + (bufferLength + 2));
            ByteArrayOutputStream length = new ByteArrayOutputStream();
            // The prefix counts its own two bytes, so a body of N bytes is announced as N + 2,
            // which is also the value logged above.
            ByteUtils.writeInt16(length, bufferLength + 2);
            // Guards the assumption that writeInt16 produced exactly two bytes; any other size
            // would shift every field the receiver parses.
            if (length.size() != 2) {
                throw new RuntimeException("length buffer size is not correct.");
            } else {
                screenOutput.write(length.toByteArray(), 0, length.size());
                screenOutput.write(byteOut.toByteArray(), 0, byteOut.size());
            }
        } catch (IOException e) {
            Log.i("HubScreen", "sendCreateContextRequest.sendCreateContextRequest.IOException");
            // Rethrows with the method name appended to the message; the original exception is not
            // attached as the cause.
            throw new IOException(e.getMessage() + ".sendCreateContextRequest");
        }
    }

    /**
     * ByteBuffer in little-endian order turns the type into four bytes lowest first, e.g. 7
     * becomes 07 00 00 00.
     */
    final void sendExtenderType(OutputStream output, int extenderType) throws IOException {
        try {
            ByteBuffer bb = ByteBuffer.allocate(4);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.putInt(extenderType);
            output.write(bb.array(), 0, 4);
            Log.i("HubScreen", "sendExtenderType.sendExtenderType.done.type=" + extenderType);
        } catch (IOException e) {
            throw new IOException(e.getMessage() + ".sendExtenderType=" + extenderType);
        }
    }

    /**
     * The version is parsed after its dots are removed, so "1.4" gives 14 and counts as new, while
     * "1.3" gives 13 and does not.
     */
    final boolean isNewProtocol() {
        return protocolVersion >= 14;
    }

    /**
     * Layout is a 32-bit packet type ordinal, a 32-bit count of bytes that follow (1), then one
     * zero byte. waitForMouseResponse uses the same layout with a count of 2.
     */
    final void sendStartCommand(OutputStream output, PacketType type) throws IOException {
        Log.i("HubScreen", "sendStartCommand. type" + type);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        ByteUtils.writeInt32(buffer, type.ordinal());
        ByteUtils.writeInt32(buffer, 1);
        buffer.write(0);
        output.write(buffer.toByteArray(), 0, buffer.size());
    }

    /**
     * Maps each listed error to its toast text; constants without a case show nothing.
     */
    final void reportError(HubUtil.errorEvent error) {
        switch (error) {
            case SSLCertUntrusted:
                showToast(ErrorMessages.sslCertUntrusted);
                break;
            case InvalidSSLPort:
                showToast(ErrorMessages.invalidSslPort);
                break;
            case InvalidResolution:
                showToast(ErrorMessages.invalidResolution);
                break;
            case deviceDetailFailed:
                showToast(ErrorMessages.deviceDetailFailed);
                break;
            case SSLInitContextFailure:
                showToast(ErrorMessages.sslInitContextFailure);
                break;
            case StartFailed:
                showToast(ErrorMessages.startFailed);
                break;
            case SslFactoryException:
                showToast(ErrorMessages.sslFactoryException);
                break;
            default:
                break;
        }
    }

    /**
     * Posts to the UI thread, so background tasks and reader threads can call it.
     */
    final void showToast(final int toastMessage) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(HubScreen.this.activity, toastMessage, Toast.LENGTH_LONG).show();
            }
        });

    }

    final void setCasting(boolean casting) {
        this.casting = casting;
    }

    /**
     * True only when an instance exists and its casting flag is set.
     */
    static boolean isActive() {
        HubScreen screen = getInstance();
        return screen != null && screen.isConnected();
    }

    /**
     * Patches a header from buildFrameHeader in place: bytes 0–1 get the total message length and
     * byte 3 the continuation flag (1 when chunks follow). Throws unless the buffer is exactly the
     * 56 bytes buildFrameHeader produces.
     */
    private void setMmvdHeader(byte[] buffer, int length, int number) {
        if (buffer.length != 56)
            throw new RuntimeException("MMVDTransmit message header wrong!");
        ByteUtils.putInt16(buffer, 0, length);
        buffer[3] = (byte) number;
    }

    /**
     * The serviceBound guard lets the heartbeat callback and finishCasting both call this. On
     * Android O and later the service was also started with startForegroundService, and a started
     * service keeps running after unbind, so it is stopped explicitly.
     */
    private void unbindHeartbeat() {
        if (!this.serviceBound) {
            return;
        }
        serviceBound = false;
        activity.unbindService(heartbeatConnection);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            activity.stopService(new Intent(activity, HBService.class));
        }
    }

    public void markSessionReady() {
        session.markReady();
    }

    @Override
    public void disconnect() {
        // do nothing
    }

    @Override
    public boolean isConnected() {
        return casting;
    }

    @Override
    public int getState() {
        return height;
    }

    public Activity getActivity() {
        return activity;
    }

    public String getSessionToken() {
        return session.getToken();
    }

    public boolean isSessionReady() {
        return session.isReady();
    }

    /**
     * Holds the token from one device-info response; it starts not ready until markSessionReady is
     * called.
     */
    private class CastSession {
        private String token;
        private boolean ready;

        private String getToken() {
            return token;
        }

        private boolean isReady() {
            return ready;
        }

        private void markReady() {
            ready = true;
        }

        private CastSession(String token) {
            this.token = token;
            this.ready = false;
        }
    }

    /**
     * Works in two asynchronous stages. DeviceInfoTask fetches the SSL port, version and token,
     * and only on success does its listener build the app URL and run the ConnectionTask.
     * Callback, listener and activity are stored before either task starts because later callbacks
     * use them.
     */
    @Override
    public void connect(HubConnection.HubSessionListener callback,
                        HubConnection.HubEventListener inputListener, Activity activity,
                        final int surfaceHeight) {
        this.startCallback = callback;
        this.inputListener = inputListener;
        this.activity = activity;
        ConnectionTask connect = new ConnectionTask(new StartAppTaskListener(HubScreen.this,
                surfaceHeight, callback));
        final ConnectionTask connectionTask = connect;
        DeviceInfoTask infoTask = new DeviceInfoTask(new DeviceInfoListener() {
            public void onDeviceInfo(boolean connected, String sslPort, String version, String sessionToken) {
                if (!connected) {
                    Log.e("HubScreen", "can't get ssl information from pi");
                    HubScreen.this.showToast(ErrorMessages.deviceDetailFailed);
                } else {
                    // "0" selects plain HTTP; any other value must parse to 1..65535, or the
                    // attempt ends with a toast and the connection task never runs.
                    if (!sslPort.equals("0")) {
                        try {
                            int port = Integer.parseInt(sslPort);
                            if (port < 1 || port > 65535) {
                                Log.e("HubScreen", "illegal ssl port:" + sslPort);
                                HubScreen.this.showToast(ErrorMessages.invalidSslPort);
                                return;
                            }

                            // A reported port of 1 is replaced by 55556, so HTTPS requests for
                            // such a server go to 55556.
                            if (port == 1) {
                                Log.i("HubScreen", "compatible with old server");
                                port = 55556;
                            }

                            HttpClientFactory.setHttpsPort(port);
                        } catch (NumberFormatException exception) {
                            Log.e("HubScreen", "illegal ssl port");
                            HubScreen.this.showToast(ErrorMessages.invalidSslPort);
                            return;
                        }
                    }

                    String url;
                    if (sslPort.equals("0")) {
                        url = "http://";
                    } else {
                        url = "https://";
                    }

                    // A fresh session, not yet ready, replaces any earlier one for each successful
                    // response.
                    HubScreen.this.session = new CastSession(sessionToken);
                    Log.i("HubScreen", "HubScreen.getSSLTask" + HubScreen.this.session.getToken() + " " + HubScreen.this.session.isReady());

                    try {
                        // Dots are stripped before parsing, e.g. "1.4" → 14 and "1.5" → 15; if
                        // parsing fails, the previous protocolVersion stays, which is 10 on a new
                        // instance.
                        int versionNum = Integer.parseInt(version.replace(".", ""));
                        HubScreen.this.protocolVersion = versionNum;
                    } catch (NumberFormatException exception) {
                    }

                    String appName;
                    // The app path depends on the version: above 14, exactly 14, or below 14.
                    if (HubScreen.this.protocolVersion > 14) {
                        appName = "/apps/com.pelvaro.CitrixCasting";
                    } else if (HubScreen.this.protocolVersion == 14) {
                        appName = "/apps/com.pelvaro.DisplayConnector2";
                    } else {
                        appName = "/apps/com.pelvaro.DisplayConnector";
                    }

                    HubScreen.this.urls[0] = url + HubScreen.this.hostAddress + appName;
                    // The task gets the URL, the literal "data" and the raw version string.
                    connectionTask.execute(new String[]{HubScreen.this.urls[0], "data", version});
                }
            }
        });
        infoTask.execute(new String[]{this.hostAddress});
    }

    /**
     * Writes only when the frame matches the negotiated width and height; a mismatch returns false
     * with nothing sent. Frames up to 50000 bytes go out as one message; larger ones as a first
     * message plus chunks.
     */
    @Override
    public boolean sendInput(int sequence, int format, int surfaceWidth, int surfaceHeight,
                             byte[] bytes, int length) {
        try {
            if (surfaceWidth != width || surfaceHeight != height) {
                return false;
            } else {
                // The header's internal length fields come from the frame length; setMmvdHeader
                // then overwrites its leading length and flag byte.
                byte[] header = buildFrameHeader(length, 0);
                if (length <= 50000) {
                    // The length field covers the 56-byte header plus the data, e.g. 1000 bytes →
                    // 1056; flag 0 means nothing follows.
                    setMmvdHeader(header, length + 56, 0);
                    screenOutput.write(header, 0, header.length);
                    screenOutput.write(bytes, 0, length);
                } else {
                    // Trace for 120000 bytes: first message length 50056 with flag 1 carries bytes
                    // 0–49999; a chunk of 50000 (length 50004, flag 1) and one of 20000 (length
                    // 20004, flag 0) follow.
                    setMmvdHeader(header, 50056, 1);
                    screenOutput.write(header, 0, header.length);
                    screenOutput.write(bytes, 0, 50000);
                    int total = length - 50000;

                    do {
                        int l = total > 50000 ? 50000 : total;
                        // Each chunk has a four-byte header: l + 4 as its length (header
                        // included), 5 in the third byte, and 1 while more data remains, 0 on the
                        // last chunk.
                        byte[] chunkHeader = buildChunkHeader(l + 4, 5, total > 50000 ? 1 : 0);
                        screenOutput.write(chunkHeader, 0, chunkHeader.length);
                        // length − total is the offset of the first byte not yet sent.
                        screenOutput.write(bytes, length - total, l);
                        total -= l;
                    } while (total > 0);
                }

                return true;
            }
        } catch (IOException exception) {
            // Any write failure ends the session: the hub is asked to stop the app and the start
            // callback gets true.
            this.setCasting(false);
            Log.i("HubScreen", "h264ToHub IOException.recall session to Android device.");
            this.setAudioEnabled(true);
        }

        return false;
    }

    @Override
    public void sendEvent(int x, int y, int deviceId) {
        // Sends one 8-byte packet laid out like those mouseReader parses: length byte 8, command
        // 13, x and y as 16-bit values, then the bytes 1 and 0. Nothing is sent without a mouse
        // stream or while not casting.
        if (this.mouseOutput != null && this.isConnected()) {
            byte[] buffer = new byte[4];
            ByteUtils.putInt16(buffer, 0, x);
            ByteUtils.putInt16(buffer, 2, y);
            try {
                this.mouseOutput.write(8);
                this.mouseOutput.write(13);
                this.mouseOutput.write(buffer, 0, 4);
                this.mouseOutput.write(1);
                this.mouseOutput.write(0);
            } catch (IOException exception) {
                // Write errors are only logged; the session stays up.
                Log.e("HubScreen", "syncMousePosition.IOException");
                exception.printStackTrace();
            }
        }
    }

    @Override
    public void setAudioEnabled(boolean callback) {
        Log.i("HubScreen", "stopCasting");
        this.setCasting(false);
        new StopAppTask(new StopAppListener() {
            public void onStopFailed() {
                Log.i("HubScreen", "stopCasting.failed");
            }

            public void onStopSucceeded() {
                Log.i("HubScreen", "stopCasting.success");
            }
        }).execute(new String[]{HubScreen.this.sessionId, HubScreen.this.pin});
        this.finishCasting(callback);
    }

    @Override
    public int getVersion() {
        return width;
    }

    /**
     * Synchronized so concurrent teardowns from reader threads and the heartbeat callback run one
     * at a time. Socket closing happens on its own thread, and the start callback fires at most
     * once because it is cleared here.
     */
    private synchronized void finishCasting(boolean callback) {
        this.setCasting(false);
        closeSockets();
        releaseWakeLock();
        unbindHeartbeat();
        if (this.startCallback != null) {
            this.startCallback.onConnectionChanged(callback);
            this.startCallback = null;
        }
    }

    /**
     * Each screen message starts with four bytes: the first two hold the total length and the
     * third the command id. For ids 135 and 129 the remaining length − 4 bytes are read and
     * dropped, e.g. length 20 → 16 payload bytes. A read error ends the session through
     * setAudioEnabled(true).
     */
    Runnable commandReader = new Runnable() {
        public void run() {
            while (true) {
                if (HubScreen.this.isConnected()) {
                    try {
                        byte[] buffer = new byte[4];
                        HubScreen.this.readFully(HubScreen.this.screenInput, buffer, 0, 4);
                        int cmdId = ByteUtils.readUInt8(buffer, 2);
                        switch (cmdId) {
                            case 135:
                                int commandLen = ByteUtils.readInt16(buffer, 0);
                                if (commandLen > 4) {
                                    byte[] payload = new byte[commandLen -= 4];
                                    HubScreen.this.readFully(HubScreen.this.screenInput, payload, 0, payload.length);
                                }
                                break;
                            case 129:
                                int commandx = ByteUtils.readInt16(buffer, 0);
                                if (commandx > 4) {
                                    byte[] payload = new byte[commandx -= 4];
                                    HubScreen.this.readFully(HubScreen.this.screenInput, payload, 0, payload.length);
                                }
                                break;
                            default:
                                Log.i("HubScreen", "unknown command");
                        }

                        continue;
                    } catch (IOException exception) {
                        HubScreen.this.setCasting(false);
                        Log.i("HubScreen", "readLoop IOException.recall session to Android device.");
                        HubScreen.this.setAudioEnabled(true);
                    }
                }

                // Reached once casting is cleared or after the error handling above.
                return;
            }
        }
    };
    /**
     * Reads fixed 8-byte packets with a 32-bit command at offset 0. For command 8, byte 5 is the
     * flags and bytes 6–7 the key code passed to onInputEvent; byte 4 is read but not used. A read
     * error only logs and stops this reader, leaving casting unchanged.
     */
    Runnable keyReader = new Runnable() {
        public void run() {
            while (true) {
                if (HubScreen.this.isConnected()) {
                    try {
                        byte[] buffer = new byte[8];
                        HubScreen.this.readFully(HubScreen.this.keyboardInput, buffer, 0, buffer.length);
                        int command = ByteUtils.readInt32(buffer, 0);
                        if (command == 8) {
                            ByteUtils.readUInt8(buffer, 4);
                            int hubFlags = ByteUtils.readUInt8(buffer, 5);
                            int keyCode = ByteUtils.readInt16(buffer, 6);
                            if (HubScreen.this.inputListener != null) {
                                HubScreen.this.inputListener.onInputEvent((short) keyCode, hubFlags, 0);
                            }
                        } else {
                            Log.i("HubScreen", "handleKeyEvent.unknown command");
                        }
                        continue;
                    } catch (IOException exception) {
                        Log.i("HubScreen", "handleKeyEvent.IOException");
                        exception.printStackTrace();
                    }
                }

                return;
            }
        }
    };

    Runnable mouseReader = new Runnable() {
        public void run() {
            try {
                // Below protocol 14, twenty zero bytes go out on the mouse socket before any
                // reading starts.
                if (!HubScreen.this.isNewProtocol()) {
                    byte[] cursor = new byte[20];
                    HubScreen.this.mouseOutput.write(cursor, 0, cursor.length);
                }

                while (true) {
                    if (!HubScreen.this.isConnected()) {
                        return;
                    }

                    // Each packet starts with a one-byte length that includes itself, so a value
                    // of 0 or 1 has no body; it is logged and the next byte is read as a new
                    // length.
                    byte[] length = new byte[1];
                    HubScreen.this.readFully(HubScreen.this.mouseInput, length, 0, 1);
                    int packetLength = ByteUtils.readUInt8(length, 0);
                    if (packetLength <= 1) {
                        Log.e("HubScreen", "mouse event. Packet length error");
                    } else {
                        byte[] buffer = new byte[packetLength - 1];
                        HubScreen.this.readFully(HubScreen.this.mouseInput, buffer, 0, buffer.length);
                        int dataIndex = 0;
                        int command = ByteUtils.readUInt8(buffer, dataIndex++);
                        if (command != 13) {
                            Log.e("HubScreen", "mouse event. Unknown command.");
                        } else {
                            int x = ByteUtils.readInt16(buffer, dataIndex);
                            dataIndex += 2;
                            int y = ByteUtils.readInt16(buffer, dataIndex);
                            dataIndex += 2;
                            int buttons = ByteUtils.readUInt8(buffer, dataIndex++);
                            int mouseControl = ByteUtils.readUInt8(buffer, dataIndex++);
                            // Coordinates are scaled to 0..65535 against the current surface size
                            // before being handed to the listener.
                            HubScreen.this.inputListener.onDisplayUpdate(HubScreen.this.scaleCoordinate(x, HubScreen.this.width), HubScreen.this.scaleCoordinate(y, HubScreen.this.height), buttons, mouseControl, 0);
                        }
                    }
                }
            } catch (IOException exception) {
                Log.i("HubScreen", "readMouseEvent.IOException");
                exception.printStackTrace();
            }

            // After a read failure only old-protocol sessions try to recover. After 500 ms, if
            // still casting and the screen socket is open, the app status at urls[0] decides: a
            // stopped app ends the session, a running one gets a mouse reconnect on a new thread,
            // and status errors are only logged.
            if (HubScreen.this.isConnected() && !HubScreen.this.isNewProtocol()) {
                HubScreen.sleep(500);
                if (HubScreen.this.isConnected() && !HubScreen.this.screenSocket.isClosed()) {
                    Log.i("HubScreen", "only mouse disconnected. Trying to reconnect mouse.");
                    AppStatusTask appStatus = new AppStatusTask(new AppStatusListener() {
                        public void onNotRunning() {
                            Log.i("HubScreen", "display connector is stopped");
                            if (!HubScreen.this.isConnected()) {
                                return;
                            }

                            HubScreen.this.setAudioEnabled(true);
                        }

                        public void onError() {
                            Log.i("HubScreen", "can't get display connector status");
                        }

                        public void onRunning() {
                            if (HubScreen.this.isConnected() && !HubScreen.this.screenSocket.isClosed()) {
                                Thread thread = new Thread(new Runnable() {
                                    public void run() {
                                        HubScreen.this.reconnectMouse();
                                    }
                                });
                                thread.start();
                            }
                        }
                    });
                    appStatus.execute(new String[]{HubScreen.this.urls[0]});
                }
            }
        }
    };

    /**
     * Closes the old mouse socket and streams, reconnects to port 8500 with an SSL factory when
     * the URL is https, then runs mouseReader on the current thread, so this call blocks until
     * that reader returns.
     */
    private void reconnectMouse() {
        Log.i("HubScreen", "reconnectMouse.in");

        try {
            if (this.mouseSocket != null) {
                this.mouseSocket.close();
            }

            if (this.mouseInput != null) {
                this.mouseInput.close();
            }

            if (this.mouseOutput != null) {
                this.mouseOutput.close();
            }

            InetAddress serverAddress = InetAddress.getByName(this.hostAddress);
            SocketFactory socketFactory = this.urls[0].contains("https") ? SSLSocketFactoryCreator.createSslSocketFactory() : SocketFactory.getDefault();
            this.mouseSocket = socketFactory.createSocket(serverAddress, 8500);
            this.mouseInput = this.mouseSocket.getInputStream();
            this.mouseOutput = this.mouseSocket.getOutputStream();
            this.mouseReader.run();
        } catch (IOException exception) {
            exception.printStackTrace();
            Log.w("HubScreen", "IOException when reconnect mouse");
        }

    }

    /**
     * Asks the hub to stop the app and closes the sockets whichever way that request ends; the
     * heartbeat is unbound right away. Unlike finishCasting it does not clear casting, release the
     * wake lock or notify the start callback.
     */
    final void stopSession() {
        StopAppTask stopAppTask = new StopAppTask(new StopAppListener() {
            public void onStopFailed() {
                HubScreen.this.closeSockets();
            }

            public void onStopSucceeded() {
                HubScreen.this.closeSockets();
            }
        });
        stopAppTask.execute(new String[]{this.sessionId, this.pin});
        this.unbindHeartbeat();
    }

    /**
     * In the new protocol both sockets connect to port 1494, the same port as the screen socket,
     * and each first sends a start command carrying its packet type. The old protocol puts the
     * mouse on 8500 and sends no start commands. Errors are logged and rethrown.
     */
    final void connectHidSockets(SocketFactory socketFactory) throws IOException {
        try {
            InetAddress serverAddress = InetAddress.getByName(this.hostAddress);
            this.keyboardSocket = socketFactory.createSocket();
            // Binding to null takes an ephemeral local address before the explicit connect.
            this.keyboardSocket.bind(null);
            this.keyboardSocket.connect(new InetSocketAddress(serverAddress, 1494));
            Log.i("HubScreen", "hidSocketsConnect.kbdSocket connected.");
            this.keyboardInput = this.keyboardSocket.getInputStream();
            this.keyboardOutput = this.keyboardSocket.getOutputStream();
            Log.i("HubScreen", "keyboard socket handshake success.");
            if (this.isNewProtocol()) {
                this.sendStartCommand(this.keyboardOutput, PacketType.TYPE_HUB_KEYBOARD);
            }

            int serverMouse = this.isNewProtocol() ? 1494 : 8500;
            Log.i("HubScreen", "new protocol?" + this.isNewProtocol() + ";mouse port=" + serverMouse);
            this.mouseSocket = socketFactory.createSocket(serverAddress, serverMouse);
            this.mouseInput = this.mouseSocket.getInputStream();
            this.mouseOutput = this.mouseSocket.getOutputStream();
            if (this.isNewProtocol()) {
                this.sendStartCommand(this.mouseOutput, PacketType.TYPE_MOUSE);
            }

            Log.i("HubScreen", "hub is connected.");
        } catch (UnknownHostException exception) {
            Log.e("HubScreen", "hidSocketsConnect.UnknownHostException");
            throw exception;
        } catch (IOException exception) {
            Log.e("HubScreen", "hidSocketsConnect.IOException." + exception);
            throw exception;
        }
    }

    /**
     * Runs two request/response rounds on the mouse socket. Each request is type 2, count 2, then
     * the command byte and 1. Each 10-byte response must repeat type 2 and count 2, carry the
     * matching response command (2, then 4) and a non-zero status byte; any mismatch throws
     * IOException.
     */
    final void waitForMouseResponse() throws IOException {
        Log.i("HubScreen", "waitForMouseResponse.in");
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        ByteUtils.writeInt32(byteOut, PacketType.TYPE_MOUSE.ordinal());
        ByteUtils.writeInt32(byteOut, 2);
        byteOut.write(MouseType.TYPE_CMD_CREATE_CURSOR_REQ.ordinal());
        byteOut.write(1);
        this.mouseOutput.write(byteOut.toByteArray(), 0, byteOut.size());
        Log.i("HubScreen", "waitForMouseResponse.create cursor request sent");
        byte[] buffer = new byte[10];
        readFully(this.mouseInput, buffer, 0, buffer.length);
        int type = ByteUtils.readInt32(buffer, 0);
        if (type != PacketType.TYPE_MOUSE.ordinal()) {
            Log.e("HubScreen", "waitForMouseResponse.create cursor response type wrong.type=" + type);
            throw new IOException("create cursor response type wrong");
        } else if (2 != ByteUtils.readInt32(buffer, 4)) {
            Log.e("HubScreen", "waitForMouseResponse.create cursor response length wrong.length=" + ByteUtils.readInt32(buffer, 4));
            throw new IOException("create cursor response length wrong");
        } else if (MouseType.TYPE_CMD_CREATE_CURSOR_RES.ordinal() != ByteUtils.readUInt8(buffer, 8)) {
            Log.e("HubScreen", "waitForMouseResponse.create cursor response command wrong.command=" + ByteUtils.readUInt8(buffer, 8));
            throw new IOException("create cursor response command wrong");
        } else if (ByteUtils.readUInt8(buffer, 9) == 0) {
            Log.e("HubScreen", "waitForMouseResponse.create cursor response false.");
            throw new IOException("create cursor response false");
        } else {
            Log.i("HubScreen", "waitForMouseResponse.get create cursor response.");
            byteOut = new ByteArrayOutputStream();
            ByteUtils.writeInt32(byteOut, PacketType.TYPE_MOUSE.ordinal());
            ByteUtils.writeInt32(byteOut, 2);
            byteOut.write(MouseType.TYPE_CMD_INIT_HUB_MOUSE_CAPTURE_REQ.ordinal());
            byteOut.write(1);
            this.mouseOutput.write(byteOut.toByteArray(), 0, byteOut.size());
            Log.i("HubScreen", "waitForMouseResponse.send init cursor request.");
            buffer = new byte[10];
            readFully(this.mouseInput, buffer, 0, buffer.length);
            if (PacketType.TYPE_MOUSE.ordinal() != ByteUtils.readInt32(buffer, 0)) {
                Log.e("HubScreen", "waitForMouseResponse.init capture response type wrong.type=" + ByteUtils.readInt32(buffer, 0));
                throw new IOException("create init capture type wrong");
            } else if (2 != ByteUtils.readInt32(buffer, 4)) {
                Log.e("HubScreen", "waitForMouseResponse.init capture response length wrong.length=" + ByteUtils.readInt32(buffer, 4));
                throw new IOException("create init capture length wrong");
            } else if (MouseType.TYPE_CMD_INIT_HUB_MOUSE_CAPTURE_RES.ordinal() != ByteUtils.readUInt8(buffer, 8)) {
                Log.e("HubScreen", "waitForMouseResponse.init capture response command wrong.command=" + ByteUtils.readUInt8(buffer, 8));
                throw new IOException("create init capture command wrong");
            } else if (ByteUtils.readUInt8(buffer, 9) == 0) {
                Log.e("HubScreen", "waitForMouseResponse.init capture response false");
                throw new IOException("create init capture response false");
            } else {
                Log.i("HubScreen", "waitForMouseResponse.got init cursor response.");
            }
        }
    }

    /**
     * Loops because one read may return fewer bytes than asked. It fills buffer from index 0 until
     * length bytes have arrived, and throws if the stream ends first.
     */
    private void readFully(InputStream input, byte[] buffer, int offset, int length) throws IOException {
        int leng = 0;

        while (leng != length) {
            int read = input.read(buffer, leng, length - leng);
            if (read == -1) {
                throw new IOException("end of stream");
            }

            leng += read;
            if (leng > length) {
                throw new IOException("read error: bytes more than expected.");
            }
        }

    }

    /**
     * An interruption is logged and the method returns early instead of rethrowing.
     */
    static void sleep(int milliseconds) {
        try {
            Thread.sleep((long) milliseconds);
        } catch (InterruptedException exception) {
            Log.i("HubScreen", "InterruptedException", exception);
        }

    }

    /**
     * Closes on a background thread so callers, including UI-thread callbacks, do not wait on it.
     * Each socket has its own try so one failure does not skip the rest; closing a socket also
     * closes its streams.
     */
    private void closeSockets() {
        Thread closeThread = new Thread(new Runnable() {
            public void run() {
                try {
                    if (HubScreen.this.screenSocket != null) {
                        HubScreen.this.screenSocket.close();
                    }
                } catch (IOException exception) {
                    Log.e("HubScreen", "IOException when closing screenSocket.");
                }

                try {
                    if (HubScreen.this.keyboardSocket != null) {
                        HubScreen.this.keyboardSocket.close();
                    }
                } catch (IOException exception) {
                    Log.e("HubScreen", "IOException when closing kbdSocket.");
                }

                try {
                    if (HubScreen.this.mouseSocket != null) {
                        HubScreen.this.mouseSocket.close();
                    }
                } catch (IOException exception) {
                    Log.e("HubScreen", "IOException when closing mouseSocket.");
                }

            }
        });
        closeThread.start();
    }

    /**
     * Writes two 32-bit values, a 16-bit header size and two single bytes; buildFrameHeader passes
     * 0, 0, 12, 1, 0.
     */
    private void writeCursorInfo(ByteArrayOutputStream buffer, int first, int second, int headerSize, int type, int flags) {
        ByteUtils.writeInt32(buffer, first);
        ByteUtils.writeInt32(buffer, second);
        ByteUtils.writeInt16(buffer, headerSize);
        buffer.write(type);
        buffer.write(flags);
    }

    /**
     * Writes x and y as 32-bit values, a zero 16-bit field, the scale as 16 bits, then six zero
     * 32-bit fields.
     */
    private void writeDisplayConfig(ByteArrayOutputStream buffer, int x, int y, int scale) {
        ByteUtils.writeInt32(buffer, 0);
        ByteUtils.writeInt32(buffer, x);
        ByteUtils.writeInt32(buffer, y);
        ByteUtils.writeInt16(buffer, 0);
        ByteUtils.writeInt16(buffer, (short) scale);
        ByteUtils.writeInt32(buffer, 0);
        ByteUtils.writeInt32(buffer, 0);
        ByteUtils.writeInt32(buffer, 0);
        ByteUtils.writeInt32(buffer, 0);
        ByteUtils.writeInt32(buffer, 0);
        ByteUtils.writeInt32(buffer, 0);
    }

    /**
     * Writes the three identifiers in writeHeaderBytes order, then four 32-bit values;
     * sendCreateContextRequest passes 88, 0, 1, 0.
     */
    private void writeContextHeaders(ByteArrayOutputStream buffer, byte[] mediaType, byte[] mediaSubtype, byte[] formatType, int rectHeight, int rectWidth, int rectBottom, int rectRight) throws IOException {
        writeHeaderBytes(buffer, mediaType);
        writeHeaderBytes(buffer, mediaSubtype);
        writeHeaderBytes(buffer, formatType);
        ByteUtils.writeInt32(buffer, rectHeight);
        ByteUtils.writeInt32(buffer, rectWidth);
        ByteUtils.writeInt32(buffer, rectBottom);
        ByteUtils.writeInt32(buffer, rectRight);
    }

    /**
     * Reverses bytes 0–3, swaps 4–5 and 6–7, and copies 8–15 unchanged; input bytes a b c d e f g
     * h therefore go out as d c b a f e h g.
     */
    private void writeHeaderBytes(ByteArrayOutputStream buffer, byte[] header) {
        buffer.write(header[3]);
        buffer.write(header[2]);
        buffer.write(header[1]);
        buffer.write(header[0]);
        buffer.write(header[5]);
        buffer.write(header[4]);
        buffer.write(header[7]);
        buffer.write(header[6]);
        buffer.write(header[8]);
        buffer.write(header[9]);
        buffer.write(header[10]);
        buffer.write(header[11]);
        buffer.write(header[12]);
        buffer.write(header[13]);
        buffer.write(header[14]);
        buffer.write(header[15]);
    }

    /**
     * Produces four bytes: a 16-bit field, then dataCount and flags bytes. setMmvdHeader depends
     * on this layout when it rewrites bytes 0–1 and byte 3.
     */
    private void writeMessageHeader(ByteArrayOutputStream buffer, int messageId, int dataCount, int flags) {
        ByteUtils.writeInt16(buffer, messageId);
        buffer.write(dataCount);
        buffer.write(flags);
    }

    private void writeIntPair(ByteArrayOutputStream buffer, int first, int second) {
        ByteUtils.writeInt32(buffer, first);
        ByteUtils.writeInt32(buffer, second);
    }

    private void writeExtendedHeader(ByteArrayOutputStream buffer, int originX, int originY, long timestamp1, long timestamp2, int flags, int payloadLength) {
        ByteUtils.writeInt32(buffer, originX);
        ByteUtils.writeInt32(buffer, originY);
        ByteUtils.writeInt64(buffer, timestamp1);
        ByteUtils.writeInt64(buffer, timestamp2);
        ByteUtils.writeInt32(buffer, flags);
        ByteUtils.writeInt32(buffer, payloadLength);
    }

    /**
     * Writes the x and y values twice, each pair preceded by two zero 32-bit fields, then two zero
     * 32-bit fields and a zero 64-bit field, followed by writeDisplayConfig.
     */
    private void writeDisplayHeader(ByteArrayOutputStream buffer, int x, int y, int scale) {
        ByteUtils.writeInt32(buffer, 0);
        ByteUtils.writeInt32(buffer, 0);
        ByteUtils.writeInt32(buffer, x);
        ByteUtils.writeInt32(buffer, y);
        ByteUtils.writeInt32(buffer, 0);
        ByteUtils.writeInt32(buffer, 0);
        ByteUtils.writeInt32(buffer, x);
        ByteUtils.writeInt32(buffer, y);
        ByteUtils.writeInt32(buffer, 0);
        ByteUtils.writeInt32(buffer, 0);
        ByteUtils.writeInt64(buffer, 0L);
        this.writeDisplayConfig(buffer, x, y, scale);
    }

    /**
     * Maps 0..max−1 onto 0..65535 with integer division and clamps both ends; e.g. x = 683 on a
     * width of 1366 gives 683 × 65535 / 1365 = 32791. A non-positive max gives 0.
     */
    private int scaleCoordinate(int value, int max) {
        if (max <= 0) {
            return 0;
        } else if (value <= 0) {
            return 0;
        } else if (value >= max - 1) {
            return '\uffff';
        } else {
            return value * '\uffff' / (max - 1);
        }
    }

    /**
     * The parameter named flags receives the frame length from sendInput: the pair's first value
     * becomes 40 + length and the last field of the extended header becomes length, e.g. 1000 →
     * 1040 and 1000.
     */
    private byte[] buildFrameHeader(int flags, int messageId) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        writeMessageHeader(buffer, messageId, 5, 0);
        writeCursorInfo(buffer, 0, 0, 12, 1, 0);
        final int cursorLen = 32;
        writeIntPair(buffer, cursorLen + 8 + flags, 0);
        writeExtendedHeader(buffer, 0, 0, 0L, 0L, 0, flags + 0);
        return buffer.toByteArray();
    }

    /**
     * Produces only the four-byte message header; sendInput passes the chunk length in the first
     * parameter.
     */
    private byte[] buildChunkHeader(int messageId, int dataCount, int flags) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        writeMessageHeader(buffer, messageId, dataCount, flags);
        return buffer.toByteArray();
    }

    /**
     * On Android O and later the service is started in the foreground first and bound only if the
     * start returned a component; a SecurityException is logged and no bind happens. Older
     * versions bind with BIND_AUTO_CREATE only, so unbindHeartbeat stops the service only on O and
     * later.
     */
    final void startHeartbeatService() {
        Intent heartbeatIntent = new Intent(this.activity, HBService.class);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                ComponentName compn = this.activity.startForegroundService(heartbeatIntent);
                if (compn == null) {
                    Log.e("HubScreen", "StartAndBindHBService can not start heartbeat service.");
                    return;
                } else {
                    Log.e("HubScreen", "StartAndBindHBService. Heartbeat service created.");
                    this.activity.bindService(heartbeatIntent, this.heartbeatConnection, Context.BIND_AUTO_CREATE);
                }
            } catch (SecurityException e) {
                Log.e("HubScreen", "StartAndBindHBService SecurityException in starting heartbeat.");
            }
        } else {

            this.activity.bindService(heartbeatIntent, this.heartbeatConnection, Context.BIND_AUTO_CREATE);
        }
    }
}
