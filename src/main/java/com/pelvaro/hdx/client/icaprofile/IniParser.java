package com.pelvaro.hdx.client.icaprofile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * An auxilary class to parse the content of an INI file.
 * 
 * @see #parse(IniEntryListener)
 */
class IniParser
{
	public interface IniEntryListener
	{
		/**
		 * @param name A label identifying the section. SHOULD NOT be null.
		 * @param line Text content of the line. SHOULD NOT be null.
		 * @return Stop handling
		 */
		public boolean onUnrecognizedLine(String name, String line);

		/**
		 * @param name A label identifying the section. SHOULD NOT be null.
		 * @param key A label identifying the key. SHOULD NOT be null.
		 * @param value The new value. SHOULD NOT be null.
		 */
		public void onKeyValue(String name, String key, String value);

		/**
		 * Visiting a new section
		 * @param name A label identifying the section. SHOULD NOT be null.
		 */
		public void onSection(String name);
	}

	private InputStream source;
	private String charsetName;
	private boolean echoLines;
	
	/**
	 * @param source The INI file content. The stream is not closed by the parser.
	 */
	public IniParser(InputStream source)
	{
		this(source, null, false);
	}

	/**
	 * Parses a single INI line.
	 * @param line The line text
	 * @param visitingSection The section the line belongs to, or null
	 * @return The section for the following line
	 */
	public static String parseLine(String line, String visitingSection, IniEntryListener aniNoticeLine) 
	{
		// Lines are trimmed first. Lines starting with ";" and blank lines are ignored. A header
		// needs a name between the brackets, for example "[x]"; "[]" is rejected.
		line = line.trim();

		if(line.startsWith(";")){
			// Comment lines are skipped
        }else if (line.length() >= 1) {
        	if (line.charAt(0) == '[') {
                        int indexRBracket = line.lastIndexOf(']');
                        if (indexRBracket >= 2) {
                            String sectionName = line.substring(1, indexRBracket).trim();
                            if (sectionName.length() != 0) {
                            	aniNoticeLine.onSection(sectionName);
                            	visitingSection = sectionName;
                            }
                        }
                        else { // Malformed section header
                            if(aniNoticeLine.onUnrecognizedLine(visitingSection, line))
                            	return visitingSection;
                        }
        	}
        	else if (visitingSection != null) {
        		int equalPos = line.indexOf('=');
                // The key must be non-empty: "=v" is unrecognized. The value is everything after
                // the first "=", trimmed.
                if (equalPos >= 1){
                	aniNoticeLine.onKeyValue(visitingSection, line.substring(0, equalPos).trim(), line.substring(equalPos + 1).trim());
                }
                else {
                    if(aniNoticeLine.onUnrecognizedLine(visitingSection, line))
                    	return visitingSection;
                }
        	}
        	else{
                if(aniNoticeLine.onUnrecognizedLine(null, line))
                	return null;
        	}
        }
        return visitingSection;
	}    

	public void parse(IniEntryListener aniNoticeLine)
	{
		InputStreamReader streamReader;
		try {
			streamReader = (charsetName == null) ? new InputStreamReader(source)
					: new InputStreamReader(source, charsetName);
		} catch (Exception e) {
			streamReader = new InputStreamReader(source); 
		}
		
		BufferedReader reader = new BufferedReader(streamReader);
		String lineText;
		String activeSection = null;
		try {
			// A read error ends parsing silently, and the entries seen so far are kept.
			while ((lineText = reader.readLine()) != null) {
				if (echoLines)
					System.out.println(lineText);
				activeSection = parseLine(lineText, activeSection, aniNoticeLine);
			}
		} catch (IOException ignore) {
		}
	}

	private IniParser(InputStream in, String charsetName, boolean echoLines)
	{
		this.source = in;
		this.charsetName = charsetName;
		this.echoLines = echoLines;
	}
}
