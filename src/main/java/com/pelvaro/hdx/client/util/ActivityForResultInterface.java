/*
 * Routes activity results for session features back to the session that asked for them.
 * launchForResult either starts the target directly from the current ReceiverViewActivity or, when
 * touch is enabled, parks the target intent in pendingIntents and starts this activity in a new
 * task. This activity's onCreate then takes the parked intent and starts it for result under a
 * code from allocateRequestCode. onActivityResult decodes that code's token into a request type
 * and a session id, looks up the session's registry objects and hands the result to the matching
 * dispatch method. Each dispatch method posts its callback to the main thread, and the activity
 * finishes after one result.
 */
package com.pelvaro.hdx.client.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import com.pelvaro.client.module.vd.cdm.CDMUtils;
import com.pelvaro.hdx.client.CurrentActivity;
import com.pelvaro.hdx.client.HdxUtil;
import com.pelvaro.hdx.client.gui.MobileVirtualChannelHost;
import com.pelvaro.hdx.client.gui.ReceiverViewActivity;
import com.pelvaro.hdx.client.gui.SensorPermissionController;
import com.pelvaro.hdx.client.session.Session;
import com.pelvaro.hdx.client.session.SessionConfig;

import app.android.AndroidUtil;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import java.util.HashMap;

import app.logging2.Logger2;

import app.session.SessionManagerClient;

import sessionservice.SessionManager;

/* Activity results are matched by a random request code below 50000. Each code maps to a
64 bit token holding the request type (high 32 bits) and the session id (low 32 bits), which
onActivityResult() uses to find the session and the kind of request.
 */
public class ActivityForResultInterface extends AppCompatActivity {
	
	private static String LOG_TAG = "ActivityForResultInterface";
	
	// each time another intent is sent, add an entry to this hash map, with its creation time as a key
	private static HashMap<Long, Intent> pendingIntents = new HashMap<Long, Intent>();
	/**
	 * Shared by every instance and by the static allocator. An entry lives from
	 * allocateRequestCode until onActivityResult removes it, and a code still present is never
	 * handed out again.
	 */
	private static HashMap<Integer, Long> requestTokens = new HashMap<Integer, Long>();
	/**
	 * Looked up on the first result and kept for this instance; each instance handles one launched
	 * request and then finishes.
	 */
	private Session activeSession = null;

	// picks an unused random request code and maps it to the token of request id and session id
	public static int allocateRequestCode(int requestId, int sessionId){
		// The mask keeps a negative session id from sign-extending over the high half. For
		// example, requestId 1003 with sessionId -1 gives 0x000003EBFFFFFFFF, which
		// onActivityResult splits back into 1003 and -1; unmasked, the OR would set all 64 bits
		// and lose the request type.
		long requestToken = ((long)requestId << 32) | sessionId & 0xffffffffL;
		int requestTag;
		requestTag = HdxUtil.nextRandomBounded(50000);
		// Redraws until the code is not held by a pending request, so two outstanding requests
		// never share a code and cannot receive each other's results.
		while(requestTokens.containsKey(requestTag)){
			requestTag = HdxUtil.nextRandomBounded(50000);
		}
		requestTokens.put(requestTag, requestToken); 
		return requestTag;
	}
	
    private static void deliverPickedData(MobileVirtualChannelHost audio, Intent data) {
        audio.onAudioUriReturned(data.getData());
    }

    private static void notifyPickCancelled(MobileVirtualChannelHost audio) {
        audio.notifyAudioCaptureFailed();
    }

    private static void notifyFirstSuccess(MobileVirtualChannelHost cdm) {
        cdm.onPictureUriReturned();
    }

    private static void notifyFirstCancelled(MobileVirtualChannelHost cdm) {
        cdm.notifyPictureCaptureFailed();
    }

    private static void deliverFileData(MobileVirtualChannelHost cdm, Intent data) {
        cdm.onVideoUriReturned(data.getData());
    }

    private static void notifyFileCancelled(MobileVirtualChannelHost cdm) {
        cdm.notifyVideoCaptureFailed();
    }

    private static void notifyYes(MobileVirtualChannelHost cdm) {
        cdm.onCameraPictureReturned();
    }

    private static void notifyNo(MobileVirtualChannelHost cdm) {
        cdm.notifyCameraPictureCancelled();
    }

    /**
     * A null controller is ignored; otherwise its permissions are re-read once the 2000 request
     * returns.
     */
    private static void notifyDialogClosed(SensorPermissionController settingsInfo) {
        if(settingsInfo == null) {
            return;
        }

        settingsInfo.refreshPermissions();
    }

