/*
 * Reads settings by path from an XML document that is passed to load as bytes; it also reports a
 * version string and encodes text.
 */
package com.rsa.securidlib.xml;

import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.XmlParseException;

public interface XmlReader {
    
    public void load(byte[] xml) throws InvalidParameterException, XmlParseException;
    
    public String getVersion();
    
    public String encode(String in);
    
    public String getSetting(String settingPath);
    public String getSettingInt(String settingPath, int roundTo);
    
}
