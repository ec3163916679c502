/*
 * Executes one authenticated HTTP request by looping over a LoopingAuthManRequest delegate. Each
 * pass has the delegate prepare and build a fresh request, client and context, sends the request,
 * and lets shouldRetry decide whether to go again.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.RequestExecutor;
import com.pelvaro.auth.RetryHandler;
import com.pelvaro.auth.exceptions.AuthManException;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.HttpContext;

public class AuthManRequestImpl implements RequestExecutor
{
	private RetryHandler delegate;

	public AuthManRequestImpl(HttpRequestBase req, InternalRequestParams inreq) throws AuthManException
	{
		AuthUtils.logFormattedInfo("AuthManRequestImpl created for store (%s) and URL '%s'", inreq.getStoreName(), req.getURI());
		delegate = new LoopingAuthManRequest(req, inreq);
	}

	@Override
	public HttpResponse execute() throws AuthManException
	{
		HttpResponse response = null;
		final String METHOD = "AuthManRequestImpl.execute";
		OperationTimer timer = new OperationTimer(METHOD);
		AuthUtils.logTrace(METHOD+" starts");
		IOException exc = null;
		try
		{
			// Send the request repeatedly until the delegate no longer asks for a retry.
			while (true)
			{
				// Request and context are rebuilt on every pass, so no retry reuses an object from
				// the previous attempt.
				delegate.prepare();
				HttpRequestBase req = delegate.createRequest();
				HttpClient client = delegate.getHttpClient();
				response = null;
				exc = null;
				HttpContext context = delegate.createContext();
				try
				{
					httpmonitor.HttpInterceptor.beforeRequest(req);
					response = client.execute(req, context);
					httpmonitor.HttpInterceptor.afterResponse(req, response);
				}
				catch (IOException x)
				{
					// The IOException is not thrown; it goes to shouldRetry. If that declines, the
					// loop ends and execute returns a null response.
					exc = x;
				}
				if (delegate.shouldRetry(response, exc))
				{
					continue;
				}
				break;
			}
		}
		catch (AuthManException a)
		{
			throw a;
		}
		catch (Throwable t)
		{
			// Anything else is logged with its stack trace and rethrown; the finally block logs
			// the duration in every case.
			AuthUtils.logFormattedInfo("AuthManRequestImpl.execute caught unexpected Throwable: %s", AuthUtils.stackTraceOf(t));
			throw t;
		}
		finally
		{
			AuthUtils.logTrace(METHOD+" finishes");
			timer.logDuration();
		}
		return response;
	}
}
