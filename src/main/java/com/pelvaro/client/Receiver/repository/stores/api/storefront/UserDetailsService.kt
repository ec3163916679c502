/*
 * Fetches the signed-in user's details for a store front and exposes them either as a direct call
 * or as an RxJava Observable. fetchUserDetails sends a GET to the store front's fallback URL plus
 * "/validate" through the auth manager, reads the body as UTF-8 text, and pulls fields out with
 * regular expressions rather than a parser. It saves userId, identityId and orgId in secure
 * storage before returning them in a UserDetailsResponse. observeUserDetails wraps that same call
 * and reports its outcome as stream events.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront

import io.reactivex.Observable
import com.pelvaro.client.Receiver.common.AppLogger
import com.pelvaro.client.Receiver.exceptions.AMException
import com.pelvaro.client.Receiver.exceptions.ParserException
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.RequestMethod
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.client.Receiver.repository.authMan.AuthManService
import com.pelvaro.client.Receiver.repository.authMan.AuthManUtils
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.util.HttpRequestBuilders
import com.pelvaro.client.Receiver.util.SecurePrefs
import okhttp3.Request
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException
import java.io.InputStream
import java.util.regex.Pattern

class UserDetailsService : KoinComponent {
    /**
     * Koin resolves these injected fields lazily, on first access, so a missing binding only fails
     * once fetchUserDetails runs.
     */
    private val authManager: AuthManService by inject()
    private val httpClient: HttpRequestBuilders by inject()
    private val storage: SecurePrefs by inject()
    private val tag = "UserDetailsService"

    fun fetchUserDetails(storeFront: StoreFrontStore): UserDetailsResponse {
        // A null fallbackUrl makes the !! throw NullPointerException here, before the try block,
        // so none of the catch logging applies.
        val userDetailsUrl = storeFront.fallbackUrl?.toString()!! + "/validate"
        var httpRequest = httpClient.buildRequest(RequestMethod.GET, userDetailsUrl)
        httpRequest = httpClient.addStandardHeaders(userDetailsUrl, null, httpRequest)

        val amLoginOptions = AMParams.AMLoginOptions()
        amLoginOptions.setUsername(storeFront.storeId)
        amLoginOptions.setAddress(storeFront.location)

        val request: Request = httpRequest.build();

        var instrm: InputStream? = null
        try {
            // A missing response body leaves instrm null. The plain Exception thrown below matches
            // none of the catch clauses, so it propagates unlogged and the finally block has
            // nothing to close.
            instrm = authManager.executeIwsRequest(amLoginOptions, request).body?.byteStream();

            if (instrm == null) {
                throw Exception("InputStream was null, check internet connection")
            }
            val userDetailsString = AuthManUtils.readUtf8String(instrm);
            // Only the oid and orgId searches use this unescaped copy; the XML patterns below run
            // on the raw text.
            val userDetailsUnescaped = userDetailsString.replace("&quot;", "\"");

            var userId: String? = null;
            var userName: String? = null;
            var domain: String? = null;
            var orgId: String? = null;
            var identityId: String? = null;
            var displayName: String? = null;

            // The "oid" value is searched in the unescaped text, because &quot; entities would
            // otherwise hide the quotes the pattern relies on. The possessive [^"]++ stops at the
            // first closing quote without backtracking.
            val oidPattern = Pattern.compile("\"oid\":\"[^\"]++");
            val oidMatcher = oidPattern.matcher(userDetailsUnescaped);

            if (oidMatcher.find()) {
                val fullOidQuote = oidMatcher.group();

                // The match stops before the closing quote. For "oid":"a\/b this yields
                // "oid":"a/b, and the text after the last quote gives userId a/b.
                val oid = fullOidQuote.replace("\\/", "/");
                val beg = oid.lastIndexOf("\"") + 1;
                userId = oid.substring(beg);
            };

            val identityPattern = Pattern.compile("<identity name=\"[^\"]++");
            val identityMatcher = identityPattern.matcher(userDetailsString);
            if (identityMatcher.find()) {
                val fullIdentityQuote = identityMatcher.group();
                val beg = fullIdentityQuote.lastIndexOf("\"") + 1;
                val nameRaw = fullIdentityQuote.substring(beg);
                // A backslash separates the domain from the user name
                val backSlashIndex = nameRaw.indexOf("""\""");
                if (backSlashIndex != -1) {
                    domain = nameRaw.substring(startIndex = 0, endIndex = backSlashIndex);
                    userName = nameRaw.substring(backSlashIndex + 1);
                }else {
                    userName = nameRaw;
                }
            }

            val displayNamePattern = Pattern.compile("<property name=\"displayName\" value=\"[^\"]++");
            val displayNameMatcher = displayNamePattern.matcher(userDetailsString);
            if (displayNameMatcher.find()) {
                val fullDisplayNameQuote = displayNameMatcher.group();
                val beg = fullDisplayNameQuote.lastIndexOf("\"") + 1;
                displayName = fullDisplayNameQuote.substring(beg);
            }

            val identityIdPattern = Pattern.compile("<claim type=\"uri:citrix.deliveryservices.claim.citrixIdentitySubject\" value=\"[^\"]++");
            val identityIdMatcher = identityIdPattern.matcher(userDetailsString);
            if (identityIdMatcher.find()) {
                val fullIdentityIdQuote = identityIdMatcher.group();
                val beg = fullIdentityIdQuote.lastIndexOf("\"");
                identityId = fullIdentityIdQuote.substring(beg + 1);
            }

            // The regex needs a literal CUST:\/ followed by "it". From that point (?i) makes the
            // match case-insensitive, so "IT" also matches. The text after the last slash is kept,
            // so CUST:\/itABC yields orgId itABC.
            val orgIdPattern = Pattern.compile("CUST:\\\\/(?i)(it)[^\"]++");
            val orgIdMatcher = orgIdPattern.matcher(userDetailsUnescaped);
            if (orgIdMatcher.find()) {
                val fullOrgIdQuote = orgIdMatcher.group();
                val beg = fullOrgIdQuote.lastIndexOf("/");
                orgId = fullOrgIdQuote.substring(beg + 1);
            }

            // userId is the only required field; every other field may stay null when its pattern
            // finds nothing.
            if(userId == null) throw Exception("user id was null")

            // These writes happen only after userId is found, so a failed parse leaves the earlier
            // stored values in place.
            storage.putString("userId", userId);
            storage.putString("identityId", identityId);
            storage.putString("orgId", orgId);
            AppLogger.debug(tag, "UserDetails fetched successfully");

            return UserDetailsResponse(userId, userName, domain, displayName, orgId, identityId)
        } catch (e: AMException) {
            throw e
        } catch (e: XmlPullParserException) {
            throw e
        } catch (e: ParserException) {
            throw e
        } catch (e: IOException) {
            AppLogger.info(
                tag,
                "IOException. Input stream is null: " + (null == instrm)
            )
            throw e
        } catch (e: IllegalStateException) {
            AppLogger.info(
                tag,
                "IllegalStateException. Input stream is null: " + (null == instrm)
            )
            throw e
        } finally {
            if (null != instrm) {
                // The stream is closed on every path that opened it, including after the
                // exceptions rethrown above.
                AuthManUtils.closeQuietly(instrm!!)
            }
        }
    }

    /**
     * userId is non-null because fetchUserDetails throws before building a response without it.
     */
    class UserDetailsResponse(
        val userId: String,
        val userName: String?,
        val domain: String?,
        val displayName: String?,
        val orgId: String?,
        val identityId: String?
    ) {}

    /**
     * All work happens inside the block passed to Observable.g. Any exception from fetchUserDetails is
     * handed to it.a instead of being thrown, and onComplete follows only a successful onNext.
     */
    fun observeUserDetails(storeFront: StoreFrontStore): Observable<UserDetailsResponse> {
        // Observable.create runs this block again for each subscriber, on the subscribing thread.
        // Every subscription therefore repeats the network request and the storage writes.
        return Observable.create {
            AppLogger.info(tag, "Getting UserDetails")
            try {
                val response: UserDetailsResponse = fetchUserDetails(storeFront)
                it.onNext(response)
                it.onComplete()
            }catch (e: Exception){
                it.onError(e)
            }
        }
    }
}
