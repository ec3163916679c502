/*
 * Stand-in session host (stubs/): one session of SessionHost, the host's side of what the app's
 * engine expects of its peer, written from the client code (ICA30WinstationDriver, WDDispatcher,
 * TransportDriver, RFrameProtocolDriver, the thinwire and clipboard drivers):
 * - opening exchange: detect string (the client echoes it), init request (level 7 with a
 *   capability list holding the server version), the client's init responses (one per module,
 *   the last with count 0; virtual drivers name their channel in a channel mask), init connect,
 *   the client's init-connect response (0x04);
 * - then a desktop of its own: on the thinwire channel the init command (version 3, with an empty
 *   capability list, so the client keeps its full conventional profile) and solid fills of its
 *   rectangles (background, a logoff box, a marker where the last click was, a bar that grows with
 *   the keys typed); mouse and key packets change them and redraw (mouse positions come scaled to
 *   0..65535 over the desktop, as the client's input filter sends them);
 * - clipboard channel: init request, then text placed by either side is asked for and handed over;
 * - the user logged on: the server's name as client data (CTXSRVR); the control channel bound with
 *   no capabilities, so that the client can start a published program ('#name') in this session
 *   (session sharing): the host records it and answers its launch as done; the logon-progress
 *   (TUI) channel bound and sent a UI message whose progress is complete (logon done);
 * - a click in the logoff box sends terminate (logoff); the client's terminate ack (0x0A) or its
 *   closing the connection ends the session.
 * Protocol drivers as the client's init responses announce them, on from its last init response
 * (the client turns its drivers on there): RFrame's two-byte length frames; Encrypt's one-byte
 * packet header, left at 0 (plain: the host never starts the key exchange). The init connect turns
 * compression off and, where Encrypt runs, says the host supports it.
 */
