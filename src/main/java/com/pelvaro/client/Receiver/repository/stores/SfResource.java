/*
 * Resource record filled by setters, holding session, plugin, launch, app and fallback URLs, a
 * subscription, flags, lower-cased tags, header values and parsed documents. Some setters also
 * change derived state: setMamRequired(true) pins the resource, and so does a status from
 * setSubscriptionToken that leaves the subscription subscribed. getTypeName reads the ICA value
 * from the attached document. Header-based getters return the first value stored under a fixed
 * key, or null or an empty string when the key is absent. The setters for auto refresh, icon URL,
 * search tag and preview URL discard their values.
 */
package com.pelvaro.client.Receiver.repository.stores;

import com.pelvaro.client.Receiver.repository.stores.documents.CLMetadata;
import com.pelvaro.client.Receiver.repository.stores.documents.SFICADocument;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SfResource extends Resource {
	/**
	 * Subscription state lives here; the subscription setters below write its id, reason, status
	 * and action URL, and getSubscriptionUrl reads the action URL back.
	 */
	private Subscription subscription = new Subscription();
	private URL sessionUrl = null;
	private String pluginId;
	private URL pluginUrl = null;
	private String pluginGroup;
	private String pluginType;
	private URL launchUrl = null;
	private URL appUrl = null;
	private URL fallbackUrl = null;
	/**
	 * Matched case-insensitively by hasShareFileUi and hasTreatAsApp; addFlags keeps duplicates.
	 */
	private List<String> flags = new ArrayList<>();
	/**
	 * Each key maps to the whole list given to putHeaderValues, but the getters read only index 0,
	 * so an empty list stored under a key throws IndexOutOfBoundsException.
	 */
	private Map<String, List<String>> headers = new HashMap<>();
	private SFICADocument document = null;
	private String treatAsAppTag = "TreatAsApp";
	private String shareFileUiTag = "SHAREFILEUI";
	private List<String> tags = new ArrayList<>();
	private CLMetadata primaryDocument = null;
	private CLMetadata secondaryDocument = null;
	/** The launch preference that setLaunchPreference replaced for one launch, until it is reset. */
	private String originLaunchPreference = null;
	private String sessionKey = null;
	private boolean mamRequired;

	public SfResource(String resourceId) {
		super(resourceId);
	}

	public void addSubscription(String key, List<String> values) {
		this.subscription.putAnswer(key, values);
	}

	public URL getSessionUrl() {
		return this.sessionUrl;
	}

	public String getPluginId() {
		return this.pluginId;
	}

	public URL getPluginUrl() {
		return this.pluginUrl;
	}

	public CLMetadata getPrimaryDocument() {
		return this.primaryDocument;
	}

	public SFICADocument getDocument() {
		return this.document;
	}

	public URL getAppUrl() {
		return this.appUrl;
	}

	public URL getLaunchUrl2() {
		return this.launchUrl;
	}

	public List<String> getTags() {
		return this.tags;
	}

	public CLMetadata getSecondaryDocument() {
		return this.secondaryDocument;
	}

	public String getOriginLaunchPreference() {
		return this.originLaunchPreference;
	}

	public void setOriginLaunchPreference(String launchPreference) {
		this.originLaunchPreference = launchPreference;
	}

	public String getSessionKey() {
		return this.sessionKey;
	}

	public String getMamAppId() {
		// Gives null when no MamAppID header exists; getMamAppIdOrEmpty gives "" in that case
		// instead.
		String mamAppId = null;
		List<String> mamAppIds = this.headers.get("MamAppID");

		if (mamAppIds != null) {
			mamAppId = mamAppIds.get(0);
		}

		return mamAppId;
	}

	public String getMamBundleId() {
		String mamBundleId = null;
		List<String> mamBundleIds = this.headers.get("MamBundleID");

		if (mamBundleIds != null) {
			mamBundleId = mamBundleIds.get(0);
		}

		return mamBundleId;
	}

	public String getMamPackageId() {
		// An absent key gives an empty string, not null.
		return this.headers.get("MamPackageID") != null ? this.headers.get("MamPackageID").get(0) : "";
	}

	public String getMobileAppLinkUrl() {
		return this.headers.get("MobileAppLinkURL") != null ? this.headers.get("MobileAppLinkURL").get(0) : "";
	}

	public URL getFallbackUrl() {
		return this.fallbackUrl;
	}

	public URL getSubscriptionUrl() {
		return this.subscription.getActionUrl();
	}

	public String getMamDownloadUrl() {
		// Defaults to an empty string, unlike getMamAppId and getMamBundleId, which default to
		// null.
		String mamDownloadUrl = "";
		List<String> values = this.headers.get("MamDownloadURL");

		if (values != null) {
			mamDownloadUrl = values.get(0);
		}

		return mamDownloadUrl;
	}

	public String getMamAppIdOrEmpty() {
		return this.headers.get("MamAppID") != null ? this.headers.get("MamAppID").get(0) : "";
	}

	public boolean getMamRequired() {
		return this.mamRequired;
	}

	public Boolean hasShareFileUi() {
		// Linear scan. For example, flags ["sharefileui"] match the SHAREFILEUI tag because
		// equalsIgnoreCase ignores case.
		for (String flag : this.flags) {
			if (flag.equalsIgnoreCase(this.shareFileUiTag)) {
				return Boolean.TRUE;
			}
		}

		return Boolean.FALSE;
	}

	public boolean isShareFileUiPlugin() {
		// True only when a plugin URL is set, the group is sharefileplugin and the type is
		// uiPlugin (both compared ignoring case), and the plugin id is non-empty.
		return this.pluginUrl != null && this.pluginGroup != null && this.pluginGroup.equalsIgnoreCase("sharefileplugin") && this.pluginType != null && this.pluginType.equalsIgnoreCase("uiPlugin")
			&& this.pluginId != null && !this.pluginId.isEmpty();
	}

	public Boolean hasTreatAsApp() {
		for (String flag : this.flags) {
			if (flag.equalsIgnoreCase(this.treatAsAppTag)) {
				return Boolean.TRUE;
			}
		}

		return Boolean.FALSE;
	}

	public void setSessionUrl(URL url) {
		this.sessionUrl = url;
	}

	public void setPluginId(String id) {
		this.pluginId = id;
	}

	public void setPluginUrl(URL url) {
		this.pluginUrl = url;
	}

	public void setPluginGroup(String group) {
		this.pluginGroup = group;
	}

	public void setAutoRefresh(boolean autoRefresh) {
	}

	public void setIconUrl(URL u) {
	}

	public void setPluginType(String type) {
		this.pluginType = type;
	}

	public void setPrimaryDocument(CLMetadata document) {
		this.primaryDocument = document;
	}

	public void setDocument(SFICADocument sfIcaDocument) {
		this.document = sfIcaDocument;
	}

	@Override
	public String getTypeName() {
		// Null when no document is attached; otherwise the document's ICA value.
		return this.document == null ? null : this.document.getIca();
	}

	public void setAppUrl(URL url) {
		this.appUrl = url;
	}

	public void setSearchTag(String tag) {
	}

	@Override
	public URL getLaunchUrl() {
		// Delegates to getLaunchUrl2, so both return the URL set by setLaunchUrl.
		return this.getLaunchUrl2();
	}

	public void setPreviewUrl(URL url) {
	}

	public void setLaunchUrl(URL url) {
		this.launchUrl = url;
	}

	public void setMamRequired(boolean required) {
		this.mamRequired = required;
		// Pins only when required is true. Passing false later clears mamRequired but leaves the
		// pinned state as it was.
		if (required) {
			this.setPinned(required);
		}

	}

	public void setSecondaryDocument(CLMetadata document) {
		this.secondaryDocument = document;
	}

	public void setSessionKey(String token) {
		this.sessionKey = token;
	}

	public void setFallbackUrl(URL url) {
		this.fallbackUrl = url;
	}

	public void setSubscriptionKey(String key) {
		this.subscription.setSubscriptionId(key);
	}

	public void setSubscriptionSecret(String secret) {
		// The secret is stored as the subscription's reason.
		this.subscription.setReason(secret);
	}

	public void setSubscriptionToken(String token) {
		this.subscription.setStatus(token);
		// Pins when the new status leaves the subscription subscribed; an unsubscribed status does
		// not unpin.
		if (this.subscription.isSubscribed()) {
			this.setPinned(this.subscription.isSubscribed());
		}

	}

	public void setSubscriptionUrl(URL url) {
		this.subscription.setActionUrl(url);
	}

	@Override
	public String toString() {
		return "SFResource{" + super.toString() + "}";
	}

	public void addFlags(List<String> values) {
		// Appends in order without duplicate checks; a null list throws NullPointerException.
		this.flags.addAll(values);
	}

	public void addTags(List<String> values) {
		for (String value : values) {
			// Tags are stored in lower case, so duplicates are checked in lower case as well.
			String tag = value.toLowerCase();
			if (!this.tags.contains(tag)) {
				this.tags.add(tag);
			}
		}

	}

	public void putHeaderValues(String key, List<String> values) {
		// Replaces any earlier list for the key. HashMap stores the list reference, so later
		// changes to that list show up in the header getters.
		this.headers.put(key, values);
	}
}
