package com.pelvaro.hdx.client.icaprofile;

import com.pelvaro.hdx.client.LocalizedStrings;
import com.pelvaro.hdx.client.util.HexCodec;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;

import static com.pelvaro.hdx.client.icaprofile.PropertySource.PropertyReader.buildKey;

/**
 * Properties read from the Citrix INI files.
 */
public class IniFileProfile extends FallbackProperties {
	private static File cachedIniDirectory;
	private static boolean iniDirectoryResolved;
	
	public IniFileProfile(PropertySource base, String[][] iniFiles)
			throws IniFileException 
	{
		super(base);

		// Each row's first column is the INI key. Files are loaded in array order, and a later
		// file can read path properties set by an earlier one.
		for (int i = 0; i < iniFiles.length; ++i)
			loadIniFile(iniFiles[i][0], iniFiles);			
	}

    /**
     * Determine the Citrix INI directory. A suggested directory is used as is (and created
     * when missing); without a suggestion a local "Ini" directory or a folder in the user's
     * home directory is used. The result is cached.
     * 
     * @param defaultSuggestion The suggested directory, or null for none
     * @return A File object for the Citrix INI directory, or null if none is usable.
     */
	public static File resolveIniDirectory(String defaultSuggestion) {
		// The first result, including null, is cached for the process. Later suggestions are
		// ignored.
		if (iniDirectoryResolved)
			return cachedIniDirectory;
		
		File homeIniFolder = null;
		File suggestedFolder = null;
		boolean suggested = defaultSuggestion != null;
		try {
			// An empty suggestion falls through to neither branch. It counts as suggested, so the
			// home folder is skipped and null is returned.
			if(suggested && !defaultSuggestion.equals("")){
				File suggestion = new File(defaultSuggestion);
				if ((suggestion.exists() || ensureDirectory(suggestion, true)) && suggestion.isDirectory())
					suggestedFolder = suggestion;
				else
					System.err.println(MessageFormat.format(LocalizedStrings.getBundle().getString("PROFILE_NO_DIR"), suggestion));
			}
			
			if (!suggested) {
				try {
					File projectIniQualifier = new File("Ini");
					if (projectIniQualifier.exists() && projectIniQualifier.isDirectory()) {
						suggested = true;
						suggestedFolder = projectIniQualifier;
					} else {
						projectIniQualifier = null;
					}
				} catch (SecurityException ignore) {
					suggested = false;
				}
			}
	
			if (!suggested) {
				String userHomeDir = System.getProperty("user.home");
				// Unix-like systems use a hidden ".citrix" folder; others use "Citrix".
				String iniFolderName = '/' == File.separatorChar ? ".citrix" : "Citrix";
				if ((new File(userHomeDir)).exists()) {
					homeIniFolder = new File(userHomeDir, iniFolderName);
					if(!homeIniFolder.exists() || !homeIniFolder.isDirectory()){
                        if (!ensureDirectory(homeIniFolder, false)) {
                            homeIniFolder = null;
                        }
					}
				}
			} else 
				homeIniFolder = suggestedFolder;
		} catch (RuntimeException e) {
			// Any failure while probing leaves no usable directory
			homeIniFolder = null;
		}
		cachedIniDirectory = homeIniFolder;
		iniDirectoryResolved = true;
		return homeIniFolder;
	}

	private File locateIniFile(String iniFilePathKey, String[][] iniFiles) {
		String iniFilePath = null;
		for(String[] list : iniFiles) {
        	if(iniFilePathKey.equalsIgnoreCase(list[0])) {
        		// Resolves the file path from property list[1], defaulting to list[2]. An unknown
        		// key throws IllegalArgumentException.
        		iniFilePath = PropertyReader.getString(this, list[1], list[2]);
        		break;
        	}
        }
        if (iniFilePath == null)
        	throw new IllegalArgumentException();
		
		File iniFile = new File(iniFilePath);
		if(!iniFile.isAbsolute()) {
			String suggestion = getProperty("inidir");
			File iniDir = resolveIniDirectory(suggestion);
			iniFile = (iniDir==null) ? null : new File(iniDir, iniFilePath);
		} 
		return iniFile;
	}


    /**
     * The default Citrix INI files.
     * @return List of INI file definitions
     */
    public static String[][] defaultIniFiles() {
    	return new String[][] {
    			/* {ini key}, {property name to get ini file path}, {default ini file path} */    			
		    	{"user", "iniappsrv","appsrv.ini"},
		    	{"system", "iniwfclient","wfclient.ini"},
		    	{"global", "inimodule","module.ini"},
		    	{"client", "iniclient","wfcname.ini"},
		    	{"ui","iniui","uistate.ini"}
			};
    }

   /**
    * Ensure use of directory
    * @param dir     The File object for the directory
    * @param makeAll Whether all non-existent intermediate directories must be created
    * @return Whether the directory is usable
    */
    private static boolean ensureDirectory (File dir, boolean makeAll) {
        try {
            // mkdirs/mkdir return false if the directory already exists. Callers check exists()
            // first.
            return (makeAll ? dir.mkdirs() : dir.mkdir());
        } catch (RuntimeException e) {
        	return false;
        }
    }

	private void loadIniFile(String iniKey, String[][] iniFiles) throws IniFileException {
		File file = locateIniFile(iniKey, iniFiles);
        if (file != null && file.exists()) {
			try {
				final FileInputStream source = new FileInputStream(file);
				try {
				IniParser parser = new IniParser(source);
				synchronized (this) {
					parser.parse(new IniParser.IniEntryListener() {
						public void onSection(String sectionName) 
						{}
						public void onKeyValue(String sectionName,
								String keyName, String value) {
							// Values keyed "password" are stored hex-decoded.
							value = (keyName.equalsIgnoreCase("password")) ? HexCodec.decode(value) : value;
							// Keys are stored as iniKey/section/key, for example "system",
							// "WFClient", "SSLEnable".
							putProperty(buildKey(iniKey, sectionName, keyName), value);
						}
						public boolean onUnrecognizedLine(String sectionName, String keyName) {
							return false;
						}

					});
				}
				} finally {
					source.close();
				}
			} catch (IOException e) {
				// The stream is closed even when parsing throws an IOException.
				throw new IniFileException(file.toString());
			}
		}
	}	
}
