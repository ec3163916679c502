/*
 * Static helpers for the auth code: US-locale formatting, logging, assertions, duration text, XML
 * escaping and decoding, data-URI parsing and parsing of comma-separated key="value" attribute
 * lists. Every log method funnels into logInternal, which writes to the one static logger.
 * parseAttributeList drives nextAttribute through an AttributeCursor, which holds the read
 * position between calls and signals the end with position -1. Each item is then validated, and
 * any bad item aborts the whole parse through throwInvalidAttributeList.
 */
package com.pelvaro.auth.impl;

import android.util.Base64;

import com.pelvaro.auth.EnvironmentConfig;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.BadArgumentException;

import app.auth2.MessageSink;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AuthUtils {

    /**
     * When non-null, currentTime reports its getExpiryDate() value in place of the system time.
     */
    private static Expiring clock;
    /**
     * Destination of all log output; logInternal writes nothing while this is null.
     */
    private static MessageSink logger = new BasicLogger("AuthMan");

    /**
     * Always throws, so code after a call runs only for valid input; the whole list is embedded in
     * the message.
     */
    static void throwInvalidAttributeList(final String list) throws AuthManException {
        throw AuthManException.formatError("parseAttributeList invalid list; list=%s", list);
    }
    /**
     * Builds a report of class name, message and printed stack trace, re-indenting each tab-led
     * frame line by eight spaces so frames sit under the Stack: heading.
     */
    public static String stackTraceOf(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        final String trace = sw.toString();
        return format("%s\n    Message: (%s)\n    Stack:\n        %s", e.getClass().getName(), e.getMessage(), trace.replace("\n\t", "\n        "));
    }
    /**
     * Nothing is written unless EnvironmentConfig.isSupported() is true and a logger exists; in
     * secure mode each line gets the current thread id and a space as prefix, e.g. "17 message".
     */
    private static void logInternal(String message) {
        if (EnvironmentConfig.isSupported() && logger != null ) {
            if ( EnvironmentConfig.isSecureMode() ) 
                logger.log(threadPrefix() + message);
            else logger.log(message);
        }
    }

    /**
     * Throws AssertionError directly, so the check runs even when JVM assertions (-ea) are off.
     */
    public static void assertTrue(boolean b, String message) {
        if (!b) {
            throw new AssertionError(message);
        }
    }

    /**
     * The message is formatted only when the check fails, so passing calls pay no formatting cost.
     */
    static void assertFormatted(boolean b, String format, Object... args) {
        if (!b) {
            throw new AssertionError(format(format, args));
        }
    }

    static void logTrace(String message) {
        logInternal(message);
    }

    /**
     * Passing the text as a "%s" argument logs percent signs verbatim instead of reading them as a
     * pattern.
     */
    public static void logInfo(String message) {
        logFormattedInfo("%s", message);
    }

    public static void logFormattedInfo(String format, Object... args) {
        logInternal(format(format, args));
    }

    /**
     * Error, notice and warning messages reach logInternal unchanged and with no level tag.
     */
    public static void logError(String message) {
        logInternal(message);
    }

    public static void logFormattedError(String format, Object... args) {
        logInternal(format(format, args));
    }

    public static void logNotice(String message) {
        logInternal(message);
    }

    static void logFormattedNotice(String format, Object... args) {
        logInternal(format(format, args));
    }

    /**
     * Copies by Java serialization: writes the object graph to an in-memory buffer and reads it
     * back as new objects. Every reachable object must be Serializable, or writeObject throws and
     * the exception reaches the caller.
     */
    public static Object deepCopy(Object object) throws Exception {
        ObjectOutputStream outputStream = null;
        ObjectInputStream inputStream = null;

        try
        {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            outputStream = new ObjectOutputStream(byteArrayOutputStream);
            outputStream.writeObject(object);
            // Flushing before toByteArray makes the buffer hold the complete stream, otherwise
            // readObject could hit a truncated stream.
            outputStream.flush();
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            inputStream = new ObjectInputStream(byteArrayInputStream);
            return inputStream.readObject();
        }
        finally
        {
            if (outputStream != null) outputStream.close();
            if (inputStream != null) inputStream.close();
        }
    }

    /**
     * Returns the text between the first occurrence of open and the first occurrence of close
     * after it, e.g. ("x[ab]y[c]", "[", "]") gives "ab". Throws AuthManException when open is
     * absent or no close follows it.
     */
    public static String substringBetween (String str, String open, String close) throws AuthManException {
        int indexOpen = str.indexOf(open);
        if (indexOpen != -1) {
            int indexHrefStart = indexOpen + open.length();
            // Searching only the remainder makes close match after open, even when both fragments
            // are the same.
            str = str.substring(indexHrefStart);
            int indexHrefEnd = str.indexOf(close);
            if (indexHrefEnd != -1) {
                return str.substring(0, indexHrefEnd);
            }
        }
        throw AuthManException.formatError("Utils.firstSubstringBetween - the supplied string did not contain the start and end string fragments");
    }

    /**
     * Locale.US keeps digits and separators the same whatever the device locale.
     */
    public static String format(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    /**
     * Splits seconds by repeated mod/div into days.hh:mm:ss, e.g. 90061 gives s=1, m=1, h=1, d=1,
     * so "1.01:01:01"; days are unbounded.
     */
    public static String formatDuration(final long secondsInput) throws BadArgumentException {
        if (secondsInput < 0) 
            throw AuthManException.badArgument("Bad token duration seconds" + secondsInput); 
        long k = secondsInput;
        long s = k % 60; k/=60;
        long m = k % 60; k/=60;
        long h = k % 24; k/=24;
        long d = k;
        return String.format(Locale.US, "%d.%02d:%02d:%02d", d, h, m, s);
    }

    /**
     * Reads the next item from cursor.position, treating commas inside double quotes as part of
     * the item. For a="x,y",b="z" the first call yields a="x,y" and moves position to 8, the
     * second yields b="z" and moves it to the end, and a third sets position -1 and value null.
     * Items are untrimmed, and a trailing comma adds no empty item.
     */
    static void nextAttribute(String list, AttributeCursor cursor) {
        if (cursor.position >= list.length()) {
            cursor.position = -1;
            cursor.value = null;
            return;
        }
        boolean inQuote = false;
        String result = "";
        for (int i = cursor.position; i < list.length(); i++) {
            char c = list.charAt(i);
            switch (c) {
                case '"':
                    // Each quote flips the state, so an unbalanced quote keeps every later comma
                    // inside the final item.
                    inQuote = !inQuote;
                    break;

                case ',':
                    if (!inQuote) {
                        result = list.substring(cursor.position, i);
                        cursor.position = i + 1;
                        cursor.value = result;
                        return;
                    }
                    else break;
                }
            }
        // No unquoted comma is left, so the rest is the last item; position moves to the end so
        // the next call reports exhaustion.
        result = list.substring(cursor.position);
        cursor.position = list.length();
        cursor.value = result;
    }
    public static Date currentTime() {
        if (clock != null) {
            return clock.getExpiryDate();
        }
        return new Date();
    }
    private static String threadPrefix() {
        return Thread.currentThread().getId() + " ";
    }

    /**
     * Wraps the text in a <tag> root and lets the XML parser resolve entities and CDATA, e.g. "a
     * &amp; b" gives "a & b". Any element, comment or processing instruction among the children
     * makes it throw AuthManException, so markup cannot pass through as text.
     */
    public static String decodeHtml(String html) throws AuthManException {
        try {
            String xmlContent = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + "<tag>" + html + "</tag>";
            Document doc = XmlUtils.parseXmlStringNoNamespaces(xmlContent);
            XPath xPath = XPathFactory.newInstance().newXPath();
            // inspect that all elements are text and/or cdata (entites will turn into simple text nodes)
            NodeList nodes = (NodeList) xPath.evaluate("/tag/node()", doc, XPathConstants.NODESET);
            for (int i=0; i<nodes.getLength(); i++) {
                Node node = nodes.item(i);
                boolean isOK = node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE;
                if (!isOK) throw htmlDecodeError();
            }
            // The string value of /tag joins all its text and CDATA children in document order.
            return (String) xPath.evaluate("/tag", doc, XPathConstants.STRING);
        }
        catch (XPathExpressionException ex) {
        throw htmlDecodeError();
        }
    }
    private static AuthManException htmlDecodeError() {
        return AuthManException.formatError("htmlDecode failed");
    }

    /**
     * Replaces the five XML special characters with predefined entities and copies every other
     * character as is. Already-escaped input is escaped again: "&amp;" becomes "&amp;amp;".
     */
    public static String escapeXml(String text) {
        StringBuilder sb = new StringBuilder();
        int length = text.length();
        for ( int i = 0 ; i < length ; i += 1 ) {
            char ch = text.charAt(i);
            switch (ch) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&apos;");
                break;
            default:
                sb.append(ch);
                break;
            }
        }
        return sb.toString();
    }

    static void logException(AuthManException e) {
        logInternal(format("AuthManException: %s", e));
    }

    /**
     * Joins with a bare comma and no spaces; an empty collection gives "" and a null item appears
     * as "null".
     */
    public static String joinWithComma(Collection<String> data) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        Iterator<String> iterator = data.iterator();
        while (iterator.hasNext()) {
            if (first) {
                first = false;
            } else {
                sb.append(",");
            }
            String item = iterator.next();
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * Locale.ENGLISH lowercases 'I' to 'i' on every device; a Turkish locale would give a dotless
     * i. A null element throws NullPointerException.
     */
    public static String joinLowercase(String[] content) {
        StringBuilder sb  = new StringBuilder();
        for(int i = 0; i < content.length; i++) {
            if(i != 0) sb.append(",");
            sb.append(content[i].toLowerCase(Locale.ENGLISH));
        }
        return sb.toString();
    }

    public static void logWarning(String message) {
        logInternal(message);
    }

    static void logFormattedWarning(String pattern, Object... args) {
        logInternal(format(pattern, args));
    }

    /**
     * Result of parseDataUri; mimeType and data are meaningful only when valid is true.
     */
    public static class DataUri {
        public boolean valid = false;
        public String mimeType;
        public byte[] data;
    }

    /**
     * Accepts only data:<mime>;base64,<payload> and never throws. Null, a missing prefix or comma,
     * a media part not ending in ;base64 or an undecodable payload give valid=false. For
     * data:image/png;base64,<payload> mimeType is "image/png"; parameters before ;base64 stay in
     * mimeType.
     */
    public static DataUri parseDataUri(String urlString) {

        DataUri result = new DataUri();
        result.valid = false;
        try {
            if ( urlString==null || !urlString.startsWith("data:") ) {
                return result;
            }

            int commaIndex = urlString.indexOf(",");

            if (commaIndex < 0) {
                return result;
            }

          // Index 5 skips "data:"; the media part ends at the first comma.
          String mediaTypePart = urlString.substring(5, commaIndex).trim();

          if (!mediaTypePart.endsWith(";base64")) {
            return result;
          }

          String mimeTypePart = mediaTypePart.substring(0, mediaTypePart.lastIndexOf(";base64")).trim();
          result.mimeType = mimeTypePart;

          String dataPart = urlString.substring(commaIndex + 1);
          result.data = Base64.decode(dataPart, Base64.DEFAULT);
          result.valid = result.data != null;

          return result;
        } catch (Throwable t) {
          return result;
        }
    }

    public static boolean isSecureUrl(String update) {
        return false;
    }

    /**
     * Parse state between nextAttribute calls: position is the next index to read, or -1 once
     * exhausted, and value is the last item read.
     */
    static class AttributeCursor {
        String value;
        int position;

        public AttributeCursor() {
            position = 0;
        }
    }
    /**
     * Turns realm="a", nonce="b,c" into {realm=a, nonce=b,c}; an empty string gives an empty map.
     * Blank items are skipped. Any other item must be key="value" with a non-empty key free of
     * spaces and quotes, a fully quoted value without inner quotes and a key not seen before, else
     * the whole list is rejected.
     */
    public static Map<String, String> parseAttributeList(String list) throws AuthManException {
        Map<String, String> dictionary = new HashMap<String, String>();

        AttributeCursor cursor = new AttributeCursor();
        while (true) {
            nextAttribute(list, cursor);
            if (cursor.position == -1) {
                break;
            }
            boolean quoted;
            String attribute = cursor.value.trim();
            if (attribute.length() == 0) {
                continue;
            }
            // Only the first '=' splits, so a value may itself contain '='.
            int positionOfEquals = attribute.indexOf('=');
            if (positionOfEquals == -1) {
                throwInvalidAttributeList(list);
            }
            String key = attribute.substring(0, positionOfEquals).trim();
            String value = attribute.substring(positionOfEquals + 1, attribute.length()).trim();

            if (key.length() == 0 || key.indexOf(' ') != -1 || key.indexOf('\"') != -1) {
                throwInvalidAttributeList(list);
            }
            // Two characters are the minimum for separate opening and closing quotes; "" yields an
            // empty value.
            if (value.length() < 2) {
                throwInvalidAttributeList(list);
            }
            quoted = (value.charAt(0) == '"') && (value.charAt(value.length() - 1) == '"');
            if (!quoted) {
                throwInvalidAttributeList(list);
            }
            value = value.substring(1, value.length() - 1);
            if (value.indexOf('\"') != -1) {
                throwInvalidAttributeList(list);
            }
            if (dictionary.containsKey(key)) {
                throwInvalidAttributeList(list);
            }
            dictionary.put(key, value);
        }
        return dictionary;
    }
}
