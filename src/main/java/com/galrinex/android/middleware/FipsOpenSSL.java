package com.galrinex.android.middleware;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 *	Loads local, FIPS mode, OpenSSL libraries (i.e. from the application's native lib directory)
 */
public class FipsOpenSSL implements OpenSSL {

	/**
	 * Prefix for log and exception messages so they name this class and its constructor.
	 */
	private final static String ObjName = "FipsOpenSSL::";
	private final static String TAG = "galriNex";

	/**
	 * Stays null only if the constructor throws, so a built instance always holds the application
	 * context.
	 */
	private Context appContext = null;



	/**
	 * Loads the FIPS libraries from the application's native lib directory under their renamed ('.1.0.0') names.
	 * If a renamed library is not there, the library is copied (and renamed) from the native lib directory into
	 * the application's 'files' directory and loaded from there.
	 *
	 * @param context Context used to obtain the application context
	 */
	public FipsOpenSSL(Context context) {

		// Set by either null check below; a non-null value makes the constructor throw after the
		// load loop is skipped.
		String errorMessage = null;

		if (context != null) {

			appContext = context.getApplicationContext();

			if (appContext != null) {

				String nativeLibDirPath = appContext.getApplicationInfo().nativeLibraryDir;
				String appFilesDirPath = appContext.getFilesDir().getAbsolutePath();

				String libName;
				// libcrypto is loaded before libssl, so libssl can resolve its symbols against the
				// crypto library already in the process.
				String[] libs = { "libcrypto.so", "libssl.so" };
				// Suffix added to each library name; the renamed copies are what get loaded, never
				// the plain '.so' files.
				String libExt = ".1.0.0";

				for (int i = 0; i < libs.length; i++) {

					libName = libs[i];

					// Renamed library already in the native lib directory, which takes priority
					// over any copy in the files directory.
					String copyLibPath = nativeLibDirPath + "/" + libName + libExt;
					File copyFileLib = new File(copyLibPath);

					String nativePath = nativeLibDirPath + "/" + libName;
					File currentCryptoLib = new File(nativePath);

					String filesPath = appFilesDirPath + "/" + libName + libExt;
					File filesFileLib = new File(filesPath);
					// =============== END Setup Paths

					/**
					 * 1) Attempt to load the renamed library from the application's native lib directory, if it's not there then...
					 * 2) Attempt to copy the library from the native lib directory into the application's 'files directory'
					 *    (renaming it), and then load the library it copied
					 */
					if (copyFileLib.exists()) {

						// renamed library is already in the native lib directory, load it
						try {
							// A load failure is only logged, so the constructor can return with
							// neither library loaded.
							System.load(copyFileLib.getAbsolutePath());
						} catch (UnsatisfiedLinkError e) {

							Log.w(TAG, ObjName + "FipsOpenSSL " + String.format("Could not load the crypto library (%s): %s", copyFileLib.getAbsolutePath(), e.getMessage()));
						}

					} else {

						// Before copying the installed library, short-circuit out if it does not exist
						if (!currentCryptoLib.exists()) {
							Log.i(TAG, ObjName + "FipsOpenSSL " + String.format("%s was not found in the APK", currentCryptoLib.getAbsolutePath()));
							// A missing library is skipped rather than treated as an error; the
							// other library is still tried.
							continue;
						}

						// copy and rename the library into the application's 'files' directory (library name has '.1.0.0' appended to it), unless a file is already there
						try {
							// createNewFile returns true only when it made an empty file; a file
							// left by an earlier run is copied again when its size differs from
							// the installed library, so a copy that was cut short is redone.
							boolean exists = filesFileLib.createNewFile() || filesFileLib.length() != currentCryptoLib.length();

							if (exists) {

								FileOutputStream fos = new FileOutputStream(filesFileLib);
								try {
								FileInputStream fis_nativePath = new FileInputStream(currentCryptoLib);
								try {

								// Copies in 8 KiB chunks; read returns -1 at end of file, and only
								// the bytes read are written each time.
								byte[] buffer = new byte[8 * 1024];

								int read = 0;
								while ((read = fis_nativePath.read(buffer)) != -1) {
									fos.write(buffer, 0, read);
								}

								} finally {
									fis_nativePath.close();
								}
								fos.flush();
								} finally {
									fos.close();
								}
							}

						} catch (IOException e) {
							// Copy failures abort the whole constructor, unlike load failures,
							// which are only logged.
							throw new LoadOpenSSLException(ObjName + "FipsOpenSSL " +
									String.format("Failed to copy and rename OpenSSL library from %s to %s", currentCryptoLib.getAbsolutePath(), filesFileLib.getAbsolutePath()), e);
						}

						// Load the library from the application's 'files' directory
						try {
							// Loads the copy even when the copy step was skipped because the file
							// already existed.
							System.load(filesFileLib.getAbsolutePath());
						} catch (UnsatisfiedLinkError e) {

							Log.w(TAG, ObjName + "FipsOpenSSL " + String.format("Could not load the crypto library (%s): %s", filesFileLib.getAbsolutePath(), e.getMessage()));
						}
					}
				}

			} else {
				errorMessage = "getApplicationContext() on provided context returned 'null' !!!";
			}

		} else {
			errorMessage = "FipsOpenSSL received a null 'context'";
		}

		// Thrown only for a null context or null application context; missing or unloadable
		// libraries never reach here.
		if (errorMessage != null) {
			throw new LoadOpenSSLException(ObjName + "FipsOpenSSL " + String.format("Failed to load OpenSSL libraries: %s", errorMessage));
		}
	}



	/**
	 * Application context
	 */
	@Override
	public Context getContext() {
		return appContext;
	}
}
