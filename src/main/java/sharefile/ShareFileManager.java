/*
 * Singleton that checks whether apps are installed and opens a market listing, using the context
 * taken from the application object when the instance is first created. isShareFileInstalled tries
 * two fixed package names in turn. openShareFile opens the market details page for the first of
 * them and logs, rather than throws, when no app handles the intent.
 */
package sharefile;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.util.AppLog;

import java.util.HashMap;
import java.util.Map;

public class ShareFileManager {
	private Context context = null;
	
	/**
	 * Built on each construction and holds a single entry, mapping viewItem to an intent action
	 * string.
	 */
	Map<String, String> actions = createActions();

	private Map<String, String> createActions() {
		 
        Map<String, String> actions = new HashMap<String, String>();
        actions.put("viewItem", "com.pelvaro.sharefile.VIEW");
        return actions;
    }
	

	public static ShareFileManager getInstance() {
		return InstanceHolder.INSTANCE;
	}
	protected static void goToPlayStore(Context context, String applicationPackageName) throws ActivityNotFoundException
	{
		String playStoreUri = null;
		if (context != null)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			playStoreUri = "market://details?id=" + applicationPackageName;
			intent.setData(Uri.parse(playStoreUri));
			// NEW_TASK is required because the context is not necessarily an Activity, and
			// starting an activity from a non-Activity context requires it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);	
		}
		else
		{
			AppLog.error("ShareFileAdapter", "Received null context for goToPlayStore()");
		}	
	}
	
	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
	 * case becomes false; a package that is found returns true.
	 */
	private boolean isInstalled(Context context, String packageName){
		boolean isAppInstalled = true;
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		}catch (PackageManager.NameNotFoundException e) {
			isAppInstalled  = false;
			AppLog.error("ShareFileAdapter", "App not found.");
		}
		return isAppInstalled;
	}

	public void openShareFile(){
		try {
			goToPlayStore(context, SHARE_FILE_PACKAGE_NAME);
		} catch (ActivityNotFoundException e) {
			AppLog.error("ShareFileAdapter", e.getMessage());
		}
	}
	
	public boolean isShareFileInstalled(){
		// The second name is checked only when the first is absent, so a missing first package
		// logs one error even when the second is installed.
		return isInstalled(context, SHARE_FILE_PACKAGE_NAME) || isInstalled(context, SHARE_FILE_PACKAGE_NAME_XENMOBILE);
	}
	
	public boolean isInstalledPackage(String packageName){
		return isInstalled(context, packageName);
	}

	private static final String SHARE_FILE_PACKAGE_NAME = "com.pelvaro.sharefile";
	private static final String SHARE_FILE_PACKAGE_NAME_XENMOBILE = "com.sharefile.xenmobile";
	 
	private ShareFileManager(){
		context = CitrixApplication.getApplication().getContext();
	}

	// Lazily created singleton holder
	private static class InstanceHolder {
		/**
		 * The JVM initialises this class once, on the first getInstance call, so every call
		 * returns the same instance.
		 */
		static final ShareFileManager INSTANCE = new ShareFileManager();
	}
}