package sessionhost;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HostSession implements Runnable {
    static final byte[] DETECT = {0x7f, 0x7f, 'I', 'C', 'A', 0};
    static final int LEVEL = 7;
    // Host to client commands
    static final int INIT_REQUEST = 0x00, INIT_CONNECT = 0x02, TERMINATE = 0x05, VIRTUAL_WRITE2 = 0x31;
    static final int TERMINATE_LOGOFF = 0x01;
    // Client to host commands
    static final int INIT_RESPONSE = 0x01, INIT_CONNECT_RESPONSE = 0x04, REDRAW = 0x06, STOP_REQUEST = 0x07,
            REDISPLAY = 0x09, TERMINATE_ACK = 0x0A, MOUSE = 0x0D, SET_LED = 0x37, KEYBOARD_UNICODE = 0x3C,
            MOUSE_EXTENDED = 0x3D, CHANNEL_MONITORING = 0x3F, COOKIE = 0x41, WDCREDENTIALS = 0x44,
            BUFFER_RESIZE = 0x4A, CACHE_COMMAND = 0x3A, VIRTUAL_WRITE0 = 0x2F, VIRTUAL_WRITE1 = 0x30, VIRTUAL_RESUME = 0x43;
    static final int MOUSE_BUTTONS_DOWN = 0x2a;
    static final int KEY_UP_FLAG = 1;
    // Thinwire (TW2) commands the driver decodes
    static final int TW2_CMD_INIT = 0x90, TW2_CMD_SOLID_FILL_NEW_COLOR_NO_CLIP = 0x9F;
    /** The lowest version whose init carries a capability block, which the driver reads from then on. */
    static final int TW2_VERSION = 3, GCS_RGB_24BIT = 5;
    // Clipboard commands and formats
    static final int CLIP_INIT_REQUEST = 1, CLIP_INIT_REPLY = 2, CLIP_PLACE = 3, CLIP_RENDER_REQUEST = 4,
            CLIP_RENDER_REPLY = 5, FORMAT_TEXT = 1, FORMAT_UNICODE_TEXT = 13, FLAG_MULTIPLE_FORMATS = 2,
            FLAG_FAILED = 4;
    static final int THINWIRE_DEFAULT = 9, CLIPBOARD_DEFAULT = 17;
    static final int SET_CLIENT_DATA = 0x3B;
    // Control channel messages
    static final int CTL_BIND_REQUEST = 0, CTL_BIND_COMMIT = 2, CTL_LAUNCH_REQUEST = 3, CTL_LAUNCH_RESPONSE = 4;
    static final String CONTROL_MODULE = "CTLVirtualDr";
    // Logon-progress (TUI) channel commands
    static final int TUI_BIND_REQUEST = 0, TUI_BIND_COMMIT = 1, TUI_UI_MESSAGE = 2;
    static final String TUI_MODULE = "TuiVirtualDr";
    // Module class of a protocol driver, and the protocol classes of RFrame and Encrypt
    static final int PROTOCOL_DRIVER = 4, PD_RFRAME = 9, PD_ENCRYPT = 11;
    /** The module names the client announces: its drivers' class names, cut to 12 characters. */
    static final String THINWIRE_MODULE = "ThinwireVirt", CLIPBOARD_MODULE = "ClipboardVir";

    private final Socket socket;
    private final SessionHost host;
    private final OutputStream out;
    private DataInputStream in;
    private Deframer deframer;
    /** Set once the client has turned its protocol drivers on: packets go in length frames. */
    private volatile boolean framing;
    /** Set once the client runs its Encrypt driver: each packet starts with its header byte. */
    private volatile boolean encryptHeaders;
    /** Protocol drivers the client's init responses announced (RFrame, Encrypt). */
    private boolean clientFrames, clientEncrypts;
    /** Module name (as the client's init response gives it) to its virtual channel. */
    public final Map<String, Integer> channels = new LinkedHashMap<>();
    private final ByteArrayOutputStream clipIn = new ByteArrayOutputStream();
    private final ByteArrayOutputStream controlIn = new ByteArrayOutputStream();
    /** Programs the client started in this session through its control channel, as named ('#"name"'). */
    public final List<String> launched = new java.util.concurrent.CopyOnWriteArrayList<>();
    // Desktop state
    private int markerX = -1, markerY = -1, clicks, lastX, lastY;
    private final StringBuilder typed = new StringBuilder();
    private String hostClipboard;
    /** Text the client put on the clipboard, once it was handed over. */
    public volatile String clientClipboard;
    /** The rectangles of the last redraw: x, y, width, height, rgb. */
    public volatile List<int[]> lastDrawn = new ArrayList<>();
    public volatile boolean connected;
    /** Null while the session runs, then "logoff", "disconnect" or the error that ended it. */
    public volatile String ended;

    HostSession(Socket socket, SessionHost host) throws IOException {
        this.socket = socket;
        this.host = host;
        this.out = socket.getOutputStream();
        this.hostClipboard = host.clipboard;
    }

    @Override
    public void run() {
        try {
            InputStream raw = socket.getInputStream();
            out.write(DETECT);
            out.flush();
            byte[] echo = new byte[DETECT.length];
            new DataInputStream(raw).readFully(echo);
            if (!java.util.Arrays.equals(echo, DETECT)) {
                throw new ProtocolException("Client did not answer the detect string");
            }
            deframer = new Deframer(raw);
            in = new DataInputStream(deframer);
            sendInitRequest();
            while (ended == null) {
                readCommand();
            }
        } catch (EOFException e) {
            end("disconnect");
        } catch (IOException e) {
            end(connected && !(e instanceof ProtocolException) ? "disconnect" : String.valueOf(e));
        }
        close();
    }

    private void end(String why) {
        if (ended == null) {
            ended = why;
            SessionHost.log("session ended: " + why);
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    // ---- opening exchange

    private void sendInitRequest() throws IOException {
        Packet p = new Packet(INIT_REQUEST);
        p.u1(LEVEL);
        // capability list: version, count, offset of the first record; one server version record
        p.u1(1).u1(1).u2(4);
        p.u2(10).u2(13).u2(1).u2(2).u2(2);
        send(p.withLength());
    }

    private void handleInitResponse(byte[] m) throws IOException {
        int moduleClass = m[3] & 0xff;
        String name = new String(m, 6, 12, StandardCharsets.ISO_8859_1).replace("\0", "").trim();
        if (moduleClass == 3 && m.length >= 40) {
            int mask = (m[36] & 0xff) | (m[37] & 0xff) << 8 | (m[38] & 0xff) << 16 | (m[39] & 0xff) << 24;
            if (mask != 0) {
                channels.put(name, Integer.numberOfTrailingZeros(mask));
            }
        }
        if (moduleClass == PROTOCOL_DRIVER && m.length > 36) {
            clientFrames |= (m[36] & 0xff) == PD_RFRAME;
            clientEncrypts |= (m[36] & 0xff) == PD_ENCRYPT;
        }
        if (m[2] == 0) { // the last module: the client turns its protocol drivers on
            if (clientEncrypts && !clientFrames) {
                throw new ProtocolException("Encrypt without RFrame: no packet boundaries");
            }
            framing = clientFrames;
            encryptHeaders = clientEncrypts;
            deframer.framed = framing;
            deframer.headered = encryptHeaders;
            if (encryptHeaders) {
                // compression first (result 1: more follows), then encryption's, which ends it
                byte[] c = new byte[38];
                c[0] = INIT_CONNECT;
                c[2] = 1;
                c[3] = 2;
                c[34] = 36;
                send(new Packet(INIT_CONNECT).raw(c).withLength());
                byte[] e = new byte[12];
                e[0] = INIT_CONNECT;
                e[3] = 4;
                e[8] = PD_ENCRYPT;
                send(new Packet(INIT_CONNECT).raw(e).withLength());
                return;
            }
            // command, subcode, result 0 (success), protocol type 2: the compression fields
            // (reducer and expander sizes, expander level at 26-31) are all 0, so neither side
            // compresses; no capability list (length 0 at 32, offset 36); no code page
            byte[] c = new byte[38];
            c[0] = INIT_CONNECT;
            c[3] = 2;
            c[34] = 36;
            Packet p = new Packet(INIT_CONNECT);
            p.write(c, 0, c.length);
            send(p.withLength());
        }
    }

    private void startDesktop() throws IOException {
        connected = true;
        SessionHost.log("connected; channels " + channels);
        Packet init = new Packet(TW2_CMD_INIT);
        init.u1(TW2_VERSION);
        int lengthAt = init.size();
        init.u4(0).u1(GCS_RGB_24BIT).uintXY(host.width, host.height);
        int cacheAt = init.size();
        init.varUInt(20).varUInt(10).varUInt(8192).varUInt(0).varUInt(0); // cache: memory bits, index bits, max object, min disk object; no recovery steps
        // bpsSupported, then the size of what precedes the capabilities (the cache fields, the
        // size pair and 10 bytes of fixed fields, as the driver counts them): nothing to skip
        int cbCaps = init.size() - cacheAt + 4 + 10;
        init.u2(1 << GCS_RGB_24BIT).u2(cbCaps);
        init.u1(0).u1(0).u2(4); // capability list: pad, count 0, total length (its 4-byte header)
        byte[] tw = init.bytes();
        int len = tw.length;
        tw[lengthAt] = (byte) len;
        tw[lengthAt + 1] = (byte) (len >> 8);
        virtualWrite(thinwire(), tw);
        lastX = 0;
        lastY = 0;
        redraw();
        Packet clip = new Packet(-1).u2(CLIP_INIT_REQUEST).u4(0);
        virtualWrite(clipboard(), clip.bytes());
        send(new Packet(SET_CLIENT_DATA).raw("CTXSRVR\0sessionhost".getBytes(StandardCharsets.US_ASCII)).withLength());
        byte[] noCapabilities = new Packet(-1).u2(4).u1(0).u1(0).bytes(); // offset of the first, count 0
        if (channels.containsKey(CONTROL_MODULE)) {
            virtualWrite(channels.get(CONTROL_MODULE), controlMessage(CTL_BIND_REQUEST, noCapabilities));
            virtualWrite(channels.get(CONTROL_MODULE), controlMessage(CTL_BIND_COMMIT, noCapabilities));
        }
        if (channels.containsKey(TUI_MODULE)) {
            // logon done: the TUI channel bound, then a UI message with an empty status text (done)
            // and its progress bar complete (min 0, max 100, step 1, at 100); no application name
            int tui = channels.get(TUI_MODULE);
            virtualWrite(tui, controlMessage(TUI_BIND_REQUEST, noCapabilities));
            virtualWrite(tui, controlMessage(TUI_BIND_COMMIT, noCapabilities));
            virtualWrite(tui, controlMessage(TUI_UI_MESSAGE, new Packet(-1)
                    .u2(20).u1(TUI_UI_MESSAGE).u1(0).u4(1).u4(0).u4(0).u2(0).u1(0).u1(0) // message block: id 1, no options, no first element
                    .u2(12).u1(1).u4(0).u1(0).u4(0) // status text element, no text
                    .u2(12).u1(2).u4(0).u1(0).u1(0).u1(100).u1(1).u1(100).bytes())); // progress bar element
        }
    }

    /** A control channel message: its body's length, the opcode, a reserved byte, the body. */
    private static byte[] controlMessage(int opcode, byte[] body) {
        return new Packet(-1).u2(body.length).u1(opcode).u1(0).raw(body).bytes();
    }

    /** The client's control messages: a launch request starts its program here and is answered as done. */
    private void controlData(byte[] data) throws IOException {
        controlIn.write(data, 0, data.length);
        byte[] b = controlIn.toByteArray();
        int at = 0;
        while (b.length - at >= 4 && b.length - at >= 4 + le2(b, at)) {
            int length = le2(b, at);
            if (b[at + 2] == CTL_LAUNCH_REQUEST) {
                int file = at + 4 + le2(b, at + 4);
                int end = file;
                while (end + 1 < b.length && (b[end] != 0 || b[end + 1] != 0)) end += 2;
                String program = new String(b, file, end - file, StandardCharsets.UTF_16LE);
                launched.add(program);
                SessionHost.log("launched " + program);
                virtualWrite(channels.get(CONTROL_MODULE), controlMessage(CTL_LAUNCH_RESPONSE, new Packet(-1).u4(0).bytes()));
            }
            at += 4 + length;
        }
        controlIn.reset();
        controlIn.write(b, at, b.length - at);
    }

    private int thinwire() {
        return channels.getOrDefault(THINWIRE_MODULE, THINWIRE_DEFAULT);
    }

    private int clipboard() {
        return channels.getOrDefault(CLIPBOARD_MODULE, CLIPBOARD_DEFAULT);
    }

    // ---- reading the client's commands

    private void readCommand() throws IOException {
        int command = in.readUnsignedByte();
        switch (command) {
            case INIT_RESPONSE: handleInitResponse(payload(in.readUnsignedByte() | in.readUnsignedByte() << 8)); break;
            case INIT_CONNECT_RESPONSE: payload(u2()); startDesktop(); break;
            case REDRAW: payload(u2()); redraw(); break;
            case STOP_REQUEST: case REDISPLAY: break;
            case TERMINATE_ACK: payload(2); end("logoff"); break;
            case MOUSE: {
                byte[] b = payload(5);
                mouse(le2(b, 0), le2(b, 2), b[4] & 0xff);
                break;
            }
            case MOUSE_EXTENDED: {
                byte[] b = payload(u2());
                mouse(le2(b, 0), le2(b, 2), b[4] & 0xff);
                break;
            }
            case KEYBOARD_UNICODE: {
                byte[] b = payload(u2());
                key(b[0] & 0xff, (char) le2(b, 1));
                break;
            }
            case SET_LED: payload(1); break;
            case CHANNEL_MONITORING: payload(in.readUnsignedByte()); break;
            case COOKIE: case WDCREDENTIALS: case CACHE_COMMAND: payload(u2()); break; // thinwire's cache packets (its init ack) need no answer here
            case BUFFER_RESIZE: payload(6); break;
            case VIRTUAL_WRITE0: { int ch = in.readUnsignedByte(); channelData(ch, payload(1)); break; }
            // the client's lengths count the channel byte with the data (its Reducer's fullLength)
            case VIRTUAL_WRITE1: { int n = in.readUnsignedByte(); int ch = in.readUnsignedByte(); channelData(ch, payload(n - 1)); break; }
            case VIRTUAL_WRITE2:
            case VIRTUAL_RESUME: { int n = u2(); int ch = in.readUnsignedByte(); channelData(ch, payload(n - 1)); break; }
            default: throw new ProtocolException("Unknown client command 0x" + Integer.toHexString(command));
        }
    }

    private int u2() throws IOException {
        return in.readUnsignedByte() | in.readUnsignedByte() << 8;
    }

    private byte[] payload(int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    private static int le2(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
    }

    // ---- desktop

    /** The client sends positions scaled to 0..65535 over the desktop (its input filter's scale). */
    private void mouse(int nx, int ny, int buttons) throws IOException {
        if ((buttons & MOUSE_BUTTONS_DOWN) == 0) {
            return;
        }
        int x = (int) (((long) nx * (host.width - 1) + 32767) / 65535);
        int y = (int) (((long) ny * (host.height - 1) + 32767) / 65535);
        int[] box = logoffBox();
        if (x >= box[0] && x < box[0] + box[2] && y >= box[1] && y < box[1] + box[3]) {
            logoff();
            return;
        }
        markerX = x;
        markerY = y;
        clicks++;
        redraw();
    }

    private void key(int flags, char c) throws IOException {
        if ((flags & KEY_UP_FLAG) != 0) {
            return;
        }
        if (c == '\r' || c == '\n') {
            placeClipboard(typed.toString());
        } else {
            typed.append(c);
        }
        redraw();
    }

    private int[] logoffBox() {
        return new int[] {host.width - 70, 10, 60, 30, 0xC02020};
    }

    /** Draws the whole desktop: background, logoff box, typed bar, marker. */
    private void redraw() throws IOException {
        if (!connected) {
            return;
        }
        List<int[]> rects = new ArrayList<>();
        rects.add(new int[] {0, 0, host.width, host.height, 0x204080});
        rects.add(logoffBox());
        if (typed.length() > 0) {
            int c = typed.charAt(typed.length() - 1);
            rects.add(new int[] {10, host.height - 40, Math.min(host.width - 20, 12 * typed.length()), 30,
                    0x808080 | (c * 0x2F1B37 & 0x7F7F7F)});
        }
        if (markerX >= 0) {
            int[] colors = {0x20C020, 0xE0C020, 0xC020C0};
            int x = Math.max(0, Math.min(host.width - 40, markerX - 20));
            int y = Math.max(0, Math.min(host.height - 40, markerY - 20));
            rects.add(new int[] {x, y, 40, 40, colors[clicks % colors.length]});
        }
        Packet p = new Packet(-1);
        for (int[] r : rects) {
            p.u1(TW2_CMD_SOLID_FILL_NEW_COLOR_NO_CLIP);
            p.u1(r[4] >> 16).u1(r[4] >> 8).u1(r[4]); // R, G, B
            p.intXY(r[0] - lastX, r[1] - lastY).uintXY(r[2], r[3]);
            lastX = r[0];
            lastY = r[1];
        }
        lastDrawn = rects;
        virtualWrite(thinwire(), p.bytes());
    }

    /** Ends the session from the host's side; the client acknowledges and closes. */
    public void logoff() throws IOException {
        send(new Packet(TERMINATE).u1(TERMINATE_LOGOFF).withLength());
    }

    // ---- clipboard

    /** Places text on the client's clipboard: announced here, handed over when the client asks. */
    public void placeClipboard(String text) throws IOException {
        hostClipboard = text;
        Packet p = new Packet(-1).u2(CLIP_PLACE).u2(FLAG_MULTIPLE_FORMATS);
        p.u2(FORMAT_UNICODE_TEXT).u4(0).u2(0);
        virtualWrite(clipboard(), p.bytes());
    }

    private void channelData(int channel, byte[] data) throws IOException {
        if (channels.containsKey(CONTROL_MODULE) && channel == channels.get(CONTROL_MODULE)) {
            controlData(data);
            return;
        }
        if (channel != clipboard()) {
            return; // thinwire acknowledgements and other channels need no answer here
        }
        clipIn.write(data, 0, data.length);
        byte[] b = clipIn.toByteArray();
        int used;
        while ((used = clipboardPacket(b)) > 0) {
            clipIn.reset();
            clipIn.write(b, used, b.length - used);
            b = clipIn.toByteArray();
        }
    }

    /** Handles one whole clipboard packet at the start of b; returns its length, 0 if incomplete. */
    private int clipboardPacket(byte[] b) throws IOException {
        if (b.length < 4) {
            return 0;
        }
        int cmd = le2(b, 0);
        int flags = le2(b, 2);
        switch (cmd) {
            case CLIP_INIT_REPLY:
                if (b.length < 12) return 0;
                if (hostClipboard != null) placeClipboard(hostClipboard);
                return 12;
            case CLIP_PLACE: {
                int pos = 4;
                int wanted = 0;
                while (true) {
                    if (b.length < pos + 2) return 0;
                    int format = le2(b, pos);
                    if ((flags & FLAG_MULTIPLE_FORMATS) != 0 && format == 0) {
                        pos += 2; // end of the format list
                        break;
                    }
                    if (b.length < pos + 6) return 0;
                    if (format == FORMAT_UNICODE_TEXT || format == FORMAT_TEXT && wanted == 0) wanted = format;
                    pos += 6;
                    if ((flags & FLAG_MULTIPLE_FORMATS) == 0) break;
                }
                if (wanted != 0) {
                    virtualWrite(clipboard(), new Packet(-1).u2(CLIP_RENDER_REQUEST).u2(0).u2(wanted).u2(0).bytes());
                }
                return pos;
            }
            case CLIP_RENDER_REQUEST: {
                if (b.length < 8) return 0;
                int format = le2(b, 4);
                Packet p = new Packet(-1).u2(CLIP_RENDER_REPLY);
                if (hostClipboard == null || format != FORMAT_UNICODE_TEXT && format != FORMAT_TEXT) {
                    p.u2(FLAG_FAILED);
                } else {
                    byte[] text = (hostClipboard + "\0").getBytes(format == FORMAT_TEXT
                            ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_16LE);
                    p.u2(0).u2(format).u4(text.length).raw(text);
                }
                virtualWrite(clipboard(), p.bytes());
                return 8;
            }
            case CLIP_RENDER_REPLY: {
                if ((flags & FLAG_FAILED) != 0) return 4;
                if (b.length < 10) return 0;
                int format = le2(b, 4);
                int len = le2(b, 6) | le2(b, 8) << 16;
                if (b.length < 10 + len) return 0;
                String text = new String(b, 10, len, format == FORMAT_UNICODE_TEXT
                        ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
                int nul = text.indexOf('\0');
                clientClipboard = nul >= 0 ? text.substring(0, nul) : text;
                SessionHost.log("clipboard from client: " + clientClipboard);
                return 10 + len;
            }
            default:
                throw new ProtocolException("Unknown clipboard command " + cmd);
        }
    }

    // ---- writing

    private void virtualWrite(int channel, byte[] data) throws IOException {
        for (int off = 0; off < data.length; off += 1024) {
            int n = Math.min(1024, data.length - off);
            Packet p = new Packet(VIRTUAL_WRITE2).u2(n + 1).u1(channel); // the length counts the channel byte
            p.write(data, off, n);
            send(p.bytes());
        }
    }

    private synchronized void send(byte[] packet) throws IOException {
        if (encryptHeaders) {
            byte[] headered = new byte[packet.length + 1]; // header 0: plain data
            System.arraycopy(packet, 0, headered, 1, packet.length);
            packet = headered;
        }
        if (framing) {
            byte[] framed = new byte[packet.length + 2];
            framed[0] = (byte) packet.length;
            framed[1] = (byte) (packet.length >> 8);
            System.arraycopy(packet, 0, framed, 2, packet.length);
            packet = framed;
        }
        out.write(packet);
        out.flush();
    }

    /** Builds a packet; a command below 0 starts it empty. */
    static final class Packet extends ByteArrayOutputStream {
        private final boolean command;

        Packet(int cmd) {
            command = cmd >= 0;
            if (command) write(cmd);
        }

        Packet u1(int v) { write(v); return this; }
        Packet u2(int v) { write(v); write(v >> 8); return this; }
        Packet u4(int v) { u2(v); return u2(v >> 16); }
        Packet raw(byte[] b) { write(b, 0, b.length); return this; }

        Packet varUInt(int v) {
            while (v >= 0x80) {
                write(0x80 | v & 0x7f);
                v >>>= 7;
            }
            write(v);
            return this;
        }

        /** Unsigned pair as the driver's readUIntXY reads it: y (14 bits) then x (16 bits). */
        Packet uintXY(int x, int y) {
            return u1(0x80 | y >> 8 & 0x3f).u1(y).u1(x >> 8).u1(x);
        }

        /** Signed delta pair as readIntXY reads it: y (30 bits) then x (32 bits), high bytes first. */
        Packet intXY(int dx, int dy) {
            u1(0xC0 | dy >> 24 & 0x3f).u1(dy >> 16).u1(dy >> 8).u1(dy);
            return u1(dx >> 24).u1(dx >> 16).u1(dx >> 8).u1(dx);
        }

        /** The command with its two-byte length after the command byte. */
        byte[] withLength() {
            byte[] b = toByteArray();
            byte[] r = new byte[b.length + 2];
            r[0] = b[0];
            r[1] = (byte) (b.length - 1);
            r[2] = (byte) (b.length - 1 >> 8);
            System.arraycopy(b, 1, r, 3, b.length - 1);
            return r;
        }

        byte[] bytes() {
            return toByteArray();
        }
    }

    /** Reads the client's packets out of their two-byte length frames. */
    static final class Deframer extends InputStream {
        private final DataInputStream raw;
        private int left;
        /** Until set, bytes pass unframed. */
        volatile boolean framed;
        /** Each frame starts with Encrypt's header byte, dropped here. */
        volatile boolean headered;

        Deframer(InputStream raw) {
            this.raw = new DataInputStream(raw);
        }

        @Override
        public int read() throws IOException {
            if (!framed) {
                return raw.readUnsignedByte();
            }
            while (left == 0) {
                left = raw.readUnsignedByte() | raw.readUnsignedByte() << 8;
                if (headered && left > 0) {
                    left--;
                    if (raw.readUnsignedByte() != 0) {
                        throw new ProtocolException("Encrypted packet from the client");
                    }
                }
            }
            left--;
            return raw.readUnsignedByte();
        }
    }
}
