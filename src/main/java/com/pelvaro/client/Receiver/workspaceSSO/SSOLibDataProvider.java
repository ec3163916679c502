/*
 * Exposes the app's workspace store settings and tokens to other apps through a content provider
 * whose path names map to integer codes. onCreate looks up this provider's own manifest entry to
 * get its authority and registers the paths under it. query, insert and delete then match the
 * incoming URI to a code and dispatch to a private helper. Each of them first has
 * CertificateValidator check the calling package, except for the login-state query. Each helper
 * builds a fresh store repository from DependencyFactory and reads or writes through its store
 * manager, so the URI matcher is the only state the provider keeps itself.
 */
package com.pelvaro.client.Receiver.workspaceSSO;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.repository.android.AppContextHolder;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.util.AppLog;
import com.google.gson.Gson;

import app.auth.SsoTokenBuilder;

import security.CertificateValidator;

public class SSOLibDataProvider extends ContentProvider
{
	/**
	 * Simple class name, used as the tag on every log line in this provider.
	 */
	private static final String logTag = SSOLibDataProvider.class.getSimpleName();

	/**
	 * Built with NO_MATCH, so any unregistered URI matches -1, falls through every switch below
	 * and leaves the caller's default result (null or -1). It stays empty until onCreate registers
	 * the paths.
	 */
	private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * Uses the authority declared in the manifest. Getter paths take odd codes and setter paths
	 * even codes up to 10, while 11 clears data, 12 reports login state and 51 takes the AML
	 * token. These codes must match the case labels in query, insert and delete; a path registered
	 * here with no case label is matched but ignored. Example: authority/getAthenaPrimaryToken
	 * matches 3.
	 */
	private void registerUris(ProviderInfo providerInfo)
	{
		uriMatcher.addURI(providerInfo.authority, "getActiveWorkspaceStoreAddress", 1);
		uriMatcher.addURI(providerInfo.authority, "setActiveWorkspaceStoreAddress", 2);
		uriMatcher.addURI(providerInfo.authority, "getAthenaPrimaryToken", 3);
		uriMatcher.addURI(providerInfo.authority, "setAthenaPrimaryToken", 4);
		uriMatcher.addURI(providerInfo.authority, "getAthenaSecondaryTokenShareFile", 5);
		uriMatcher.addURI(providerInfo.authority, "setAthenaSecondaryTokenShareFile", 6);
		uriMatcher.addURI(providerInfo.authority, "getAthenaAuthDomain", 7);
		uriMatcher.addURI(providerInfo.authority, "setAthenaAuthDomain", 8);
		uriMatcher.addURI(providerInfo.authority, "getShareFileData", 9);
		uriMatcher.addURI(providerInfo.authority, "setShareFileData", 10);
		uriMatcher.addURI(providerInfo.authority, "clearWorkspaceStoreData", 11);
		uriMatcher.addURI(providerInfo.authority, "getLoginState", 12);
		uriMatcher.addURI(providerInfo.authority, "setSSOTokenFromAML", 51);
	}

	/**
	 * Passes back whatever count the store manager's clearWorkspaceData returns, and delete hands
	 * that count to the caller.
	 */
	private int clearWorkspaceData()
	{
		AppLog.info(logTag, "Clearing Workspace data.");
		IStoreRepository repo = DependencyFactory.createStoreRepository();
		return repo.getStoreManager().clearWorkspaceData();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		// Stays -1 for a rejected caller, an unmatched path or a SecurityException.
		int code = -1;

		try
		{
			// The validator gets the request URI and the calling package name; getCallingPackage
			// can throw SecurityException, which the catch below handles.
			CertificateValidator certValidator = new CertificateValidator();
			boolean isCertificateValid = certValidator.validateClient(getContext(), uri,
					getCallingPackage());
			if (!isCertificateValid)
			{
				AppLog.error(logTag, "Not a valid client");
				return code;
			}

			// Only code 11 is acted on here, so getter and setter paths sent to delete also return
			// -1.
			switch (uriMatcher.match(uri))
			{
				case 11:
					code = clearWorkspaceData();
					break;
			}
		}
		catch (SecurityException e)
		{
			// The caller gets -1 in this case.
			AppLog.errorWithThrowable(
					logTag,
					"SecurityException thrown while fetching the Package name of the calling app: "
							+ getCallingPackage() + ". Returning null cursor.", e);
		}

		return code;
	}