    /**
     * Posts the host callback to the main looper rather than calling it on the delivering thread.
     * A result code other than RESULT_OK or RESULT_CANCELED posts nothing, and a null data intent
     * returns before the result code is checked, so even a cancel is dropped.
     */
    public static void dispatchRequest1003Result(Intent data, int resultCode, MobileVirtualChannelHost audio) {
    	if(audio == null || data == null)
    		return;
        if (resultCode == RESULT_OK) {
            new Handler(Looper.getMainLooper()).post(() -> deliverPickedData(audio, data));
        } else if (resultCode == RESULT_CANCELED) {
            new Handler(Looper.getMainLooper()).post(() -> notifyPickCancelled(audio));
        }
    }

    /**
     * Same posting pattern as dispatchRequest1003Result, but it needs no data intent because
     * neither callback takes a URI.
     */
    public static void dispatchRequest1001Result(int resultCode, MobileVirtualChannelHost cdm) {
    	if(cdm == null)
    		return;
        if (resultCode == RESULT_OK) {
            new Handler(Looper.getMainLooper()).post(() -> notifyFirstSuccess(cdm));
        } else if (resultCode == RESULT_CANCELED) {
            new Handler(Looper.getMainLooper()).post(() -> notifyFirstCancelled(cdm));
        }
    }

    /**
     * Passes the returned data URI to onVideoUriReturned on success. Like the 1003 path, it
     * returns early on null data.
     */
    public static void dispatchRequest1002Result(Intent data, int resultCode, MobileVirtualChannelHost cdm) {
    	if(cdm == null || data == null)
    		return;
        if (resultCode == RESULT_OK) {
            new Handler(Looper.getMainLooper()).post(() -> deliverFileData(cdm, data));
        } else if (resultCode == RESULT_CANCELED) {
            new Handler(Looper.getMainLooper()).post(() -> notifyFileCancelled(cdm));
        }
    }

    public static void dispatchRequest1000Result(int resultCode, MobileVirtualChannelHost cdm) {
    	if(cdm == null)
    		return;
        if (resultCode == RESULT_OK) {
            new Handler(Looper.getMainLooper()).post(() -> notifyYes(cdm));
        } else if (resultCode == RESULT_CANCELED) {
            new Handler(Looper.getMainLooper()).post(() -> notifyNo(cdm));
        }
    }

