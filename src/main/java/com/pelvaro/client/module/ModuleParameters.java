/*
 * Holds a module's descriptive values, each set once by the constructor. When no date is passed,
 * the module date falls back to the build date, parsed as month/day/year:hour:minute:second. It
 * falls back further to the current time if that string is empty or does not parse.
 */
package com.pelvaro.client.module;

import com.pelvaro.hdx.client.BuildInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ModuleParameters
{
  public final String displayName;
  public final int moduleClass;
  public final int minVersion;
  public final int maxVersion;
  public final String moduleName;
  public final String hostModuleName;
  public final Date moduleDate;
  public final int moduleSize;
  private final int charEncoding;
  
  public ModuleParameters(String displayName, int moduleClass, int minVersion, int maxVersion, String moduleName, String hostModuleName, Date date, int moduleSize, int charEncoding)
  {
    this.displayName = displayName;
    this.moduleClass = moduleClass;
    this.minVersion = minVersion;
    this.maxVersion = maxVersion;
    this.moduleName = moduleName;
    this.hostModuleName = hostModuleName;
    
    // A null date is replaced here, and getDefaultModuleDate never returns null, so moduleDate is
    // always set.
    if (date == null)
      this.moduleDate = getDefaultModuleDate();
    else {
      this.moduleDate = date;
    }
    this.moduleSize = moduleSize;
    this.charEncoding = charEncoding;
  }
  
  /**
   * An empty build date skips parsing; a ParseException is swallowed so the null check below
   * supplies the current time instead.
   */
  private static Date getDefaultModuleDate() {
    Date date = null;
    String buildDate = BuildInfo.getBuildDate();
    
    if (buildDate.length() != 0) {
      try {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy:HH:mm:ss");
        date = dateFormat.parse(buildDate);
      }
      catch (ParseException e) {}
    }
    

    if (date == null) {
      date = new Date();
    }
    
    return date;
  }
}
