/*
 * Parses bytes into a DOM Document held in the document field, which every lookup then reads.
 * Before a successful load, lookups return null or an empty result. getSetting walks a dotted path
 * of child names down from the root element. getSettingInt searches the whole document for the
 * path's last name and picks one match by index. findRecords turns the child elements of chosen
 * sections into TokenRecord values, and encode escapes the five XML special characters.
 */
package com.rsa.securidlib.android.codec;

import com.rsa.ctkip.client.XmlParser;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.XmlParseException;
import com.rsa.securidlib.sdtid.RecordSource;
import com.rsa.securidlib.sdtid.TokenRecord;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * XML reader over a DOM document, decoding the loaded bytes with the given charset. Settings are
 * addressed by dotted element paths from the root ("TKN.SerialNumber").
 */
public class TokenTextCodec implements RecordSource, XmlParser {
    private final String charset;
    private Document document;

    public TokenTextCodec() {
        this("UTF-8");
    }

    public TokenTextCodec(String charset) {
        this.charset = charset;
    }

    public String getCharset() {
        return charset;
    }

    @Override
    public void load(byte[] xml) throws InvalidParameterException, XmlParseException {
        // null or empty input and an unknown charset name both fail as parameter errors. Any other
        // parse failure becomes XmlParseException.
        if (xml == null || xml.length == 0) {
            throw new InvalidParameterException();
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Entity references are kept as nodes in the tree instead of being replaced by their
            // text.
            factory.setExpandEntityReferences(false);
            InputSource source = new InputSource(new InputStreamReader(new ByteArrayInputStream(xml), charset));
            // The field is assigned only after a successful parse, so a failed load keeps the
            // document loaded before it.
            document = factory.newDocumentBuilder().parse(source);
        } catch (UnsupportedEncodingException e) {
            throw new InvalidParameterException();
        } catch (Exception e) {
            throw new XmlParseException();
        }
    }

    @Override
    public String getVersion() {
        return document == null ? null : document.getXmlVersion();
    }

    @Override
    public String encode(String in) {
        if (in == null) {
            return null;
        }
        // The ampersand is replaced first, so the ampersands added by the later replacements are
        // not escaped a second time.
        return in.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    private Element find(String path) {
        if (document == null || path == null) {
            return null;
        }
        Element current = document.getDocumentElement();
        // An empty path names the root element itself.
        if (path.length() == 0) {
            return current;
        }
        // Each segment picks the first child element with that name, so among same-named siblings
        // only the first can be reached. For "TKN.SerialNumber" the walk goes from the root to its
        // first TKN child, then to that child's first SerialNumber.
        for (String name : path.split("\\.")) {
            Element next = null;
            for (Node n = current.getFirstChild(); n != null && next == null; n = n.getNextSibling()) {
                if (n instanceof Element && name.equals(n.getNodeName())) {
                    next = (Element) n;
                }
            }
            if (next == null) {
                return null;
            }
            current = next;
        }
        return current;
    }

    @Override
    public String getSetting(String settingPath) {
        Element e = find(settingPath);
        // getTextContent also includes the text of nested elements. Only leading and trailing
        // whitespace is trimmed.
        return e == null ? null : e.getTextContent().trim();
    }

    /** The text of the index-th (from 0) element named like the path's last part. */
    @Override
    public String getSettingInt(String settingPath, int roundTo) {
        if (document == null || settingPath == null) {
            return null;
        }
        // Only the part after the last dot is used, matched anywhere in document order. With three
        // matches, index 2 gives the last one, and index 3 or -1 gives null.
        NodeList list = document.getElementsByTagName(settingPath.substring(settingPath.lastIndexOf('.') + 1));
        return roundTo < 0 || roundTo >= list.getLength() ? null : list.item(roundTo).getTextContent().trim();
    }

    /**
     * The settings held by the named sections under the element at elementName ("" for the root),
     * in document order: from the first such section only, or from all when multiple is set. A
     * section's MAC elements are left out, since they are computed over the rest.
     */
    @Override
    public Vector findRecords(String elementName, String[] attributes, boolean multiple) throws InvalidParameterException {
        if (elementName == null || attributes == null) {
            throw new InvalidParameterException();
        }
        Vector records = new Vector();
        Element parent = find(elementName);
        if (parent == null) {
            return records;
        }
        boolean found = false;
        // Without multiple, the loop ends after the first matching section. Non-element nodes and
        // sections whose names are not in attributes are skipped.
        for (Node section = parent.getFirstChild(); section != null && (multiple || !found); section = section.getNextSibling()) {
            if (!(section instanceof Element) || !contains(attributes, section.getNodeName())) {
                continue;
            }
            found = true;
            for (Node n = section.getFirstChild(); n != null; n = n.getNextSibling()) {
                // The suffix test drops any child whose name ends in MAC, not only one named
                // exactly MAC. Each record holds the section name, the child name and its trimmed
                // text.
                if (n instanceof Element && !n.getNodeName().endsWith("MAC")) {
                    records.add(new TokenRecord(section.getNodeName(), n.getNodeName(), n.getTextContent().trim()));
                }
            }
        }
        return records;
    }

    private static boolean contains(String[] names, String name) {
        for (String n : names) {
            if (name.equals(n)) {
                return true;
            }
        }
        return false;
    }
}