	@Override
	public String getType(Uri uri)
	{
		// No MIME type is reported for any URI.
		AppLog.info(logTag, "Ignoring getType.");
		return null;
	}

	@Override
	public boolean onCreate()
	{
		// Sets up the application context holder before the lookup, so it is set even when
		// registration below fails.
		AppContextHolder.Companion.init(getContext().getApplicationContext());

		try
		{
			final PackageManager pm = getContext().getPackageManager();
			// The canonical class name has to match the provider entry in the manifest, otherwise
			// getProviderInfo throws NameNotFoundException.
			final ComponentName compName = new ComponentName(getContext().getPackageName(), getClass().getCanonicalName());
			final ProviderInfo providerInfo = pm.getProviderInfo(compName, PackageManager.GET_META_DATA);
			registerUris(providerInfo);
			return true;
		}
		catch (final PackageManager.NameNotFoundException ex)
		{
			AppLog.error(logTag, "Package name not found.", AppLog.getStackTrace(ex));
		}
		catch (Exception ex)
		{
			AppLog.errorWithThrowable(logTag, ex.getMessage(), ex);
		}

		// When the lookup fails no paths are registered, so every later match gives NO_MATCH and
		// each entry point returns its default.
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Cursor ret = null;
		// Code 12 is answered before the certificate check and without it. Every other code goes
		// through the validator and then a second match on the same URI.
		switch (uriMatcher.match(uri))
		{
			case 12:
				ret = queryLoginState();
				break;
			default:
				try
				{
					CertificateValidator certValidator = new CertificateValidator();
					boolean isCertificateValid = certValidator.validateClient(getContext(), uri,
							getCallingPackage());
					if (!isCertificateValid)
					{
						AppLog.error(logTag, "Not a valid client");
						return null;
					}

					// The second match gives the same code as the first. Setter codes and 11 have
					// no case here, so they leave the cursor null.
					switch (uriMatcher.match(uri))
					{
						case 1:
							ret = queryActiveStoreAddress();
							break;
						case 3:
							ret = queryAthenaPrimaryToken();
							break;
						case 5:
							ret = queryAthenaSecondaryToken();
							break;
						case 7:
							ret = queryAthenaAuthDomain();
							break;
						case 9:
							ret = queryShareFileData();
							break;
					}
				}
				catch (SecurityException e)
				{
					AppLog.errorWithThrowable(
							logTag,
							"SecurityException thrown while fetching the Package name of the calling app: "
									+ getCallingPackage() + ". Returning null cursor.", e);
				}
		}
		// Null for a rejected caller, an unknown, setter or delete path, or a SecurityException.
		return ret;
	}

	private Cursor queryLoginState()
	{
		// The cursor has one column and exactly one row: 1 when the store manager returns any
		// non-null primary token, whatever its content, and 0 otherwise.
		MatrixCursor cursor = new MatrixCursor(new String[] { "column1" });

		IStoreRepository storeRepository = DependencyFactory.createStoreRepository();

		cursor.addRow(new Object[] { storeRepository.getStoreManager().getAthenaPrimaryToken() != null ? 1 : 0 });

		return cursor;
	}

	private Cursor queryActiveStoreAddress()
	{
		// The getters all share this shape: a single column named "column1" with one row holding
		// the store manager's value, which may be null. Callers read column 0 of the first row.
		MatrixCursor cursor = new MatrixCursor(new String[] { "column1" });
		IStoreRepository storeRepository = DependencyFactory.createStoreRepository();
		String storeAddress = storeRepository.getStoreManager().getActiveStoreAddress();
		AppLog.info(logTag,
				"Android Citrix Receiver, ContentProvider - getActiveWorkSpaceStoreAddress invoked.");
		cursor.addRow(new Object[] { storeAddress });
		return cursor;
	}

