package com.pelvaro.sdk.analytics.dispatch;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvaro.sdk.analytics.state.AnalyticsState;
import com.pelvaro.sdk.googleanalytics.exception.GoogleAnalyticsException;
import com.pelvaro.sdk.logging.api.Logger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Google Analytic recording for an Android service process. Queued hits are
 * pushed from a background thread as Google Analytics batch packets using
 * plain Java networking; the Google Analytics library is bypassed.
 */
class AnalyticsDispatcher
{
	static private Logger logger = Logger.getLogger("AnalyticsSvc");
	static private final Object lock = new Object();

	static private String clientId = null;
	static private String locale;

	// Queued hits.
	private static ArrayList<QueuedHit> pendingHits_ = new ArrayList<QueuedHit>();

	private static boolean initialized = false;
	private static Thread sendThread = null;
	
    // Max age of hits.
    private static final long maxHitAgeMillis = TimeUnit.HOURS.toMillis(4);
    
    private static int encodeHit(Context context, QueuedHit qh, long curTime,
            ByteArrayOutputStream buff) {
        // curTime is taken once per sendHits call, so every hit in one pass is aged against the
        // same instant.
        if ((curTime - qh.timestamp) > maxHitAgeMillis) {
            return -2; // Expired
        }
        try {
            buff.reset();
            if(writeHit(buff, qh, context)) {
                // Hits over 8192 bytes are reported as -3. The buffer still holds the encoded hit,
                // so the caller can log it before resetting.
                return (buff.size() > 8192) ? -3 : 1; // Too big
            } else {
                return 0; // Error
            }
        } catch (IOException e) {
            logger.warning("IOException1: Abort sending remaining entries");
            return -1; // IOException
        }
    }
	
	static void runWorker()
	{
	    runLoop();
	}
	
	// Must be called once with valid context
	private static void initialize(Context context) {
		locale = Locale.getDefault().toString();
		
		// Get the ClientId
		if(clientId == null) {
			// The client id is persisted so it stays the same across restarts. A new UUID is made
			// only when the stored value is missing or empty.
			SharedPreferences prefs = context.getSharedPreferences("ctxmdx_analytics", Context.MODE_PRIVATE);
			String newClientId = prefs.getString("cid", null);
			if (TextUtils.isEmpty(newClientId)) {
				newClientId = UUID.randomUUID().toString();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("cid", newClientId);
				editor.apply();
			}
			clientId=newClientId;
		}
		
		logger.info("GoogleAnalytics initialized for "+AnalyticsState.getAppLabel(context)+":\n" +
				"                                                                                            version = "+AnalyticsState.getVersionName(context)+",\n" +
				"                                                                                            pkgname = "+AnalyticsState.getPackageName(context)+",\n" +
				"                                                                                            cid     = "+clientId);
	} 
	
