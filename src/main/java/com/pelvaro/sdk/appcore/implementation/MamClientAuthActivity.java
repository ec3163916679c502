package com.pelvaro.sdk.appcore.implementation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pelvaro.sdk.appcore.config.CemMamClient;
import com.pelvaro.sdk.appcore.dictionary.DeviceInfo;
import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.apputils.api.AppUtils;
import com.pelvaro.sdk.logging.api.Logger;

/**
 * Activity that drives Auth Sdk auth, SecureHub auth and CEM STA ticket requests
 * and reports the result back through a Messenger.
 */
public class MamClientAuthActivity extends Activity {

	
	private static final Logger LOG = Logger.getLogger("MamClientAuthActivity");

	/**
	 * Set only by the Auth Sdk and SecureHub flows. The STA ticket flow leaves it null, so a
	 * result on that path cannot be sent back.
	 */
	Messenger replyMessenger;
	
	/**
	 * Dispatches the intent to the handler for its action.
	 */
	private void handleIntent(Intent intent) {
		LOG.enter("handleIntent", intent);
		// A null intent or an unknown action does nothing and leaves the activity open.
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null) {
				switch (action) {
				case "com.pelvaro.sdk.intent.actionAuthSdkAuth":
					onAuthSdkAuth(intent);
					break;
				case "com.pelvaro.sdk.intent.actionSecureHubAuth":
					onSecureHubAuth(intent);
					break;
				case "com.pelvaro.sdk.intent.actionSTATicket":
					onCemStaTicket(intent);
					break;
				default:
					LOG.warning("handleIntent unhandled action = " + action);
					break;
				}
			} else {
				LOG.warning("handleIntent got null action");
			}
		}
		LOG.exit("handleIntent");
	}

	/**
	 * Call this function from your activity.
	 * Starts this activity for a 'Cem Sta Ticket' result.
	 * @param activity     Where to start the activity with intent
	 * @param requestCode  onActivityResult code 
	 * @param staTicket    STA ticket passed along with the intent
	 * @return true if the activity was started
	 */
	public static boolean startActivityForCemStaTicket(Activity activity, int requestCode, String staTicket) {
		boolean returnValue = false;
		LOG.enter("startActivityForCemStaTicket");
		// Nothing is started while the app is in the background, and the method returns false. The
		// same check applies to the other start methods.
		if (AppUtils.isAppInForeground()) {
 			Intent intent = new Intent(activity, MamClientAuthActivity.class);
			intent.setAction("com.pelvaro.sdk.intent.actionSTATicket");
		    intent.putExtra("STATicket", staTicket);
			// The caller receives the result in its onActivityResult with this requestCode.
			activity.startActivityForResult(intent, requestCode);
			returnValue = true;
		}
		LOG.exit("startActivityForCemStaTicket");
		return returnValue;		
	}
	
	/**
	 * Starts activity with an Intent to start Auth Sdk auth. The result is
	 * sent to the given Messenger. You must bind and manage the
	 * Messenger's lifetime.
	 * @param context        Any service/context
	 * @param messageReplyTo A 'to' messenger
	 * @return true if the activity was started
	 */
	public static boolean startActivityForAuthSdk(Context context, Messenger messageReplyTo) {
		boolean returnValue = false;
		LOG.enter("startActivityForAuthSdk");
		if (AppUtils.isAppInForeground()) {
 			Intent intent = new Intent(context, MamClientAuthActivity.class);
			// A non-Activity context has no task of its own, so Android requires
			// FLAG_ACTIVITY_NEW_TASK to start an activity from it.
			if (!(context instanceof Activity)) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			intent.setAction("com.pelvaro.sdk.intent.actionAuthSdkAuth");
		    intent.putExtra("MVPNMessenger", messageReplyTo);
			context.startActivity(intent);
			returnValue = true;
		}
		LOG.exit("startActivityForAuthSdk");
		return returnValue;		
	}
	
	/**
	 * Starts activity with an Intent to start login via SecureHub. You must bind and 
	 * manage the Messenger's lifetime.
	 * @param context
	 * @param messageReplyTo
	 * @param refresh
	 * @param getPolicies
	 * @param doDeviceCheck
	 * @param getSTATicket
	 * @return true if the activity was started
	 */
	public static boolean startActivityForSecureHubAuth(Context context, Messenger messageReplyTo, 
			boolean refresh, boolean getPolicies, boolean doDeviceCheck, boolean getSTATicket) {
		boolean returnValue = false;
		LOG.enter("startActivityForSecureHubAuth");
		if (AppUtils.isAppInForeground()) {
 			Intent intent = new Intent(context, MamClientAuthActivity.class);
			if (!(context instanceof Activity)) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			intent.setAction("com.pelvaro.sdk.intent.actionSecureHubAuth");
		    intent.putExtra("MVPNMessenger", messageReplyTo);
		    intent.putExtra("Refresh", refresh);
			intent.putExtra("GetPolicies", getPolicies);
		    intent.putExtra("DoDeviceCheck", doDeviceCheck);
			intent.putExtra("GetSTATicket", getSTATicket);

			context.startActivity(intent);
			returnValue = true;
		}
		LOG.exit("startActivityForSecureHubAuth");
		return returnValue;		
	}

	private void onAuthSdkAuth(Intent intent) {
		LOG.enter("onAuthSdkAuth");
		replyMessenger = intent.getParcelableExtra("MVPNMessenger");
		CemMamClient.startAuthSdkAuth(this);
		LOG.exit("onAuthSdkAuth");
	}

	private void onCemStaTicket(Intent intent) {
		LOG.enter("onCEMStaTicket");
		String staTicket = intent.getStringExtra("STATicket");
		if (!TextUtils.isEmpty(staTicket)) {
			// The incoming intent is returned as the result data, so the STATicket extra goes back
			// to the caller unchanged.
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
		LOG.exit("onCEMStaTicket");
	}

	private void onSecureHubAuth(Intent intent) {
		LOG.enter("onSecureHubAuth");
		replyMessenger = intent.getParcelableExtra("MVPNMessenger");
		DeviceInfo.handleSecureHubAuth(this, intent);
		LOG.exit("onSecureHubAuth");
	}
		
	/**
	 * Sends the outcome to replyMessenger and then finishes. what holds the request code and arg1
	 * the result code. Any result other than RESULT_OK also carries a MamSdkException in obj.
	 */
	public void handleResult(int requestCode, int resultCode, Intent intent) {
		LOG.enter("handleResult", resultCode);
		Message reqMessage = Message.obtain();
		reqMessage.what = requestCode;
		reqMessage.arg1 = resultCode;
		if(intent != null) {
			// Bundle of result data
			reqMessage.setData(intent.getExtras());
		}
		if(resultCode != RESULT_OK) {
			reqMessage.obj = new MamSdkException("Failed auth attempt");
		}

		try { 
			LOG.debug1("Sending response message, reqCode="+requestCode+", resultCode="+resultCode);
			// Throws NullPointerException if no Messenger was supplied, because only
			// RemoteException is caught.
			replyMessenger.send(reqMessage);
		} catch (RemoteException e) {
			LOG.error("Unable to send message back to handler " + e.getMessage());
		}

		finish();
		LOG.exit("handleResult");
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LOG.enter("onActivityResult", requestCode, resultCode);
		// Results with any other request code are only logged and the activity stays open.
		if (requestCode == 49425) {
			handleResult(requestCode, resultCode, data);
		} else {
			LOG.error("Unknown requestCode = " + requestCode);
		}
		LOG.exit("onActivityResult");		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handleIntent(this.getIntent());
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		// Lets an already-running instance handle a new request. That request replaces
		// replyMessenger.
		handleIntent(newIntent);
	}
	
}
