/*
 * Produces a JSON token record by filling a fixed template with parts of the service URL and
 * fields of a RequestTokenResponse. buildTokenJson parses serviceUrl once and derives the host,
 * scheme, port, path and query. It fills the template positionally with String.format, so the
 * argument order is all that ties each value to its JSON field.
 */
package app.auth

import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import java.net.URL
import java.util.Locale

class SsoTokenBuilder(private val tokenResponse : RequestTokenResponse, private val serviceUrl : String) {

    /**
     * There are eighteen placeholders: sixteen %s and two %d, both for a port. The format
     * arguments must match this order and these types, or String.format misplaces values or throws
     * IllegalFormatConversionException.
     */
    private val tokenTemplate: String = """{
                               "m_createdUsingGatewaySSO":false,
                               "m_credsFamily":{
                                  "m_credsFamily":1
                               },
                               "m_id":{
                                  "m_id":1
                               },
                               "m_primary":true,
                               "m_protScope":{
                                  "m_hostname":"%s",
                                  "m_port":%d,
                                  "m_scheme":"%s",
                                  "m_serviceRealm":"%s"
                               },
                               "m_protocol":"ExplicitForms",
                               "m_storeId":"",
                               "m_tokenFamily":{
                                  "m_tokenFamily":1
                               },
                               "m_tokenServiceUrl":{
                                  "m_canonicalUrlKey":"%s/",
                                  "m_canonicalUrlStr":"%s",
                                  "m_host":"%s",
                                  "m_port":%d,
                                  "m_rawPathAndQuery":"%s",
                                  "m_rawQuery":"%s",
                                  "m_scheme":"%s",
                                  "m_uri":"%s",
                                  "m_url":"%s"
                               },
                               "m_value":{
                                  "m_value":"%s",
                                  "mIssueDate":"%s",
                                  "mExpiryDate":"%s",
                                  "mLifeSpan":"%s",
                                  "mWebLogOffUrl":"%s"
                               }
                            }"""

    fun buildTokenJson() : String{
        // A malformed serviceUrl throws MalformedURLException here, and a URL that is not a valid
        // URI throws URISyntaxException on toURI.
        val url = URL(serviceUrl)
        val uri = url.toURI()
        // Locale.ENGLISH keeps lowercasing independent of the device locale; under Turkish rules,
        // for example, "I" would become a dotless i.
        val host = uri.host.lowercase(Locale.ENGLISH)
        val scheme = uri.scheme
        var port = uri.port
        val realm = tokenResponse.tokenForService
        val path = uri.rawPath
        // When there is no query, rawQuery is null; mapping it to "" stops String.format from
        // writing the text "null" into m_rawQuery.
        val query = uri.rawQuery ?: ""
        val uriString = uri.toString()
        val urlString = url.toString()
        val token =  tokenResponse.token
        val issueDate = tokenResponse.tokenIssuedDate
        val expiryDate = tokenResponse.tokenExpiryDate
        val lifeSpan = tokenResponse.tokenLifeTime
        val logoffUrl = tokenResponse.webLogoffUrl

        if (port == -1) {
             if (scheme == "http") {
                 port = 80;
             } else if (scheme == "https") {
                port = 443;
            }
        }

        return String.format(tokenTemplate, host, port, scheme, realm, urlString, urlString, host, port, path, query, scheme, uriString, urlString, token, issueDate, expiryDate, lifeSpan,logoffUrl)

    }
}