	private Cursor queryAthenaPrimaryToken()
	{
		// The token string is copied into the row as returned, with no transformation.
		MatrixCursor cursor = new MatrixCursor(new String[] { "column1" });
		IStoreRepository storeRepository = DependencyFactory.createStoreRepository();
		String athenaToken = storeRepository.getStoreManager().getAthenaPrimaryToken();
		AppLog.info(logTag, "Android Citrix Receiver, ContentProvider - getAthenaPrimaryToken invoked.");
		cursor.addRow(new Object[] { athenaToken });
		return cursor;
	}

	private Cursor queryAthenaSecondaryToken()
	{
		// The same single-cell cursor as the primary token, but filled from
		// getAthenaSecondaryToken.
		MatrixCursor cursor = new MatrixCursor(new String[] { "column1" });
		IStoreRepository storeRepository = DependencyFactory.createStoreRepository();
		String athenaToken = storeRepository.getStoreManager().getAthenaSecondaryToken();
		AppLog.info(logTag,
				"Android Citrix Receiver, ContentProvider - getAthenaSecondaryTokenShareFile invoked.");
		cursor.addRow(new Object[] { athenaToken });
		return cursor;
	}

	private Cursor queryAthenaAuthDomain()
	{
		MatrixCursor cursor = new MatrixCursor(new String[] { "column1" });
		IStoreRepository storeRepository = DependencyFactory.createStoreRepository();
		String authDomain = storeRepository.getStoreManager().getAthenaAuthDomain();
		AppLog.info(logTag, "Android Citrix Receiver, ContentProvider - getAthenaAuthDomain invoked.");
		cursor.addRow(new Object[] { authDomain });
		return cursor;
	}

	private Cursor queryShareFileData()
	{
		MatrixCursor cursor = new MatrixCursor(new String[] { "column1" });
		IStoreRepository storeRepository = DependencyFactory.createStoreRepository();
		String shareFile = storeRepository.getStoreManager().getShareFileData();
		AppLog.info(logTag, "Android Citrix Receiver, ContentProvider - getShareFileData invoked.");
		cursor.addRow(new Object[] { shareFile });
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		// Ignores all arguments and always returns -1; every write goes through insert instead.
		return -1;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		// Stays null for a rejected caller, an unmatched or getter path, or a failed write.
		Uri ret = null;
		try
		{
			final CertificateValidator certValidator = new CertificateValidator();

			// Logs the calling package before validation; this getCallingPackage call can also
			// throw SecurityException, which the catch below handles.
			AppLog.info(logTag, "Android Citrix Receiver, ContentProvider - CallingPackage:  " + getCallingPackage());

			final boolean isCertificateValid = certValidator.validateClient(getContext(), uri,
					getCallingPackage());

			if (!isCertificateValid)
			{
				AppLog.error(logTag, "Not a valid client");
				return null;
			}

			// The even codes 2 to 10 use the "key1" setters, while 51 uses the four named values
			// of the AML flow.
			switch (uriMatcher.match(uri))
			{
				case 2:
					ret = setActiveStoreAddress(uri, values);
					break;
				case 4:
					ret = setAthenaPrimaryToken(uri, values);
					break;
				case 6:
					ret = setAthenaSecondaryToken(uri, values);
					break;
				case 8:
					ret = setAthenaAuthDomain(uri, values);
					break;
				case 10:
					ret = setShareFileData(uri, values);
					break;
				case 51:
					ret = setAthenaDataFromAml(uri, values);
					break;
			}
		}
		catch (SecurityException e)
		{
			AppLog.errorWithThrowable(
					logTag,
					"SecurityException thrown while fetching the Package name of the calling app: "
							+ getCallingPackage() + ". Returning null cursor.", e);
		}

		return ret;
	}

