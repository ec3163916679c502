/*
 * Searches an account-records XML response for an account whose service is of type Store and
 * builds a DiscoveryService from it. parse scans for account start tags and calls
 * parseMobileService, which checks the text before each name end tag. Only when that text is Store
 * does it call parseService, which collects SRID, Name, Address, the Service type attribute and
 * the storeGuid and customerId properties. All three methods advance the same inherited parser
 * cursor, so each resumes where the inner call stopped. Read errors end the current loop and
 * return what was built.
 */
package com.pelvaro.workspace.helper.discovery

import com.pelvaro.workspace.helper.model.DiscoveryService
import java.io.IOException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class DiscoveryServiceParser(input: String) : XmlResponseParser<DiscoveryService>(input) {

    private val serviceTag = "Service"
    private val metadataTag = "metadata"
    private val accountTag = "account"
    private val storeTag = "Store"
    private val sridTag = "SRID"
    private val nameTag = "Name"
    private val nameAttrTag = "name"
    private val addressTag = "Address"
    private val logTag = "AccountsRecordParser"

    private val propertyTag = "property"

    private val storeGuidKey = "storeGuid"
    private val customerIdKey = "customerId"

    override fun parse(): DiscoveryService {

        var event = parser.eventType
        // Overwritten by each account parsed, so without a Store match the result is that of the
        // last account.
        var discoveryService = DiscoveryService()

        while (event != XmlPullParser.END_DOCUMENT) {

            val name = parser.name
            //Handle the start of an account
            if (event == XmlPullParser.START_TAG) {

                if (name == accountTag) {
                    logger.logInfo(logTag, "Account found in Account Records. Checking for relevance")
                    try {
                        discoveryService = parseMobileService()
                    } catch (e: XmlPullParserException) {
                        logger.logError(logTag, "Error occured while parsing account in Account records: ${e.message}")
                        break
                    } catch (e: IOException) {
                        logger.logError(logTag, "Error occured while parsing account in  Account records: ${e.message}")
                        break
                    }
                    // A Store result stops the scan, and later accounts are never read.
                    if (discoveryService.type == storeTag) {
                        break
                    }

                }
            }

            try {
                event = parser.next()
            } catch (e: XmlPullParserException) {
                logger.logError(logTag, "Error occured while parsing Account records: ${e.message}")
                break
            } catch (e: IOException) {
                logger.logError(logTag, "Error occured while parsing Account records: ${e.message}")
                break
            }
        }

        return discoveryService
    }

    fun parseMobileService(): DiscoveryService {

        val discoveryService: DiscoveryService = DiscoveryService()

        var currentName = parser.name

        var event = parser.eventType

        var serviceType = ""

        // Loops from the account start tag to its end tag; serviceType keeps the latest text, so
        // at a name end tag it holds that element's text.
        while ((currentName != accountTag || event != XmlPullParser.END_TAG) && event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.END_TAG -> {

                    if (currentName == nameAttrTag) {
                        // A name other than Store ends the account at once with a default
                        // DiscoveryService; parse then resumes with next() and reacts only to
                        // later account start tags.
                        if (serviceType != storeTag) {
                            return discoveryService
                        }
                        logger.logInfo(logTag, "account is mobile client specific. checking for service")
                        // parseService starts at this name end tag and stops at an account or
                        // metadata end tag; if its type is not Store, this loop carries on from
                        // that point.
                        val service = parseService()
                        if (service.type == storeTag) {
                            logger.logWarning(logTag, "Mobile client specific service found")
                            return service
                        }
                    }
                }

                XmlPullParser.TEXT -> {
                    serviceType = parser.getText()
                }
            }

            try {
                parser.next()
            } catch (e: XmlPullParserException) {
                logger.logError(logTag, "Error occured while parsing account in Account records: ${e.message}")
                break
            } catch (e: IOException) {
                logger.logError(logTag, "Error occured while parsing account in Account records: ${e.message}")
                break
            }

            currentName = parser.name
            event = parser.eventType

        }

        return discoveryService
    }

    fun parseService(): DiscoveryService {

        var currentName = parser.name

        var event = parser.eventType

        var srid = ""

        var name = ""

        var address = ""

        var type = ""
        var storeGuid = ""
        var customerId = ""

        var serviceInfo = ""

        // Ends at the first account or metadata end tag or at the document end, so one call covers
        // only the events up to the nearest such tag.
        while ((currentName != accountTag && currentName != metadataTag
                || event != XmlPullParser.END_TAG) && event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {

                    if (currentName == serviceTag) {
                        // A Service tag without a "type" attribute yields null, which is stored as
                        // "".
                        type = parser.getAttributeValue(null, "type") ?: ""
                    } else if (currentName == propertyTag) {

                        // Only properties named storeGuid or customerId are kept, taking their
                        // value attribute; for example <property name="storeGuid" value="g1"/>
                        // sets storeGuid to g1, and other names are ignored.
                        val propertyName: String = parser.getAttributeValue(null, "name")
                        if (propertyName == storeGuidKey) {
                            storeGuid = parser.getAttributeValue(null, "value")
                        } else if (propertyName == customerIdKey) {
                            customerId = parser.getAttributeValue(null, "value")
                        }
                    }
                }
                XmlPullParser.END_TAG -> {

                    // Fields take the last text before their end tag, so with several Service
                    // blocks the later SRID, Name or Address wins, as does the later type
                    // attribute.
                    if (currentName == sridTag) {
                        srid = serviceInfo
                    } else if (currentName == nameTag) {
                        name = serviceInfo
                    } else if (currentName == addressTag) {
                        address = serviceInfo
                    }
                }

                XmlPullParser.TEXT -> {
                    serviceInfo = parser.getText()
                }
            }

            try {
                parser.next()
            } catch (e: XmlPullParserException) {
                logger.logError(logTag, "Error occured while parsing service in Account records: ${e.message}")
                break
            } catch (e: IOException) {
                logger.logError(logTag, "Error occured while parsing service in  Account records: ${e.message}")
                break
            }

            currentName = parser.name
            event = parser.eventType
        }

        return DiscoveryService(srid, name, address, type, storeGuid, customerId)

    }
}
