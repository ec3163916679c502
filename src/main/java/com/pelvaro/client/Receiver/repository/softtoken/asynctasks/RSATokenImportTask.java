/*
 * Imports an RSA SecurID software token into the library's store and, after a successful import,
 * deletes the tokens that were stored before it. executeUseCase takes a snapshot of the current
 * tokens, imports either from a URI string handed straight to the library or from a file, deletes
 * the snapshot only when the import code is 0, and passes the code to the callback. Codes 1 to 10
 * each stand for one specific library failure, and 11 stands for any other library failure.
 */
package com.pelvaro.client.Receiver.repository.softtoken.asynctasks;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.util.AppLog;
import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DatabaseFullException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.exceptions.WrongFormFactorException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import org.apache.commons.io.FileUtils;

public class RSATokenImportTask extends UseCase<RSATokenImportParams.RSATokenImportRequest, RSATokenImportParams.RSATokenImportResponse> {

	/**
	 * Selects the import path in executeUseCase: the HTTP source passes the URI string to the
	 * library's CTF import, and the content source imports from a file.
	 */
	public enum TokenSource {
		TokenSourceHttpUri,
		TokenSourceContentUri
	}

	/**
	 * Deletes each listed token by serial number and returns true only when every deletion
	 * succeeds; the first library failure is logged and ends the loop, so earlier tokens stay
	 * deleted and later ones remain.
	 */
	private boolean deleteTokens(Context context, ArrayList<TokenMetadata> tokens) {
		boolean res = false;
		try {
			AndroidSecurIDLib lib = new AndroidSecurIDLib(context);
			for (TokenMetadata token : tokens) {
				lib.deleteToken(token.getSerialNumber());
			}
			res = true;
		} catch (SecurIDLibException e) {
			AppLog.error("RSATokenImportTask", AppLog.getStackTrace(e));
		}
		return res;
	}

	/**
	 * Returns a snapshot of the stored tokens, or an empty list after logging a library failure,
	 * so callers never get null; with an empty snapshot nothing is deleted after an import.
	 */
	private ArrayList<TokenMetadata> getTokenList2(Context context) {
		ArrayList<TokenMetadata> tokenDetailsArray = null;
		try {

			Enumeration<TokenMetadata> tokens = new AndroidSecurIDLib(context).getTokenList();
			tokenDetailsArray = Collections.list(tokens);
		} catch (SecurIDLibException e) {
			AppLog.error("RSATokenImportTask", AppLog.getStackTrace(e));
		}

		if(tokenDetailsArray == null)
		{
			tokenDetailsArray = new ArrayList<TokenMetadata>();
		}
		return tokenDetailsArray;
	}

	/**
	 * Imports with importTokenFromCtf, converting the password to bytes in the platform default
	 * charset, and maps each failure type to its code through the catch chain below.
	 */
	private int importFromHttpUri(Context context, String tokenUri, String passwordString) {
		// Starts at 11, so a SecurIDLibException not matched by a more specific catch is swallowed
		// and reported as 11.
		int res = 11;
		try {
			new AndroidSecurIDLib(context).importTokenFromCtf(tokenUri, passwordString.getBytes());
			res = 0;
		} catch (InvalidParameterException e) {
			res = 1;
		} catch (DecryptFailException e) {
			res = 2;
		} catch (DeviceIDInaccessibleException e) {
			res = 3;
		} catch (InvalidDeviceBindingException e) {
			res = 4;
		} catch (WrongFormFactorException e) {
			res = 5;
		} catch (UnsupportedTokenFormatException e) {
			res = 6;
		} catch (ExpiredTokenException e) {
			res = 7;
		} catch (DatabaseException e) {
			res = 8;
		} catch (DatabaseFullException e) {
			res = 9;
		} catch (TokenImportFailureException e) {
			res = 10;
		} catch (SecurIDLibException e) {
		}
		return res;
	}
	
	/**
	 * Uses the same code mapping as importFromHttpUri but reads the token from a file: a file
	 * URI's path is used directly, while content URI data is first copied to the cache. An
	 * IOException from creating or filling that copy reports 10, the same as a library import
	 * failure.
	 */
	private int importFromContentUri(Context context, String tokenUri, String passwordString) {
		int res = 11;
		try {
			Uri uri = Uri.parse(tokenUri);
			File f = new File(uri.getPath());
			// A content URI's path names no file: its data is copied to a token file in the cache,
			// which the library then reads as it reads a file URI's.
			if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
				// createTempFile chooses a unique name in the cache directory, so repeated imports
				// never share a copy.
				f = File.createTempFile("rsasofttoken", ".sdtid", context.getCacheDir());
				// try-with-resources closes the content stream even when the copy fails.
				try (InputStream in = context.getContentResolver().openInputStream(uri)) {
					FileUtils.copyInputStreamToFile(in, f);
				}
			}
			new AndroidSecurIDLib(context).importTokenFromFile(f.getAbsolutePath(), passwordString.getBytes());
			res = 0;
		} catch (InvalidParameterException e) {
			res = 1;
		} catch (DecryptFailException e) {
			res = 2;
		} catch (DeviceIDInaccessibleException e) {
			res = 3;
		} catch (InvalidDeviceBindingException e) {
			res = 4;
		} catch (WrongFormFactorException e) {
			res = 5;
		} catch (UnsupportedTokenFormatException e) {
			res = 6;
		} catch (ExpiredTokenException e) {
			res = 7;
		} catch (DatabaseException e) {
			res = 8;
		} catch (DatabaseFullException e) {
			res = 9;
		} catch (TokenImportFailureException | IOException e) {
			res = 10;
		} catch (SecurIDLibException e) {
		}
		AppLog.debug("RSATokenImportTask", "The import result code is: '" + res + "'");
		return res;
	}

	/**
	 * 0 is the only code that reaches onSuccess; every other code, 11 included, goes to onError.
	 */
	public void dispatchResult(Integer result) {
		RSATokenImportParams.RSATokenImportResponse response = new RSATokenImportParams.RSATokenImportResponse(result);
		if (result == 0)
			getUseCaseCallback().onSuccess(response);
		else
			getUseCaseCallback().onError(response);
	}

	@Override
	protected void executeUseCase() {
		// Stays 1 when tokenSource matches neither branch, so an unknown source is reported as
		// error 1.
		int ret = 1;
		RSATokenImportParams.RSATokenImportRequest request = getRequest();

		// Taken before the import, so the list holds only the tokens stored before this request.
		ArrayList<TokenMetadata> tokens = getTokenList2(request.context);
		
		if( request.tokenSource == TokenSource.TokenSourceContentUri )
		{
			ret = importFromContentUri(request.context, request.tokenUri, request.password);		
		}
		else if ( request.tokenSource == TokenSource.TokenSourceHttpUri)
		{
			ret = importFromHttpUri(request.context, request.tokenUri, request.password);
		}
		
		// If import is successful, delete the previously stored tokens now.
		if( 0 == ret )
		{
			// The boolean result is ignored, so a failed deletion still reports the import as a
			// success.
			deleteTokens(request.context, tokens);
		}
		
		dispatchResult(ret);
	}

}