	/**
	 * Update the active workspace store address. Return a URI built from the given one on success.
	 *
	 * @param uri    the URI of the provider
	 * @param values the values to be updated
	 * @return a URI with the scheme, authority and path of the given one if the update is successful, null otherwise
	 */
	private Uri setActiveStoreAddress(Uri uri, ContentValues values)
	{
		// All the "key1" setters read their single value under this same key. When the key is
		// missing, the store is not touched and null is returned.
		final String activeStoreAddressKey = "key1";
		Uri ret = null;
		if (values.containsKey(activeStoreAddressKey))
		{
			String activeStoreAddress = values.getAsString(activeStoreAddressKey);
			IStoreRepository storeRepository = DependencyFactory.createStoreRepository();

			// The store manager's boolean alone decides success; on false no URI is built.
			if (!storeRepository.getStoreManager().setActiveStoreAddress(activeStoreAddress))
			{
				AppLog.error(logTag, "setActiveWorkspaceStoreAddress : FAILED: " + activeStoreAddress);
				return ret;
			}

			AppLog.info(logTag, "setActiveWorkspaceStoreAddress : SUCCEEDED: " + activeStoreAddress);
			// The returned URI copies only the scheme, authority and path, so a query string or
			// fragment on the request is dropped. Example:
			// authority/setActiveWorkspaceStoreAddress?x=1 comes back as
			// authority/setActiveWorkspaceStoreAddress.
			ret = new Uri.Builder().scheme(uri.getScheme()).authority(uri.getAuthority())
					.path(uri.getPath()).build();
		}
		else
		{
			AppLog.debug(logTag, "Active workspace store address not present!");
		}
		return ret;
	}

	/**
	 * Update the Athena auth domain. Return a URI built from the given one on success.
	 *
	 * @param uri    the URI of the provider
	 * @param values the values to be updated
	 * @return a URI with the scheme, authority and path of the given one if the update is successful, null otherwise
	 */
	private Uri setAthenaAuthDomain(Uri uri, ContentValues values)
	{
		// Same "key1" convention as the other single-value setters.
		final String athenaAuthDomainKey = "key1";
		Uri ret = null;
		if (values.containsKey(athenaAuthDomainKey))
		{
			String athenaAuthDomain = values.getAsString(athenaAuthDomainKey);
			IStoreRepository storeRepository = DependencyFactory.createStoreRepository();

			if (!storeRepository.getStoreManager().setAthenaAuthDomain(athenaAuthDomain))
			{
				AppLog.error(logTag, "setAthenaAuthDomain : FAILED");
				return ret;
			}

			AppLog.info(logTag, "setAthenaAuthDomain : SUCCEEDED");
			ret = new Uri.Builder().scheme(uri.getScheme()).authority(uri.getAuthority())
					.path(uri.getPath()).build();
		}
		else
		{
			AppLog.debug(logTag, "Athena auth not present!");
		}
		return ret;
	}

	/**
	 * Update Athena data from the AML flow (aml token, authDomain, serviceUrl, storeUrl)
	 *
	 * @param values {"amlToken", "authDomain", "serviceUrl", "storeUrl"}
	 * @return the same uri if successful. Null otherwise
	 */
	private Uri setAthenaDataFromAml(Uri uri, ContentValues values)
	{
		// Each value is read by name; ContentValues.getAsString gives null for a key that is
		// absent.
		String amlToken = values.getAsString("amlToken");
		String authDomain = values.getAsString("authDomain");
		String serviceUrl = values.getAsString("serviceUrl");
		String storeUrl = values.getAsString("storeUrl");

		IStoreRepository storeRepository = DependencyFactory.createStoreRepository();
		Store store = null;

		// Takes the first store whose address equals storeUrl ignoring case; for example, address
		// "Store-A" matches storeUrl "store-a". An exception from any store input aborts the whole
		// update with null instead of skipping that entry.
		for(IStoreRepository.StoreInput storeInput : storeRepository.getAllStoreInputs())
		{
			try
			{
				Store candidate = storeInput.getStore();
				if(candidate.getAddress().equalsIgnoreCase(storeUrl))
				{
					store = candidate;
					break;
				}
			}
			catch (Exception e)
			{
				AppLog.error(logTag, "!@ exception in setAthenaDataFromAML " + e);
				return null;
			}
		}

		// Gson parses amlToken as JSON into RequestTokenResponse. SsoTokenBuilder then combines it
		// with serviceUrl into the token JSON that is stored as the app-scoped token.
		RequestTokenResponse response = new Gson().fromJson(amlToken, RequestTokenResponse.class);
		String appScopedToken = new SsoTokenBuilder(response, serviceUrl).buildTokenJson();
		// store is the matched entry, or null when no address matched, and is cast to
		// StoreFrontStore either way.
		boolean result = storeRepository.getStoreManager().updateAthenaData((StoreFrontStore) store, appScopedToken, authDomain);

		AppLog.info(logTag, "!@ updated setAthenaDataFromAML " + result);
		// Unlike the "key1" setters, success here returns the request URI unchanged, including any
		// query string.
		return result ? uri:null;

	}

