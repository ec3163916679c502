/*
 * Downloads icons for the favorite, desktop and application resources of a StoreFront store.
 * addResource gathers the resources, and downloadAll builds non-interactive login params and
 * queues one ImageTask per resource that has no bitmap yet on a single-thread executor, then waits
 * for it. Each task first tries a size-specific URL and then the plain app URL, and stores any
 * decoded bitmap on the resource. Two atomic flags are shared between the submitting loop and the
 * worker thread, and both sides also poll the use case's cancellation.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.authMan.AuthManService;
import com.pelvaro.client.Receiver.repository.authMan.AuthManUtils;
import com.pelvaro.client.Receiver.repository.filters.IResourceFilter;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.repository.stores.SfResource;
import com.pelvaro.client.Receiver.util.HttpUtil;
import com.pelvaro.client.Receiver.util.UrlUtils;
import com.pelvaro.client.Receiver.util.AppLog;

import app.storeflow.ErrorResponseWithDetails;
import app.storeflow.ResolvedStoreRequest;

import app.cookie.HttpGetRequest;

import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Downloads application icons for StoreFront resources.
 */
public class ImageService extends ApiService implements IApiService.ResourceApi {

	/**
	 * Set when a resource is not an SfResource, so tasks already queued return without
	 * downloading.
	 */
	private final AtomicReference<Boolean> invalidResourceFlag;
	/**
	 * Set by the worker thread when the auth manager reports a user cancellation; only the
	 * constructor sets it false.
	 */
	private final AtomicReference<Boolean> cancelledByUser;

	public ImageService() {
		invalidResourceFlag = new AtomicReference<>(Boolean.FALSE);
		cancelledByUser = new AtomicReference<>(Boolean.FALSE);
	}

	private Bitmap loadImageFromStore(SfResource resource, AuthManService authManager, AMParams.AMLoginOptions params) {
		URI uri = UrlUtils.toUri(resource.getAppUrl().toExternalForm());
		return downloadImage(authManager, uri, params);
	}

	private Bitmap loadImageById(SfResource resource, AuthManService authManager, AMParams.AMLoginOptions params) {
		// For a max size of 64, the string "64" is appended as a path segment to the app URL.
		int size = resource.getMaxSize();
		URI uri = UrlUtils.appendPath(resource.getAppUrl(), Integer.toString(size));
		return downloadImage(authManager, uri, params);
	}

	private Bitmap downloadImage(AuthManService authManager, URI uri, AMParams.AMLoginOptions params) {
		HttpGetRequest request = new HttpGetRequest(uri);
		HttpUtil.setCommonGetHeaders(request);
		HttpUtil.setAcceptHeader(request, HttpUtil.AcceptHeaderType.ACCEPT_SF_IMAGE_CONTENT_TYPE);

		InputStream stream = null;
		try {
			stream = authManager.fetchBodyStream(params, request);
		} catch (AMException exc) {
			// A user cancellation is recognised through mapErrorType, and the flag stops the
			// submit loop and later tasks.
			if (authManager.mapErrorType(exc) == ErrorType.ERROR_AUTHMAN_CANCELLED_BY_USER) {
				cancelledByUser.set(Boolean.TRUE);
			}
			handleException(exc, exc.getType(), null);
			return null;
		}

		// A stream that does not decode to an image records a decoding error and returns null; the
		// stream is closed either way.
		Bitmap image = BitmapFactory.decodeStream(stream);
		if (image == null) {
			setResult(false, ErrorType.ERROR_SF_IMAGE_INVALID_BITMAP_DECODING_FAILED);
		}
		AuthManUtils.closeQuietly(stream);
		return image;
	}

