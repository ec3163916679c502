/*
 * Handles incoming protocol URLs for client detection and session launch. handleUrl parses the URL
 * into a parameter map with the parser from createParameterParser and then branches on its
 * "action" value. "detect" posts a form body with protocol and app version fields to the detection
 * URL, and "launch" fetches file content from the ICA URL and passes it with the gateway host to
 * the view. Requests go through the sender from createHttpClient with a primary and a fallback
 * URL. The protected factory methods and getHdxVersion let a subclass substitute the parser, the
 * sender and the reported version.
 */
package com.pelvaro.client.Receiver.presenters;

import android.net.Uri;

import analytics.AnalyticsTracker;

import com.pelvaro.client.Receiver.ProtocolHandler.DefaultProtocolSender;
import com.pelvaro.client.Receiver.ProtocolHandler.ProtocolHandlerException;
import com.pelvaro.client.Receiver.ProtocolHandler.ProtocolResponse;
import com.pelvaro.client.Receiver.ProtocolHandler.ProtocolSender;
import com.pelvaro.client.Receiver.ProtocolHandler.ProtocolUrlHandler;
import com.pelvaro.client.Receiver.ProtocolHandler.ReceiverProtocolHandler;
import com.pelvaro.client.Receiver.ProtocolHandler.ReceiverProtocolHandler.ProtocolUrls;
import com.pelvaro.client.Receiver.contracts.ProtocolView;
import com.pelvaro.client.Receiver.contracts.UrlCallback;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.AppLog;

import java.util.HashMap;
import java.util.Objects;

public class ProtocolHandlerPresenter implements UrlCallback {

	final private ProtocolView view;

	public ProtocolHandlerPresenter(ProtocolView view) {
		this.view = view;
	}

	/**
	 * Sends the detection report and only logs the outcome: a missing primary URL or a status
	 * other than 200 goes to logError and is not thrown. A missing ticket throws
	 * NullPointerException before anything is encoded or sent. A missing staTicket is passed on as
	 * null.
	 */
	private void postHdxDetectionStatus(HashMap params, ProtocolUrlHandler parameterParser, ProtocolSender sender) throws ProtocolHandlerException {
		HashMap<String, String> queryParameters = new HashMap<String, String>();
		queryParameters.put("protocolVersion", "1");
		queryParameters.put("hdxVersion", getHdxVersion());
		queryParameters.put("hdxIsPassthrough", "False");
		queryParameters.put("hdxIsPassthroughVariable", "False");
		Object ticket = params.get("ticket");
		Objects.requireNonNull(ticket);
		queryParameters.put("ticket", (String) ticket);

		String requestBody = parameterParser.encodeQuery(queryParameters);

		ProtocolUrls urls = parameterParser.getDetectionUrls(params, parameterParser.getAuthority());
		if (null != urls.getPrimaryUrl()) {
			ProtocolResponse response = sender.sendReport(urls.getPrimaryUrl(), requestBody, (String) params.get("staTicket"), urls.getFallbackUrl());
			if (response.getStatusCode() == 200) {
				AnalyticsTracker.getInstance().trackEvent("Auto_Launch_Ica", "Action", "Detect");
				logInfo("PostHdxDetectionStatus: Client Detection successful, Status:" + response.getBody());
			} else {
				logError("PostHdxDetectionStatus: Client detection failed:" + response.getBody());
			}
		} else {
			logError("PostHdxDetectionStatus: Response URL is null.");
		}
	}

	/**
	 * Returns the response body only for status 200. A missing primary URL or any other status is
	 * logged and yields null, which handleUrl passes on to the view unchanged.
	 */
	private String requestIcaFromServer(HashMap params, ProtocolUrlHandler parameterParser, ProtocolSender sender) throws ProtocolHandlerException {
		HashMap<String, String> queryParameters = new HashMap<String, String>();
		Object ticket = params.get("ticket");
		Objects.requireNonNull(ticket);
		queryParameters.put("ticket", (String) ticket);

		String requestBody = parameterParser.encodeQuery(queryParameters);

		ProtocolUrls urls = parameterParser.getIcaFileUrls(params, parameterParser.getAuthority());
		if (null != urls.getPrimaryUrl()) {
			ProtocolResponse response = sender.sendReport(urls.getPrimaryUrl(), requestBody, (String) params.get("staTicket"), urls.getFallbackUrl());
			if (response.getStatusCode() == 200) {
				AnalyticsTracker.getInstance().trackEvent("Auto_Launch_Ica", "Action", "Launch");
				logInfo("requstIcaFromServer: Get Ica file from server is successful.");
				return response.getBody();
			} else {
				logError("requstIcaFromServer: Get Ica file from server has failed:" + response.getBody());
			}
		} else {
			logError("PostHdxDetectionStatus: Response URL is null.");
		}
		return null;
	}

	@Override
	public void handleUrl(String url) throws Exception {
		ProtocolUrlHandler parameterParser = createParameterParser();
		ProtocolSender sender = createHttpClient();

		HashMap<String, Object> params = null;
		params = parameterParser.parseUrl(url);

		String action = null;
		if (null != params.get("action")) {
			action = (String) params.get("action");
		}

		if (null != action) {
			// Actions match case-sensitively, so "Detect" or "LAUNCH" reaches the unknown-action
			// branch.
			if (action.equals("detect")) {
				postHdxDetectionStatus(params, parameterParser, sender);
			} else if (action.equals("launch")) {
				String icaFileContent = requestIcaFromServer(params, parameterParser, sender);
				// The ICA URLs are derived again here only to take the host of the primary URL,
				// without its scheme, port or path.
				ProtocolUrls urls = parameterParser.getIcaFileUrls(params, parameterParser.getAuthority());
				// A null primary URL, already logged by requestIcaFromServer, yields a null
				// gateway host.
				String primaryUrl = urls.getPrimaryUrl();
				String gateWayAddress = null != primaryUrl ? Uri.parse(primaryUrl).getHost() : null;
				// The view is called even when the fetch returned null, so openProtocolLink must
				// cope with null content.
				view.openProtocolLink(icaFileContent, gateWayAddress);
			} else {
				logError("executeProtocolHandler: Unknown action");
			}
		} else {
			logError("executeProtocolHandler: action argument in parameter block was null");
		}
	}

	protected ProtocolSender createHttpClient() {
		return new DefaultProtocolSender();
	}

	protected ProtocolUrlHandler createParameterParser() {
		return new ReceiverProtocolHandler();
	}

	protected String getHdxVersion() {
		return AndroidUtil.getAppVersionName();
	}

	void logError(String message) {
		AppLog.error("PHPresenter", message);
	}

	void logInfo(String message) {
		AppLog.info("PHPresenter", message);
	}
}
