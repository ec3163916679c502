/*
 * Turns a WWW-Authenticate header value into a map from scheme name to that scheme's parameters,
 * parsing once in the constructor. parse walks the characters with four flags marking whether it
 * is inside quotes, a scheme name, a parameter name or a parameter value; spaces and commas end
 * tokens and a comma starts a new scheme. getSchemeNames and getParams then expose read-only views
 * of a result that does not change after construction.
 */
package com.pelvaro.hdx.client.io.net.ip;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Parses the value of the {@code WWW-Authenticate} header
 * into scheme names and their parameters.
 */
public class AuthHeaderParser {

    private String header;
    /**
     * Keys are scheme names; each value is a map from parameter name to value, with null for a
     * parameter that had no '='.
     */
    private Map schemeParams; // Map<String,Map<String,String>>.

    /**
     * Parses the given header value right away.
     */
    AuthHeaderParser(String headerValue) {
        this.header = headerValue;
        // A null header makes parse throw NullPointerException here, so no instance exists without
        // a parsed map.
        parse();
    }
    
    /**
     * Splits the header into scheme names and their parameters.
     */
    private void parse() {
        schemeParams = new HashMap();
        char[] headerChars = header.toCharArray();
       
        StringBuffer schemeNameBuffer = new StringBuffer();
        StringBuffer paramNameBuffer = new StringBuffer();
        StringBuffer paramValueBuffer = new StringBuffer();
        StringBuffer quotedParamValueBuffer = new StringBuffer();
        
        String lastSchemeName = "";
        String lastParamName = "";
        
        boolean isInQuotes = false;
        boolean isInParamName = false;
        boolean isInSchemeName = true;
        boolean isInParamValue = false;
        
        // For Basic realm="x", NTLM the loop yields {Basic={realm=x}, NTLM={}}: the space closes
        // Basic, '=' closes realm, the quoted x becomes the value, the comma stores it and resets
        // to scheme mode, and NTLM is stored after the loop.
        for(char ch : headerChars) {
            // Quote characters are dropped, and everything between them, commas and spaces
            // included, is added to the current value at the closing quote.
            if (ch == '"') {
                if (isInQuotes) { // leaving quotes.
                    paramValueBuffer.append(quotedParamValueBuffer.toString());
                    quotedParamValueBuffer.setLength(0);
                    isInQuotes = false;
                }
                else { // entering quotes.
                    isInQuotes = true;
                }
            }
            else if (isInQuotes) {
                quotedParamValueBuffer.append(ch);
            }
            else if (ch == '=') {
                if (isInParamName) { // parsing param name
                    lastParamName = paramNameBuffer.toString();
                    paramNameBuffer.setLength(0);
                    isInParamName = false;
                }
                else if (isInSchemeName) {
                    lastParamName = schemeNameBuffer.toString();
                    schemeNameBuffer.setLength(0);
                    isInSchemeName = false;
                }
                else if (isInParamValue) {
                    paramValueBuffer.append(ch);
                    continue;
                }
                else {
                    continue;
                }
            
                isInParamValue = true;
            }
            else if (ch == ',' || ch == ' ') {
                if (isInSchemeName) {
                    if (schemeNameBuffer.length() > 0) {
                        lastSchemeName = schemeNameBuffer.toString();
                        schemeNameBuffer.setLength(0);
                        // A scheme name seen twice gets a fresh empty map, losing the parameters
                        // stored under its first occurrence.
                        schemeParams.put(lastSchemeName, new HashMap());

                        isInSchemeName = false;
                        isInParamName = true;
                    }
                }
                else if (isInParamName) {
                    if (paramNameBuffer.length() > 0) {
                        lastParamName = paramNameBuffer.toString();
                        paramNameBuffer.setLength(0);
                        
                        // Parameters are mapped even when no value follows.
                        ((Map)schemeParams.get(lastSchemeName)).put(lastParamName, null);

                        isInParamName = false;
                        isInParamValue = true;
                    }	
                }
                else if (isInParamValue) {
                    String value = paramValueBuffer.toString();
                    paramValueBuffer.setLength(0);
                    ((Map)schemeParams.get(lastSchemeName)).put(lastParamName, value);
                    
                    isInParamName = true;
                }
                
                // Only a comma returns to scheme-name mode; a space alone keeps parsing parameters
                // of the same scheme.
                if (ch == ',') {
                    // reset for next parameter.
                    isInParamName = false;
                    isInSchemeName = true;
                    isInParamValue = false;
                }
            }
            else {
                if (isInSchemeName) {
                    schemeNameBuffer.append(ch);
                }
                else if (isInParamName) {
                    paramNameBuffer.append(ch);
                }
                else if (isInParamValue) {
                    paramValueBuffer.append(ch);
                }
            }
        }
        
        // Tokens still buffered at the end of input are stored here, since inside the loop only a
        // space or comma closes them.
        if(schemeNameBuffer.length() > 0) {
            lastSchemeName = schemeNameBuffer.toString();
            schemeNameBuffer.setLength(0);
            schemeParams.put(lastSchemeName, new HashMap());
        }
        
        if(paramNameBuffer.length() > 0) {
            lastParamName = paramNameBuffer.toString();
            // Parameters are mapped even when no value follows.
            ((Map)schemeParams.get(lastSchemeName)).put(lastParamName, null);
        }
                
        if(paramValueBuffer.length() > 0) {
            String value = paramValueBuffer.toString();
            ((Map)schemeParams.get(lastSchemeName)).put(lastParamName, value);
        }
    }    
    
    public String getHeader() {
        return header;
    }
    
    public Map getParams(String schemeName) {
        // A name not returned by getSchemeNames has no map, and unmodifiableMap then throws
        // NullPointerException; lookups are case-sensitive.
        return Collections.unmodifiableMap((Map) schemeParams.get(schemeName));
    }
    
    public Set getSchemeNames() {
        return Collections.unmodifiableSet(schemeParams.keySet());
    }
}