    /**
     * Takes a persistable write grant on the returned tree URI so the grant outlives the process.
     * It then wraps the tree as a DocumentFile and registers it under its display name in the
     * CDMUtils root map.
     */
    public static void grantPersistedUriPermission(final Intent intent, Context context, SessionConfig sessionConfig) {
        if(sessionConfig == null || intent == null) {
            return;
        }
        
        try {
        	
        		synchronized(intent){
        			context.getContentResolver().takePersistableUriPermission(intent.getData(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	                DocumentFile root = DocumentFile.fromTreeUri(context.getApplicationContext(), intent.getData());
	            	
	                if (root != null) {    
	                	CDMUtils.getRootDocFiles().put(root.getName(), root);
	                }
        		}
        	
        } catch (Exception e) {
            // Any failure here, such as a URI that offers no persistable grant, is logged and
            // shown to the user as a short toast; nothing is rethrown.
            Logger2.info(LOG_TAG, e.getMessage());
            CharSequence text = context.getText(R.string.grantUriPermissionFailed);
            int duration = Toast.LENGTH_SHORT;
            AndroidUtil.makeToastWithText(context, text, duration, sessionConfig.isTouchEnabled()).show();
        }
    }

    /**
     * Returns the wrapper intent on the touch path and null otherwise. On the direct path
     * session_Id_REQCODE itself is the request code, so the result goes to ReceiverViewActivity
     * rather than to this class; nothing is started when the current activity is of another type.
     */
    public static Intent launchForResult(Intent intent, int session_Id_REQCODE, SessionConfig sessionConfig) {
        Intent forResultIntent = null;
        Activity activity = CurrentActivity.getInstance().getActivity();
        Context context = SessionManager.getInstance().getContext();

        if(sessionConfig.isTouchEnabled()) {
            // add a map entry for pendingIntents, where the key is the system time
            // and the value is the pending intent,
            // and send that timestamp in an extra with the intent (so we can retrieve it out on the other side...)
            // and in this activity's onCreate, retrieve the key, then the intent, then launch it

            long timestamp = System.currentTimeMillis();
            // The timestamp is the only link between this call and the new activity instance,
            // which reads it back from the new_intent_extras extra.
            pendingIntents.put(timestamp, intent);

            forResultIntent = new Intent();

            forResultIntent.setClass(context, ActivityForResultInterface.class);
            forResultIntent.putExtra("new_intent_extras", timestamp);
            // NEW_TASK lets the start work from a non-activity context, and MULTIPLE_TASK lets
            // each launch open its own task instead of reusing an existing one.
            forResultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            // The config's mode value fills the low 32 bits, which onActivityResult reads back as
            // the session id.
            int reqCode = ActivityForResultInterface.allocateRequestCode(session_Id_REQCODE, sessionConfig.getMode());
            forResultIntent.putExtra("new_intent_request_code", reqCode);
            context.startActivity(forResultIntent);
        }
        else {
            if(activity instanceof ReceiverViewActivity){
                activity.startActivityForResult(intent, session_Id_REQCODE);
            }
            
        }
        
        return forResultIntent;
    }

	public long getRequestToken(int reqCode){
		// An unknown code, for example a result whose code was already consumed, gives 0, which
		// onActivityResult logs as an unhandled request.
		Long token = requestTokens.get(reqCode);
		return token == null ? 0L : token;	
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
    	// Removing the code right after it is read frees it for reuse. A second result with the
    	// same code then maps to token 0, that is, request type 0, and is only logged.
    	long requestToken = getRequestToken(requestCode);
    	requestTokens.remove(requestCode);
		// The arithmetic shift recovers the request type, and the int cast keeps the low 32 bits
		// as the session id, undoing allocateRequestCode.
		int requestId = (int)(requestToken >> 32);
		int sessionId = (int)requestToken;
		SessionConfig config = SessionManagerClient.getInstance().getSession(String.valueOf(sessionId));
		
		if(activeSession == null) {
			activeSession = SessionManagerClient.getInstance().getSessionConnection(String.valueOf(sessionId));
		}
		
		MobileVirtualChannelHost mobileChannelHost = null;
		if (activeSession != null) {
			// Registry slot 1 is cast to the channel host used by the 1000 to 1003 branches.
			// Without a session those branches do nothing.
			mobileChannelHost = (MobileVirtualChannelHost) activeSession.getRegistry().getInstance(1);
		}

        // This branch needs only the config, not the session; a null config makes
        // grantPersistedUriPermission return at once.
        if(requestId == 7000){
        	grantPersistedUriPermission(data, getApplicationContext(), config);
        }
        else if(requestId == 1003) {
            	if(mobileChannelHost != null)
            		dispatchRequest1003Result(data, resultCode, mobileChannelHost);
        }
        else if(requestId == 1001) {
            	if(mobileChannelHost != null)
            	dispatchRequest1001Result(resultCode, mobileChannelHost);
        }
        else if(requestId == 1002) {
            	if(mobileChannelHost != null)
            		dispatchRequest1002Result(data, resultCode, mobileChannelHost);
        }
        else if(requestId == 1000) {
            	if(mobileChannelHost != null)
            		dispatchRequest1000Result(resultCode, mobileChannelHost);
        }
        else if(requestId == 2000) {
            if(activeSession != null) {
            	notifyDialogClosed((SensorPermissionController) activeSession.getRegistry().getInstance(2));
            }
        }
        else {
        	Logger2.warn(LOG_TAG, "onActivityResult for unhandled request: " + requestId);
        }
		// Every branch, including the unhandled one, reaches this call, so one activity instance
		// serves exactly one result.
		finish();
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // retrieve the extra from the intent,
        // use it as a key in hash map
        // retrieve the intent, and send it

        long timeStamp = getIntent().getLongExtra("new_intent_extras", -1);
		Intent targetIntent = pendingIntents.get(timeStamp);
        int reqCode = getIntent().getIntExtra("new_intent_request_code", -1);
        // -1 is the default for a missing extra, so either extra being absent, or a timestamp with
        // no parked intent, leads to the warning branch.
        if (targetIntent != null && -1 != reqCode && -1 != timeStamp) {
            Logger2.info(LOG_TAG, "starting activity action:" + targetIntent.getAction() + " data:" + targetIntent.getDataString());
            startActivityForResult(targetIntent, reqCode);
            // The parked intent is dropped once started, so the static map does not keep holding
            // it.
            pendingIntents.remove(timeStamp);
        } else {
            Logger2.warn(LOG_TAG, "Error in targetIntent or reqCode: " + targetIntent + reqCode);
        }
    }
}
