/*
 * Writes an Apache HttpClient request or response to MvpnLogger at debug level, framed by START
 * and END marker lines under one tag. Header values are printed only when Helper.isDebugEnabled()
 * is true; otherwise each value is replaced by "...". In that same mode, the HttpParams object's
 * declared fields are read by reflection and logged one per line.
 */
package app.mitm;

import com.pelvaro.mvpn.MAM.Android.AuthSSO.proxy.Helper;

import java.lang.reflect.Field;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.params.HttpParams;

import clientcert.MvpnLogger;

public class HttpDebugLogger {

	private static MvpnLogger log = 
			MvpnLogger.getInstance();
	
	
	public static void logRequest(HttpRequest request)
	{
		log.logDebug("MVPN-MITM-HttpUtils",
				"--------Request START--------");
		log.logDebug("MVPN-MITM-HttpUtils",
				"Request status = " + request.getRequestLine());
		// headers
		for (Header header : request.getAllHeaders()) {
			// The debug check runs once per header, so masking is decided for each line.
			if (Helper.isDebugEnabled()) {
				log.logDebug("MVPN-MITM-HttpUtils",
						"Header: " + header.getName() + " = " + header.getValue());
			} else {
				log.logDebug("MVPN-MITM-HttpUtils",
						"Header: " + header.getName() + " = ...");
			}
		}

		// Params
		if (Helper.isDebugEnabled()) {
			Field fields[];
			HttpParams params = request.getParams();
			// extract the params
			fields = params.getClass().getDeclaredFields();
			for (int i = 0; i < fields.length; i++) {
				Field fld = null;
				fld = fields[i];
				fld.setAccessible(true);
				// Each field is handled on its own: an IllegalAccessException or
				// IllegalArgumentException is logged and the loop moves on to the next field.
				try {
					log.logDebug("MVPN-MITM-HttpUtils",
							"Param: " + fld.getName() + " = " + fld.get(params) + "\n");
				} catch (IllegalAccessException ex) {
					log.logErrorWithThrowable(
							"MVPN-MITM-HttpUtils", "Illegal access", ex);
				} catch (IllegalArgumentException ex) {
				    log.logErrorWithThrowable("MVPN-MITM-HttpUtils",
							"Illegal argument", ex);
				}
			}
		}

		log.logDebug("MVPN-MITM-HttpUtils",
				"--------Request END--------");
	}
	
	public static void logResponse(HttpResponse response)
	{
		// The status line is logged once before the START marker and again inside the block.
		log.logDebug("MVPN-MITM-HttpUtils",
				response.getStatusLine().toString());
		log.logDebug("MVPN-MITM-HttpUtils",
				"--------Response START --------");
		log.logDebug("MVPN-MITM-HttpUtils",
				"Response status = " + response.getStatusLine());
		// headers
		for (Header header : response.getAllHeaders()) {
			if (Helper.isDebugEnabled()) {
				log.logDebug("MVPN-MITM-HttpUtils",
						"Header: " + header.getName() + " = " + header.getValue());
			} else {
				log.logDebug("MVPN-MITM-HttpUtils",
						"Header: " + header.getName() + " = ...");
			}
		}

		// Params
		if (Helper.isDebugEnabled()) {
			Field fields[];
			HttpParams params = response.getParams();
			// extract the params
			fields = params.getClass().getDeclaredFields();
			for (int i = 0; i < fields.length; i++) {
				Field fld = null;
				fld = fields[i];
				fld.setAccessible(true);
				try {
					log.logDebug("MVPN-MITM-HttpUtils", "Field Name: "
							+ fld.getName() + " = "
							+ fld.get(params) + "\n");
				} catch (IllegalAccessException ex) {
					log.logErrorWithThrowable(
							"MVPN-MITM-HttpUtils", "Illegal access", ex);
				} catch (IllegalArgumentException ex) {
				    log.logErrorWithThrowable(
							"MVPN-MITM-HttpUtils", "Illegal argument", ex);
				}
			}
		}
		log.logDebug("MVPN-MITM-HttpUtils",
				"--------Response END --------");
	}
}