	/**
	 * Update the Athena primary token. Return a URI built from the given one on success.
	 *
	 * @param uri    the URI of the provider
	 * @param values the values to be updated
	 * @return a URI with the scheme, authority and path of the given one if the update is successful, null otherwise
	 */
	private Uri setAthenaPrimaryToken(Uri uri, ContentValues values)
	{
		// The primary token arrives as a plain string under "key1" and is passed to the store
		// manager as is.
		final String athenaTokenKey = "key1";
		Uri ret = null;
		if (values.containsKey(athenaTokenKey))
		{
			String athenaToken = values.getAsString(athenaTokenKey);
			IStoreRepository storeRepository = DependencyFactory.createStoreRepository();

			if (!storeRepository.getStoreManager().setAthenaPrimaryToken(athenaToken))
			{
				AppLog.error(logTag, "setAthenaPrimaryToken : FAILED");
				return ret;
			}

			AppLog.info(logTag, "setAthenaPrimaryToken : SUCCEDED");
			ret = new Uri.Builder().scheme(uri.getScheme()).authority(uri.getAuthority())
					.path(uri.getPath()).build();
		}
		else
		{
			AppLog.debug(logTag, "Athena primary Token not present!");
		}
		return ret;
	}

	/**
	 * Update the Athena secondary token for ShareFile. Return a URI built from the given one on success.
	 *
	 * @param uri    the URI of the provider
	 * @param values the values to be updated
	 * @return a URI with the scheme, authority and path of the given one if the update is successful, null otherwise
	 */
	private Uri setAthenaSecondaryToken(Uri uri, ContentValues values)
	{
		// Same flow as the primary token setter, but it writes through setAthenaSecondaryToken.
		final String athenaTokenKey = "key1";
		Uri ret = null;
		if (values.containsKey(athenaTokenKey))
		{
			String athenaToken = values.getAsString(athenaTokenKey);
			IStoreRepository storeRepository = DependencyFactory.createStoreRepository();

			if (!storeRepository.getStoreManager().setAthenaSecondaryToken(athenaToken))
			{
				AppLog.error(logTag, "setAthenaSecondaryTokenShareFile : FAILED");
				return ret;
			}

			AppLog.info(logTag, "setAthenaSecondaryTokenShareFile : SUCCEEDED");
			ret = new Uri.Builder().scheme(uri.getScheme()).authority(uri.getAuthority())
					.path(uri.getPath()).build();
		}
		else
		{
			AppLog.debug(logTag, "Athena secondary Token for ShareFile not present!");
		}
		return ret;
	}

	/**
	 * Update the ShareFile data. Return a URI built from the given one on success.
	 *
	 * @param uri    the URI of the provider
	 * @param values the values to be updated
	 * @return a URI with the scheme, authority and path of the given one if the update is successful, null otherwise
	 */
	private Uri setShareFileData(Uri uri, ContentValues values)
	{
		// The value is stored through setShareFileData as one string, and the getShareFileData
		// path reads it back the same way.
		final String shareFileDataKey = "key1";
		Uri ret = null;
		if (values.containsKey(shareFileDataKey))
		{
			String shareFileData = values.getAsString(shareFileDataKey);
			IStoreRepository storeRepository = DependencyFactory.createStoreRepository();

			if (!storeRepository.getStoreManager().setShareFileData(shareFileData))
			{
				AppLog.error(logTag, "setShareFileData : FAILED");
				return ret;
			}

			AppLog.info(logTag, "setShareFileData : SUCCEEDED");
			ret = new Uri.Builder().scheme(uri.getScheme()).authority(uri.getAuthority())
					.path(uri.getPath()).build();
		}
		else
		{
			AppLog.debug(logTag, "ShareFile data not present!");
		}
		return ret;
	}
}
