/*
 * Turns window-related Rmep messages into VideoHandler creation, removal and layout calls on the
 * overlay client. The constructor fills a dispatch table from message id to Command, and
 * handleMessage runs the matching command. Call and preview window messages create or remove a
 * handler per call id, tracked in two separate maps so a call's main and preview windows do not
 * overwrite each other. Add and remove window messages manage handlers by window handle alone, and
 * position messages decode crop regions and forward a layout. A JSONException from a payload is
 * printed and that message is dropped.
 */
package com.pelvaro.hdxrtme.videomixingoverlayclient;

import android.graphics.Rect;
import android.os.Parcel;
import android.util.Base64;
import android.util.Log;

import com.pelvaro.rtme.RmepMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WindowManager implements IRmepMessageHandler {
    private static final String TAG = "WindowManager";

    private static final String VIDEO_WINDOW_LEFT_KEY = "VideoWindowLeft";
    private static final String VIDEO_WINDOW_TOP_KEY = "VideoWindowTop";
    private static final String VIDEO_WINDOW_RIGHT_KEY = "VideoWindowRight";
    private static final String VIDEO_WINDOW_BOTTOM_KEY = "VideoWindowBottom";
    private static final String VIDEO_WINDOW_HANDLE_KEY = "VideoWindowHandle";
    private static final String WINDOW_HANDLE_KEY = "WindowHandle";
    private static final String VIDEO_WINDOW_PARENT_KEY = "VideoWindowParent";
    private static final String CALL_ID_KEY = "CallID";
    private static final String VIDEO_WINDOW_REGION_DATA_KEY = "VideoWindowRegionData";

    /**
     * Maps call id to window handle for call video windows; an entry is added only when a handler
     * is actually created, so removal only touches handles created for that call.
     */
    private Map<String, Integer> mCallWindowHandlesMap = new HashMap<>();
    /**
     * Same as the call map but for preview windows, so one call id can own both a main and a
     * preview window.
     */
    private Map<String, Integer> mCallPreviewWindowHandlesMap = new HashMap<>();
    private final VideoMixingOverlayClient mVMOverlayClient;

    // Rmep message dispatch table
    private Map<String, Command> mDispatchTable = new HashMap<>();

    public WindowManager(VideoMixingOverlayClient vmOverlayClient) {
        mVMOverlayClient = vmOverlayClient;

        // Register message handlers
        mDispatchTable.put(
                "ICall_VideoWindowHandle",
                new Command() {
                    @Override
                    public void run(RmepMessage message) {
                        processCallWindow(message.payload(), false);
                    }
                }
        );

        mDispatchTable.put(
                "IMediaCall_PreviewWindowHandle",
                new Command() {
                    @Override
                    public void run(RmepMessage message) {
                        processCallWindow(message.payload(), true);
                    }
                }
        );

        mDispatchTable.put(
                "IWindowHandles_Add",
                new Command() {
                    @Override
                    public void run(RmepMessage message) {
                        processAddWindow(message.payload());
                    }
                }
        );

        mDispatchTable.put(
                "IWindowHandles_Remove",
                new Command() {
                    @Override
                    public void run(RmepMessage message) {
                        processRemoveWindow(message.payload());
                    }
                }
        );

        mDispatchTable.put(
                "WindowsMonitoring_AppWindowPosition",
                new Command() {
                    @Override
                    public void run(RmepMessage message) {
                        processWindowPositioning(message.payload());
                    }
                }
        );
    }

    private void processAddWindow(JSONObject payload) {
        try {
            // Both keys are required; a missing one raises JSONException, which is printed and
            // ends handling of the message.
            int windowHandle = (int) payload.get(WINDOW_HANDLE_KEY);
            int parentHandle = (int) payload.get(VIDEO_WINDOW_PARENT_KEY);

            // Handles of 0 or below are ignored, and an existing handler is kept rather than
            // recreated, since createVideoHandler throws on duplicates.
            if ((windowHandle > 0) && (mVMOverlayClient.getVideoHandler(windowHandle) == null)) {
                mVMOverlayClient.createVideoHandler(windowHandle, parentHandle);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void processCallWindow(JSONObject payload, boolean preview) {
        try {
            // The window handle and call id must both be present; the parent is optional and
            // defaults to 0.
            if (!payload.has(VIDEO_WINDOW_HANDLE_KEY) || !payload.has(CALL_ID_KEY)) {
                Log.d(TAG, "There is no " + VIDEO_WINDOW_HANDLE_KEY + " or CallId parameters!\n" + payload.toString());
                return;
            }

            int windowHandle = (int) payload.get(VIDEO_WINDOW_HANDLE_KEY);
            int parentHandle = 0;
            if (payload.has(VIDEO_WINDOW_PARENT_KEY)) {
                parentHandle = (int) payload.get(VIDEO_WINDOW_PARENT_KEY);
            }
            String callId = payload.getString(CALL_ID_KEY);
            Log.i(TAG, "callId = " + callId + " windowHandle = " + windowHandle + " parentHandle = " + parentHandle);
            if (callId.isEmpty()) {
                Log.d(TAG, "callId could not be empty!");
                return;
            }

            // Preview and main windows use separate maps, so the same call id can hold one entry
            // in each.
            Map<String, Integer> callWindowHandlesMap = preview ? mCallPreviewWindowHandlesMap : mCallWindowHandlesMap;

            // A positive handle creates a window, and zero or less removes the window stored for
            // this call id; for example, CallID "a" with VideoWindowHandle 0 removes whatever
            // handle "a" held.
            if (windowHandle > 0) {
                Log.i(TAG, "Create VideoWindow for callId = " + callId + " windowHandle = " + windowHandle + " preview = " + preview);
                // If a handler already exists for this handle the map is not updated, so the call
                // id does not take ownership of it.
                if (mVMOverlayClient.getVideoHandler(windowHandle) == null) {
                    mVMOverlayClient.createVideoHandler(windowHandle, parentHandle);
                    callWindowHandlesMap.put(callId, windowHandle);
                }
            } else {
                Log.i(TAG, "Remove VideoWindow for callId = " + callId + " windowHandle = " + windowHandle + " preview = " + preview);
                if (callWindowHandlesMap.containsKey(callId)) {
                    int handle = callWindowHandlesMap.get(callId);
                    // The handler may already be gone through IWindowHandles_Remove, so it is
                    // checked first; the call mapping is cleared either way.
                    if (mVMOverlayClient.getVideoHandler(handle) != null) {
                        mVMOverlayClient.removeVideoHandler(handle);
                    }
                    callWindowHandlesMap.remove(callId);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void processRemoveWindow(JSONObject payload) {
        try {
            int windowHandle = (int) payload.get(WINDOW_HANDLE_KEY);

            // Unknown handles are ignored, and no call-id mapping is touched, so an entry for this
            // handle stays until a call message with handle 0 clears it.
            if (mVMOverlayClient.getVideoHandler(windowHandle) != null) {
                mVMOverlayClient.removeVideoHandler(windowHandle);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    private void processWindowPositioning(JSONObject payload) {
        try {
            // All five keys are required; any missing one aborts the whole update.
            int left = (int) payload.get(VIDEO_WINDOW_LEFT_KEY);
            int top = (int) payload.get(VIDEO_WINDOW_TOP_KEY);
            int right = (int) payload.get(VIDEO_WINDOW_RIGHT_KEY);
            int bottom = (int) payload.get(VIDEO_WINDOW_BOTTOM_KEY);
            int windowHandle = (int) payload.get(VIDEO_WINDOW_HANDLE_KEY);

            StringBuilder rectListString = new StringBuilder();
            List<Rect> rectList = new ArrayList<>();

            if (payload.has(VIDEO_WINDOW_REGION_DATA_KEY)) {
                // The region data is a Base64 string holding Rects written one after another into
                // an Android Parcel, read back in order until no bytes remain.
                byte[] bytes = Base64.decode(payload.getString(VIDEO_WINDOW_REGION_DATA_KEY), Base64.DEFAULT);
                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(bytes, 0, bytes.length);
                // unmarshall leaves the read position at the end of the data, so it is rewound
                // before reading.
                parcel.setDataPosition(0);

                while (parcel.dataAvail() > 0) {
                    Rect rect = new Rect();
                    rect.readFromParcel(parcel);
                    rectList.add(rect);
                    // A separator goes only between entries, giving a list such as "Rect(...),
                    // Rect(...)" for the log line.
                    if (rectListString.length() > 0) {
                        rectListString.append(", ");
                    }
                    rectListString.append(rect.toString());
                }
            }

            Log.i(TAG, "processWindowPositioning, handle = " + windowHandle + " left = " + left + " top = " + top + " right = " + right + " bottom = " + bottom + " cropping = " + rectListString.toString());
            VideoHandler videoHandler = mVMOverlayClient.getVideoHandler(windowHandle);
            // Position updates for a window that has no handler are logged and dropped.
            if (videoHandler != null) {
                videoHandler.setLayout(
                        left,
                        top,
                        right,
                        bottom,
                        rectList.toArray(new Rect[rectList.size()])
                );
            } else {
                Log.i(TAG, "processWindowPositioning, VideoHandler is not exist!");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleMessage(RmepMessage message) {
        // Message ids with no entry in the table are ignored without logging.
        if (mDispatchTable.containsKey(message.msgId())) {
            Log.i(TAG, "processRmepMessage: msgId = " + message.msgId());
            mDispatchTable.get(message.msgId()).run(message);
        }
    }

    /**
     * One action per message id; it receives the whole message and reads the payload itself.
     */
    interface Command {
        void run(RmepMessage message);
    }
}
