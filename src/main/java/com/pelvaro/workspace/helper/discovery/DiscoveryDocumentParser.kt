/*
 * Turns an XML discovery document into a CtxStoreDiscoveryDocument by walking pull-parser events
 * from the current position. parse drives the loop and hands control to parseService whenever a
 * Service start tag appears. parseService consumes events up to the matching Service end tag, so
 * the outer loop never sees text or end tags inside a service. Both methods share the inherited
 * parser cursor, keep only the latest text event, and assign it when a known element closes. A
 * read error stops parsing and returns what was gathered so far.
 */
package com.pelvaro.workspace.helper.discovery

import com.pelvaro.workspace.helper.model.CtxStoreDiscoveryDocument
import com.pelvaro.workspace.helper.model.DiscoveryDocumentService
import java.io.IOException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class DiscoveryDocumentParser(input: String) : XmlResponseParser<CtxStoreDiscoveryDocument>(input) {

    private val authEndpointTag = "AuthEnd-point"
    private val endPointTag = "End-point"
    private val serviceTag = "Service"
    private val sridTag = "SRID"
    private val nameTag = "Name"
    private val addressTag = "Address"
    private val logTag = "DiscoveryDocumentParser"

    override fun parse(): CtxStoreDiscoveryDocument {

        var event = parser.eventType

        val discoveryDocument = CtxStoreDiscoveryDocument()

        // Holds the text of the latest TEXT event outside any Service; an End-point or
        // AuthEnd-point end tag copies whatever it holds at that moment.
        var documentInfo: String = ""

        val services = mutableListOf<DiscoveryDocumentService>()

        while (event != XmlPullParser.END_DOCUMENT) {

            val name = parser.name
            //Handle the start of a particular service
            when (event) {
                XmlPullParser.START_TAG -> {

                    if (name == serviceTag) {
                        // parseService returns with the cursor on the Service end tag, so the
                        // parser.next() below moves past it and replaces the stale event value.
                        services.add(parseService())
                    }
                }

                XmlPullParser.END_TAG -> {

                    if (name == authEndpointTag) {
                        logger.logInfo(logTag, "AuthEnd-point tag found in DiscoveryDocumentParser")
                        discoveryDocument.authEndpoint = documentInfo
                    } else if (name == endPointTag) {
                        logger.logInfo(logTag, "End-point tag found in DiscoveryDocumentParser")
                        discoveryDocument.endPoint = documentInfo
                    }
                }

                XmlPullParser.TEXT -> {
                    documentInfo = parser.getText()
                }
            }
            try {
                // On an XML or I/O error the loop stops, and the partly built document, with the
                // services found so far, is still returned.
                event = parser.next()
            } catch (e: XmlPullParserException) {
                logger.logError(logTag, "Error occured while parsing CtxStoreDiscoveryDocument: ${e.message}")
                break
            } catch (e: IOException) {
                logger.logError(logTag, "Error occured while parsing CtxStoreDiscoveryDocument: ${e.message}")
                break
            }
        }

        discoveryDocument.listOfServices = services

        return discoveryDocument
    }

    fun parseService(): DiscoveryDocumentService {

        var currentName = parser.name

        var event = parser.eventType

        var serviceInfo = ""
        var srid = ""
        var name = ""
        var address = ""
        var type = ""

        // Runs from the Service start tag the caller is on until the closing Service tag or the
        // document end; for example <Service
        // type="x"><SRID>7</SRID><Name>A</Name><Address>u</Address></Service> yields srid 7, name
        // A, address u, type x.
        while ((currentName != serviceTag || event != XmlPullParser.END_TAG) && event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {

                    if (currentName == serviceTag) {
                        // A Service tag without a "type" attribute yields null, which is stored as
                        // "".
                        type = parser.getAttributeValue(null, "type") ?: ""
                    }
                }
                XmlPullParser.END_TAG -> {

                    // Each field takes the last text seen before its end tag, so a repeated SRID,
                    // Name or Address overwrites the earlier value.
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

        return DiscoveryDocumentService(srid, name, address, type)
    }
}
