/*
 * Turns one resource JSON document into an SfResource. It copies the required id, name and type,
 * plus any optional path, description, launch metadata, client types, launch URL, keywords and
 * content. The JSON string is held by the instance and parsed again on every parseResource call.
 * The launch URL is rewritten against the resource list URI before it is stored.
 */
package com.pelvaro.client.Receiver.repository.parsers

import com.pelvaro.client.Receiver.repository.stores.SfResource
import com.pelvaro.client.Receiver.repository.stores.documents.CLMetadata
import com.pelvaro.client.Receiver.util.UrlUtils
import org.json.JSONException
import org.json.JSONObject
import java.net.URI
import java.net.URL

class ResourceJsonParser(sfResourceDocString: String) {
    private val document = sfResourceDocString

    private val resourceElement = "resource"
    private val idKey = "id"
    private val nameKey = "name"
    private val pathKey = "path"
    private val typeKey = "type"
    private val descriptionKey = "description"
    private val clientTypesKey = "clienttypes"
    private val clMetadataKey = "clmetadata"
    private val resourceKeyKey = "resourcekey"
    private val leaseSupportedKey = "leasesupported"
    private val leaseTypeKey = "leasetype"
    private val launchPreferenceKey = "launchpreference"
    private val leaseVersionKey = "leaseversion"
    private val keywordsKey = "keywords"
    private val launchUrlKey = "launchurl"
    private val contentKey = "content"

    private val icaResourcePath = "Resources/LaunchIca"
    private val icaExtension = ".ica"
    private val launchIcaPath = "/launch/ica"

    /**
     * Both replacements are case-sensitive and act on every occurrence. With resourceListUrl
     * written as R, "Resources/LaunchIca/abc.ica" becomes "R/abc.ica" and then "R/abc/launch/ica".
     * The result is whatever UrlUtils.toUrl returns for that string, which may be null.
     */
    fun buildLaunchUrl(launchUrl: String, resourceListUrl: URI): URL? {
        val modifiedLaunchUrl = launchUrl.replace(
            oldValue = icaResourcePath,
            newValue = "$resourceListUrl",
            ignoreCase = false
        ).replace(
            oldValue = icaExtension,
            newValue = launchIcaPath,
            ignoreCase = false
        )

        return UrlUtils.toUrl(modifiedLaunchUrl)
    }

    @Throws(JSONException::class)
    fun parseResource(resourceListURI: URI): SfResource {
        // A document without a "resource" object, or a resource missing id, name or type, throws
        // JSONException. No SfResource is returned in that case.
        val jObject = JSONObject(document).getJSONObject(resourceElement)

        val id = jObject.getString(idKey)

        val resource = SfResource(id)

        resource.title = jObject.getString(nameKey)
        resource.setResourceType(jObject.getString(typeKey))
        if (jObject.has(pathKey)) {
            resource.setSearchTag(jObject.getString(pathKey))
        }
        if (jObject.has(descriptionKey)) {
            resource.description = jObject.getString(descriptionKey)
        }

        // When clmetadata is present, all five of its keys are required, and leasesupported must
        // be a boolean or getBoolean throws.
        if (jObject.has(clMetadataKey)) {
            val jClMetaData = jObject.getJSONObject(clMetadataKey)
            val clMetadata = CLMetadata(
                launchPreference = jClMetaData.getString(launchPreferenceKey),
                leaseSupported = jClMetaData.getBoolean(leaseSupportedKey),
                leaseType = jClMetaData.getString(leaseTypeKey),
                leaseVersion = jClMetaData.getString(leaseVersionKey),
                resourceKey = jClMetaData.getString(resourceKeyKey)
            )

            // The same CLMetadata instance serves as both the primary and the secondary document.
            resource.primaryDocument = clMetadata
            resource.secondaryDocument = clMetadata
        }
        if (jObject.has(clientTypesKey)) {
            val clientTypes = ArrayList<String>()
            val jArray = jObject.getJSONArray(clientTypesKey)
            val len = jArray.length()
            if (len > 0) {
                for (i in 0 until len) {
                    clientTypes.add(jArray.getString(i))
                }
            }
            // An empty clienttypes array still calls addClientTypes, passing an empty list.
            resource.addClientTypes(clientTypes)
        }

        if (jObject.has(launchUrlKey)) {
            // launchUrl is left unchanged when the rewritten string does not become a URL.
            buildLaunchUrl(jObject.getString(launchUrlKey), resourceListURI)?.run {
                resource.launchUrl = this
            }
        }

        if (jObject.has(keywordsKey)) {
            val keywords = ArrayList<String>()
            val jArray = jObject.getJSONArray(keywordsKey)
            val len = jArray.length()
            if (len > 0) {
                for (i in 0 until len) {
                    keywords.add(jArray.getString(i))
                }
            }
            // Keywords are handed to addFlags, and an empty array passes an empty list.
            resource.addFlags(keywords)
        }

        if (jObject.has(contentKey)) {
            resource.url = jObject.getString(contentKey)
        }

        return resource
    }
}