	/**
	 * Returns 0 when every queued task has had its chance to finish, or -1 after recording an
	 * error.
	 */
	private int downloadAll(List<Resource> resources, String title) {
		AuthManService authManager = ServiceLocator.getAuthRepository();
		AMParams.AMLoginOptions params = null;
		try {
			params = createParams(title);
			// Every task shares this one params object, with interactive mode and progress display
			// turned off.
			params.setInteractive(false);
			params.setShowProgress(false);
		} catch (AMException e) {
			handleException(e, e.getType(), null);
			return -1;
		}

		// One thread, so the downloads run one at a time in submission order.
		ExecutorService executor = Executors.newFixedThreadPool(1);
		invalidResourceFlag.set(Boolean.FALSE);
		for (Resource resource : resources) {
			if (getRequest().getUsecase().isCancelled()) {
				break;
			}
			if (cancelledByUser.get() == Boolean.TRUE) {
				break;
			}

			// Resources that already hold a bitmap are skipped, so a repeated call fetches only
			// the missing icons.
			if (resource.getBitmap() != null) {
				continue;
			}

			// A single non-SfResource aborts the whole batch; shutdown lets queued tasks run, but
			// the flag makes them return at once.
			if (!(resource instanceof SfResource)) {
				invalidResourceFlag.set(Boolean.TRUE);
				executor.shutdown();
				setResult(false, ErrorType.ERROR_SF_IMAGE_INVALID_RESOURCE_TYPE);
				return -1;
			}

			executor.submit( new ImageTask(resource, authManager, params) );
		}

		executor.shutdown();
		try {
			// Waits up to 300 seconds for the queued tasks; the boolean result of the wait is not
			// checked.
			executor.awaitTermination(300L, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			AppLog.error( "ImageService", AppLog.getStackTrace(e) );
			handleException(e, ErrorType.ERROR_SF_IMAGE_EXECUTOR_INTERRUPTED, null);
			return -1;
		}

		// Checked after the wait because a worker may have set the flag during a download.
		if (cancelledByUser.get() == Boolean.TRUE) {
			setResult(false, ErrorType.ERROR_AUTHMAN_CANCELLED_BY_USER);
			return -1;
		}
		return 0;
	}

	@Override
	public ErrorResponseWithDetails addResource(ResolvedStoreRequest input) {
		setRequest(input);
		ErrorType errorType = validateRequest(input);
		if (errorType != null) {
			setResult(false, errorType);
			return createResourceResponse(input);
		}

		StoreFrontStore store = null;
		if (input.getStore() instanceof StoreFrontStore) {
			store = (StoreFrontStore) input.getStore();
		}

		if (store != null) {
			// Favorites come first, then desktops, then applications, and downloads are queued in
			// that order.
			List<Resource> resources = store.getFilteredResources(null, IResourceFilter.FilterType.FAVORITE);
			resources.addAll( store.getFilteredResources(null, IResourceFilter.FilterType.DESKTOP) );
			resources.addAll( store.getFilteredResources(null, IResourceFilter.FilterType.APPLICATION) );

			if (resources.isEmpty()) {
				setResult(false, ErrorType.ERROR_SF_IMAGE_RESOURCES_NULL_OR_EMPTY);
				return createResourceResponse(input);
			}

			int result = downloadAll(resources, input.getStore().getTitle());
			// A cancelled use case yields null instead of a response.
			if (getRequest().getUsecase().isCancelled()) {
				return null;
			} else if (result != 0) {
				return createResourceResponse(input);
			}

			setResult(true, null);
		} else {
			setResult(false, ErrorType.ERROR_SF_ICA_STORE_NULL);
		}
		return createResourceResponse(input);
	}

	private class ImageTask implements Runnable {
		private final Resource resource;
		private final AuthManService authManager;
		private final AMParams.AMLoginOptions params;

		public ImageTask(Resource r, AuthManService authManager, AMParams.AMLoginOptions params) {
			this.authManager = authManager;
			this.params = params;
			resource = r;
		}

		@Override
		public void run() {
			// Each condition that halts the batch is checked before the first download attempt.
			if (cancelledByUser.get().equals(Boolean.TRUE)) {
				return;
			}

			if (invalidResourceFlag.get().equals(Boolean.TRUE)) {
				return;
			}

			if (getRequest().getUsecase().isCancelled()) {
				return;
			}

			// The cast holds because downloadAll returns before submitting any resource that is
			// not an SfResource.
			Bitmap bm = loadImageById((SfResource) resource, authManager, params);
			if (bm == null) {
				if (cancelledByUser.get().equals(Boolean.TRUE)) {
					return;
				}

				if (invalidResourceFlag.get().equals(Boolean.TRUE)) {
					return;
				}

				// The conditions are checked again before the fallback, since the first attempt
				// may have set a flag.
				if (getRequest().getUsecase().isCancelled()) {
					return;
				}

				// Falls back to the plain image URL when the sized one fails.
				bm = loadImageFromStore((SfResource) resource, authManager, params);
				if (bm == null) {
					return;
				}
			}
			// Reached only when one of the two attempts decoded a bitmap.
			resource.setBitmap(bm);
		}
	}

	@Override
	protected ErrorType createError(ServiceErrorType errorType) {
		switch (errorType) {
			case STORE_NULL:
				return ErrorType.ERROR_SF_IMAGE_STORE_NULL;
			case STORE_URL_NULL:
				return ErrorType.ERROR_SF_IMAGE_NO_STORE_URL;
			default:
				return ErrorType.ERROR_SF_IMAGE_INVALID_REQUEST;
		}
	}

	@Override
	protected ResponseType createResponseType(boolean success) {
		return success ? ResponseType.IMAGES_FOUND : ResponseType.IMAGES_NOT_FOUND;
	}
}
