/*
 * Parses an application cache manifest into the list of entries to cache for this device. parse
 * reads the stream as UTF-8 text and walks it line by line with an on/off collecting flag: section
 * headers and lines starting with '#' switch the flag, and only lines seen while it is on are
 * kept. sectionTypeOf decides whether a subsection line is required, and it checks screen density
 * for LDPI and HDPI. Without a CACHE MANIFEST line the result is empty, and generate returns null
 * before the first parse.
 */
package com.pelvaro.client.Receiver.repository.parsers;

import com.pelvaro.client.Receiver.exceptions.ParserException;
import com.pelvaro.client.Receiver.repository.authMan.AuthManUtils;
import com.pelvaro.client.Receiver.util.AndroidUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Application Cache Manifest Parser
 */
public class SFWebManifestParser implements DocumentParser<List<String>> {

    private ArrayList<String> entries;

    private enum SectionType {
        COMMENT_LINE,
        SECTION_REQUIRED,
        SECTION_NOT_REQUIRED,
    }

    private SectionType sectionTypeOf(final String line) {
        final String subsectionKeyword = "##SUBSECTION";
        // Uppercasing lets the keyword and section names match in any case, so '##subsection js'
        // counts as JS.
        final String normalizedLine = line.toUpperCase();

        if (!normalizedLine.startsWith(subsectionKeyword)) {
            return SectionType.COMMENT_LINE;
        }

        // No space is needed after the keyword, so '##SUBSECTIONJS' also yields JS.
        final String sectionName = normalizedLine.substring(subsectionKeyword.length()).trim();

        if (sectionName.equals("PHONE") || sectionName.equals("MEDIUM")
                || sectionName.equals("LARGE") || sectionName.equals("IMAGES")
                || sectionName.equals("JS")) {

            return SectionType.SECTION_REQUIRED;

        } else if (sectionName.equals("LDPI")) {

            // Exactly one of LDPI and HDPI is required: LDPI on a low-density screen, HDPI
            // otherwise.
            if (AndroidUtil.isLowDensityScreen())
                return SectionType.SECTION_REQUIRED;
            else
                return SectionType.SECTION_NOT_REQUIRED;

        } else if (sectionName.equals("HDPI")) {

            if (AndroidUtil.isLowDensityScreen())
                return SectionType.SECTION_NOT_REQUIRED;
            else
                return SectionType.SECTION_REQUIRED;
        }

        // Unknown subsection names fall through to COMMENT_LINE, which parse treats like any
        // section that is not required.
        return SectionType.COMMENT_LINE;
    }

    @Override
    public void parse(final InputStream stream)
            throws ParserException {
        final String content = AuthManUtils.readUtf8String(stream);
        if (content == null)
            throw new ParserException("Invalid input");

        // get each and every line
        List<String> lines = Arrays.asList(content.split("\n"));

        entries = new ArrayList<String>(lines.size());

        boolean isCacheHeaderFound = false;
        // CACHE MANIFEST, CACHE: and required subsections set this flag. SETTINGS:, NETWORK:,
        // FALLBACK: and any other line starting with '#', even a plain comment, clear it.
        boolean isParsing = false;

        // Trimming also drops a trailing carriage return, so input with Windows line endings still
        // matches the header lines exactly.
        for (String line : lines) {
            // remove all the additional spaces
            line = line.trim();

            // ignore empty strings
            if (line.isEmpty())
                continue;

            // check for comment or subsection line
            if (line.charAt(0) == '#') {

                // check if we have found required section
                if (sectionTypeOf(line) == SectionType.SECTION_REQUIRED)
                    isParsing = true;
                else
                    isParsing = false;

                // continue to next iteration
                continue;
            }

            // check for cache manifest header line
            if (line.compareToIgnoreCase("CACHE MANIFEST") == 0) {
                // The header may appear on any line, not only the first, and it also starts
                // collecting.
                isCacheHeaderFound = true;
                isParsing = true;
                continue;
            }

            if (line.compareToIgnoreCase("CACHE:") == 0) {
                isParsing = true;
                continue;
            }

            if (line.compareToIgnoreCase("SETTINGS:") == 0 ||
                    line.compareToIgnoreCase("NETWORK:") == 0 ||
                    line.compareToIgnoreCase("FALLBACK:") == 0) {
                isParsing = false;
                continue;
            }

            // For the lines 'CACHE MANIFEST', 'a.js', 'NETWORK:', '*', 'CACHE:', 'b.css', the list
            // ends as a.js and b.css.
            if (isParsing)
                entries.add(line);
        }

        // if there is no manifest line, clear and return
        if (!isCacheHeaderFound) {
            entries.clear();
            return;
        }

        return;
    }

    @Override
    public List<String> generate() {
        return entries;
    }
};