	static void setClientId(Context context, String newCid) {
		// Empty or unchanged ids are ignored. apply() writes the preference asynchronously, while
		// the in-memory id changes immediately.
		if (!TextUtils.isEmpty(newCid) && !newCid.equals(clientId)) {
			SharedPreferences prefs = context.getSharedPreferences("ctxmdx_analytics", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("cid", newCid);
			editor.apply();
			
			clientId = newCid;
			logger.info("GoogleAnalytics cid set to "+clientId);
		}
	}

	/**
	 * Iterate through a list of QueuedHit objects, validate, and append kvp params for each hit. Call
	 * sendBatch each time a batch is full or if there are no more items and the
	 * batch is not empty.
	 * @param context - context to pass to queuedHit objects in order to get some params
	 * @param queuedHits - list of QueuedHit objects that need to be sent to analytics server
	 */
	private static void sendHits(Context context, List<QueuedHit> queuedHits)
	{
	    long curTime = System.currentTimeMillis();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        ByteArrayOutputStream sendBuffer = new ByteArrayOutputStream();
        int expiredHits = 0;
		int hitCount = 0;
		
		hits:
		for(Iterator<QueuedHit> itHit=queuedHits.iterator(); itHit.hasNext(); )
		{
			QueuedHit qh = itHit.next();
			switch(encodeHit(context, qh, curTime, buffer)) {
			case -3:
			    logger.warning("Dropping Google Analytics entry (too large) = " + buffer.toString());
			    buffer.reset();
	            break;
            case -2:
                ++expiredHits;
                break;
            case -1: // Better stop now. IOError which is bad.
                // Zeroing hitCount stops the partial batch from being sent after an I/O error. The
                // remaining drained hits are not re-queued, so they are lost.
                hitCount = 0;
                break hits;
            case 0:  // Other errors. Don't care.
                break;
            case 1:  // Normal case.
                // The full-batch check and the copy both happen inside canAppend. hitCount counts
                // hits held in the current batch; after a full-batch send only this hit remains.
                if (canAppend(buffer, sendBuffer, hitCount)) {
                    hitCount = (sendBuffer.size() == buffer.size()) ? 1 : hitCount + 1;
                } else {
                    // As with the I/O case, zeroing hitCount skips the trailing send. The hits
                    // left in the drained list are dropped.
                    hitCount = 0;
                    break hits; // If appending failed, stop.
                }
                break;
			}

		} // for 
        if (expiredHits > 0) {
            logger.info("Found " + expiredHits + " expired analytic entries that were dropped");
        }
		// Sends whatever is left after the loop. The result is not checked because nothing is
		// retried.
		if(hitCount > 0){
			logger.info("Sending batch size of " + hitCount + " data entries (" + sendBuffer.size() + " bytes)");
			sendBatch(sendBuffer);
		}
	} // sendHits
	
	static void queueHit(Bundle params, String trackingId) {
		synchronized (lock) {
			pendingHits_.add(new QueuedHit(params, trackingId));
			// The worker starts lazily on the first hit. runLoop clears sendThread when it ends,
			// so a later hit starts a new thread.
			if(sendThread==null) {
				startThread();
			}
		} // synchronized
	} // queueHit

    // Writes one URL-encoded name=value pair, prefixed with '&' unless it is the first.
    private static void appendParam(ByteArrayOutputStream buff, boolean firstParam, String name, String valueRaw)
            throws IOException {
        StringBuilder sb = new StringBuilder();
        if (!firstParam) {
            sb.append('&');
        }
        // getBytes uses the platform charset. URL-encoded text is plain ASCII, so the bytes come
        // out the same.
        buff.write(sb.append(URLEncoder.encode(name, "UTF-8"))
               .append('=')
               .append(URLEncoder.encode(valueRaw, "UTF-8"))
               .toString()
               .getBytes());
    }
    
    private static boolean sendFullBatch(int hitCount, ByteArrayOutputStream buffer) {
        logger.info("Full batch: sending batch size of " + hitCount + 
                " data entries (" + buffer.size() + " bytes)");
        boolean fSuccess = sendBatch(buffer);
        if (!fSuccess) {
            logger.warning("Abort sending remaining entries");
        }
        // The buffer is cleared whether or not the send succeeded, so a failed batch is not
        // resent.
        buffer.reset();
        return fSuccess;
    }
    
	private static boolean sendBatch(ByteArrayOutputStream buffer){
		logger.enter("sendBatch");
        // Tags this thread's socket traffic with the thread id, so network usage can be attributed
        // to it.
        TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
        HttpURLConnection urlConnection = null;
        String url = null;
        boolean fRet = false;
        try {
            Uri.Builder builder = new Uri.Builder();
            // The "analytics.scheme" and "analytics.host" settings point a run at another collector.
            builder.scheme(System.getProperty("analytics.scheme", "https"))
                    .encodedAuthority(System.getProperty("analytics.host", "www.google-analytics.com"))
                    .path("batch");
            url = builder.toString();
            
            URL urlObj = new URL(url);
            urlConnection = (HttpURLConnection) urlObj.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.connect();
            BufferedOutputStream bos=new BufferedOutputStream(urlConnection.getOutputStream());
            bos.write(buffer.toByteArray());
            bos.close();
            
            int httpRc = urlConnection.getResponseCode();
            // Only the listed 2xx codes count as success. Any other code returns false.
            switch (httpRc) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                case HttpURLConnection.HTTP_ACCEPTED:
                case HttpURLConnection.HTTP_NOT_AUTHORITATIVE:
                case HttpURLConnection.HTTP_NO_CONTENT:
                case HttpURLConnection.HTTP_RESET:
                case HttpURLConnection.HTTP_PARTIAL:
                    logger.info("GoogleAnalytics response = " + httpRc);
                    fRet = true;
                    break;
    
                default:
                    logger.warning("GoogleAnalytics response = " + httpRc);
                    break;
            }
        }
        catch(MalformedURLException e) {
            logger.error("Malformed URL for GoogleAnalytics = " + url);
        }
        catch(IOException e) {
            logger.warning("IOException sending to GoogleAnalytics = " + url);
        }
        finally {
            // Disconnects on every path, including failures.
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        
        logger.exit("sendBatch", fRet);
        return fRet;
	}
	
	private static boolean writeHit(ByteArrayOutputStream buffer, QueuedHit q, Context context) throws IOException {
		boolean shouldProceed = false;
		Bundle params = q.params;
		if(params != null) {
			shouldProceed = true;

			// Hits older than maxHitAgeMillis are only warned about here
			long hitTime = System.currentTimeMillis() - q.timestamp;
			if(hitTime < 0){
				logger.warning("HitTime is in the future (clock change?)... setting to 1 from "+hitTime);
				hitTime = 1;
			} else if(hitTime > maxHitAgeMillis) {
				logger.warning("HitTime may be too old for GoogleAnalytics to accept it = "+hitTime);
			}
			
			// "v" is written first with firstParam true, so the line has no leading '&'. Each hit
			// becomes one newline-terminated line, one hit per line in the batch body.
			AnalyticsDispatcher.appendParam(buffer, true, "v", String.valueOf(1));
			AnalyticsDispatcher.appendParam(buffer, false, "tid", q.trackingId);
			AnalyticsDispatcher.appendParam(buffer, false, "cid", clientId);
			AnalyticsDispatcher.appendParam(buffer, false, "t", params.getString("t"));
			// qt is the queue time in milliseconds. If the clock moved backwards, it was already
			// clamped to 1 above.
			AnalyticsDispatcher.appendParam(buffer, false, "qt", String.valueOf(hitTime));
			AnalyticsDispatcher.appendParam(buffer, false, "ds", "AnalyticsSvc");
			AnalyticsDispatcher.appendParam(buffer, false, "an", AnalyticsState.getAppLabel(context));
			AnalyticsDispatcher.appendParam(buffer, false, "aid", AnalyticsState.getPackageName(context));
			AnalyticsDispatcher.appendParam(buffer, false, "av", AnalyticsState.getVersionName(context));
			AnalyticsDispatcher.appendParam(buffer, false, "ul", locale);
			for(String key : params.keySet()) {
				// Don't copy t because it was copied earlier. Don't copy level.
				if(!key.equals("t") && !key.equals("level") && (params.get(key) != null)) {
						AnalyticsDispatcher.appendParam(buffer, false, key, params.getString(key));
				} // if
			} // for
			buffer.write('\n');
		} // if !=null
		return shouldProceed;
	} // writeHit

	private static boolean copyEvent(ByteArrayOutputStream buffer, ByteArrayOutputStream batchBuffer) {
		try {
			logger.debug1("Event = " + buffer.toString());
			buffer.writeTo(batchBuffer);
		} catch (IOException e) {
			logger.warning("IOException2: Abort sending remaining entries");
			return false;
		}
		return true;
	}

	private static boolean canAppend(ByteArrayOutputStream buffer, ByteArrayOutputStream batchBuffer, 
			int hitCount) {
	    // When this hit would push the batch past 16384 bytes, or 20 hits are already held, the
	    // held batch is sent and cleared first, so this hit starts the next batch. For example,
	    // 16000 held bytes plus a 500-byte hit gives 16500, which is over 16384, so the 16000
	    // bytes go out first.
	    boolean fSentFullBatch = 
	        ((batchBuffer.size() + buffer.size() > 16384) || hitCount == 20) ?
	                sendFullBatch(hitCount, batchBuffer) : true;
             
        // The hit is copied even if the full-batch send failed. False means either the copy or the
        // send failed, and sendHits then stops.
        return (!copyEvent(buffer, batchBuffer)) ? false : fSentFullBatch;
	}

	static String getClientId() {
		return clientId;
	}
	
	private static void sendCachedHits(Context context) {
		logger.enter("sendCacheImpl");

		// Make sure there was permission to access network.
		if(!AnalyticsState.isNetworkAvailable(context)) {
			logger.warning("Do not have Internet permissions to send to GoogleAnalytics");
		} else {
			// The list is swapped under the lock, so queueHit can keep adding hits while the
			// network work runs outside it.
			ArrayList<QueuedHit> queuedHits = drainPending();
			if (queuedHits.size() > 0) {
				sendHits(context, queuedHits);
			} else {
				logger.info("No analytics data to send");
			}
		}
		logger.exit("sendCacheImpl");
	} // sendCacheImpl

	private static ArrayList<QueuedHit> drainPending() {
		synchronized (lock) {
			ArrayList<QueuedHit> hits = pendingHits_;
			pendingHits_ = new ArrayList<QueuedHit>();
			return hits;
		}
	}

	private static void runLoop() {
		try{
			// Runs once per process, on the first worker start. The flag is never reset.
			if(!initialized) {
				Context context = GoogleAnalyticsImpl.getInstance().getContext();
				initialize(context);
				initialized = true;
			}
			// Polls every 60 seconds for as long as analytics is enabled. Each pass sends
			// everything queued up to that moment.
			while (AnalyticsState.isEnabled()) {
				sendCachedHits(GoogleAnalyticsImpl.getInstance().getContext());
				Thread.sleep(TimeUnit.SECONDS.toMillis(60));
			} // while
		
			logger.info("Analytics thread ending");
		}
		catch(GoogleAnalyticsException gae) {
			logger.error("Failed to get app context "+gae.getLocalizedMessage());
		}
		catch(InterruptedException ie) {
			// stopThread interrupts the sleep. One final flush runs before exit, and the interrupt
			// flag is restored afterwards.
			logger.warning("Wait interrupted: "+ie.getLocalizedMessage());
			try {
				Context context = GoogleAnalyticsImpl.getInstance().getContext();
				sendCachedHits(context);
			}
			catch(GoogleAnalyticsException gae) {
				logger.error("Failed to get app context "+gae.getLocalizedMessage());
			}
			Thread.currentThread().interrupt(); // Reset interrupt
		}
		catch(Exception e) {
			logger.warning("Analytics thread caught exception", e);
		}
		logger.info("Analytics thread end");
		synchronized (lock) {
			sendThread = null;
			// A hit queued while this thread was ending saw sendThread still set, so start a
			// new worker for it.
			if (!pendingHits_.isEmpty() && AnalyticsState.isEnabled()) {
				startThread();
			}
		}
	} // runLoop

	private static void startThread() {
		if(sendThread==null) {
			logger.warning("Starting new Analytics thread");
			
			sendThread = new Thread() {
				@Override
				public void run() {
					AnalyticsDispatcher.runWorker();
				}
			};
			
			// Give the thread a name for debugging.
			sendThread.setName("AnalyticsSvc");

			// Now go.
			sendThread.start();
		}
	} // startThread

	static void stopThread() {
		Thread t=sendThread;
		if(t!=null) {
			t.interrupt();
		}
	}

	// A QueuedHit is stored with a time it was queued so we can ensure no hit is older than 4 hours.
	public static class QueuedHit {
		long timestamp = System.currentTimeMillis();
		Bundle params;
		String trackingId;

		QueuedHit(Bundle params, String trackingId) {
			this.params = params;
			this.trackingId = trackingId;
		}
	} // QueuedHit
} // class AnalyticsDispatcher
