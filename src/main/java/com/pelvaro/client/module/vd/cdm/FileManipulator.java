package com.pelvaro.client.module.vd.cdm;

import com.pelvaro.hdx.client.util.CaseInsensitiveKey;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;

import app.logging2.Logger2;

/**
 * Maps long file names to 8.3 short names and back, and converts file
 * modification times to DOS timestamps.
 */
public class FileManipulator {
    private static final int MAX_EXT_LENGTH = 3;
    private static final int MAX_NAME_LENGTH = 8;
    private static final String TAG = "FileManipulator";
    private CDMContext cdmContext;
    private Hashtable longFromShort;
    private Hashtable shortFromLong;

    FileManipulator(CDMContext context) {
        cdmContext = context;
        longFromShort = new Hashtable();
        shortFromLong = new Hashtable();
    }

    private void addNumberToEnd(StringBuffer out, String in, String number) {
        out.setLength(0);
        int numLength = number.length();
        if (in.length() + numLength > MAX_NAME_LENGTH) {
            if (numLength > MAX_NAME_LENGTH) {
                throw new IllegalArgumentException();
            }
            out.append(in.substring(0, MAX_NAME_LENGTH - numLength));
        } else {
            out.append(in);
        }
        out.append(number);
    }

    private boolean fileExists(String dir, CaseInsensitiveKey filename) {
        boolean exists = false;
        if (dir != null) {
            File newFile = new File(dir + "/" + filename.toString());
            exists = newFile.exists();
        }
        return exists;
    }

    private synchronized String generateShortName(String dir, String longName, String encoding) {
        String rawLongName = longName;
        longName = rawLongName.replace(' ', '_');
        String extension, name;
        int lastIndex = longName.lastIndexOf('.');
        if (lastIndex >= 0) {
            extension = longName.substring(lastIndex);
            longName = longName.substring(0, lastIndex);
        } else {
            extension = "";
        }
        name = removeChars(longName, "");
        extension = removeChars(extension, "");
        name = shrinkString(name, MAX_NAME_LENGTH, encoding);
        extension = shrinkString(extension, MAX_EXT_LENGTH + 1, encoding);
        StringBuffer buffer = new StringBuffer(MAX_NAME_LENGTH);
        buffer.append(name);
        CaseInsensitiveKey ciShortName = new CaseInsensitiveKey(buffer.toString()
                + extension);
        int num = -1;
        while (longFromShort.containsKey(ciShortName) || fileExists(dir, ciShortName)) {
            num++;
            String numString = numberString(num);
            try {
                addNumberToEnd(buffer, name, numString);
            } catch (IllegalArgumentException ex) {
                Logger2.logError(TAG, "Error message : " + Logger2.formatException(ex));
                ciShortName = new CaseInsensitiveKey("");
                break;
            }
            ciShortName = new CaseInsensitiveKey(buffer.toString() + extension);
        }
        if (!ciShortName.equals("")) {
            shortFromLong.put(new CaseInsensitiveKey(rawLongName), ciShortName.toString());
            longFromShort.put(ciShortName, rawLongName);
        }
        return wirePadded(buffer.toString(), extension, encoding);
    }

    private String numberString(int num) {
        return Integer.toString(num, 36);
    }

    private String removeChars(String currentName, String badChars) {
        int length = currentName.length();
        char[] inChars = currentName.toCharArray();
        StringBuffer shortNamePart = new StringBuffer(length);
        for (int i = 0; i < length; i++) {
            char ch = inChars[i];
            if (badChars.indexOf(ch) < 0) {
                shortNamePart.append(ch);
            }
        }
        return shortNamePart.toString();
    }

    private String shortToLong(String name) {
        StringBuffer output = new StringBuffer(name.length());
        StringTokenizer t = new StringTokenizer(name, "\\", true);
        while (t.hasMoreTokens()) {
            String currToken = t.nextToken();
            if (File.separator.equals(currToken)) {
                output.append(currToken);
            } else {
                CaseInsensitiveKey ciToken = new CaseInsensitiveKey(currToken);
                String longName = (String) longFromShort.get(ciToken);
                if (longName != null) {
                    output.append(longName);
                } else {
                    output.append(currToken);
                }
            }
        }

        return output.toString();
    }

    private String shrinkString(String oldName, int desiredLength, String encoding) {
        byte[] bytes;
        bytes = CDMVirtualDriver.encodeString(oldName, encoding);
        String currentName = oldName;
        while (bytes.length > desiredLength) {
            currentName = currentName.substring(0, currentName.length() - 1);
            bytes = CDMVirtualDriver.encodeString(currentName, encoding);
        }
        return currentName;
    }

    private String wirePadded(String value, String encoding) {
        int i = value.indexOf('\u0000');
        if (i > 0) {
            value = value.substring(0, i);
        }
        int wireLength;
        try {
            wireLength = value.getBytes(encoding).length;
        } catch (UnsupportedEncodingException e) {
            wireLength = value.getBytes().length;
        }
        StringBuffer buffer = new StringBuffer(11 + 1);
        buffer.append(value);

        for (int pad = 11 + 1 - wireLength; pad > 0; pad--) {
            buffer.append('\u0000');
        }
        return buffer.toString();
    }

    String toCdmPath(String name, boolean wantSelf) {
        name = shortToLong(name);
        return cdmContext.resolvePath(name, wantSelf);
    }

    long getDosTimestamp(File file) {
        long modified = file.lastModified();

        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(new Date(modified));
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // timestamps range from 1/1/1980 to 12/31/2099

        year -= 1980;
        if (year < 0) {
            year = 0;
        }
        if (year > 119) {
            year = 119;
        } // 119 == 2099

        long time = (hour << 11) + (minute << 5) + (second / 2);
        long date = (year << 9) + (month << 5) + day;
        return (date << 16) + time;
    }

    /**
     * Called to create a short filename for a file based on the long filename
     * reported from the local file system. This method registers the long name
     * to short name mapping in a Hashtable that is held within the driver and
     * then checks to see if the filename exists on the client drive. If it
     * does, it tries further numbered names until it finds an unused one.
     * Note that names of length 12 > n> 8 with an extension of less than 4
     * will not be generated by this method even if such a filename is not yet
     * used.
     *
     * @param dir      is the directory in which the file will be place.
     * @param longName is the long filename of the file.
     * @param encoding is the character encoding used to translate Java strings to
     *                 wire bytes and vice versa.
     * @return a unique short filename for the given long filename.
     */
    String getShortName(String dir, String longName, String encoding) {
        boolean remap;
        String shortNameForLongName;
        CaseInsensitiveKey ciLongName = new CaseInsensitiveKey(longName);

        shortNameForLongName = (String) shortFromLong.get(ciLongName);

        String cachedLongName = null;

        if (shortNameForLongName != null) {
            CaseInsensitiveKey ciShortName = new CaseInsensitiveKey(shortNameForLongName);
            cachedLongName = (String) longFromShort.get(ciShortName);
        }
        remap = (shortNameForLongName == null || cachedLongName == null || !cachedLongName.equalsIgnoreCase(longName));

        String shortName;

        if (remap) {
            String remainingName = (longName.charAt(0) == '.') ? longName.substring(1) : longName;
            shortName = generateShortName(dir, remainingName, encoding);
        } else {
            shortName = wirePadded(shortNameForLongName, encoding);
        }
        return shortName;
    }

    File fileFromPath(String path) {
        return new File(path);
    }

    File childFile(File parent, String child) {
        return new File(parent, child);
    }

    /**
     * Is the name a valid short name? Generally the name should consist of at
     * most 8 characters followed by one period and at most 3 characters. It
     * should not be all lowercase or uppercase unless it consists only of
     * uppercase and digits. The test implemented here however is not exhaustive
     * though it is reasonably limiting.
     *
     * @param name     is the name of the file to test.
     * @param encoding is the character encoding used to translate Java strings to
     *                 wire bytes and vice versa.
     * @return true is the filename may be a short name, false otherwise.
     */
    boolean isValidShortName(String name, String encoding) {
        byte[] encodedBytes;
        try {
            encodedBytes = name.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            encodedBytes = name.getBytes();
        }
        int length = encodedBytes.length;
        int extensionLength;
        int baseLength;
        if (length > MAX_NAME_LENGTH + MAX_EXT_LENGTH + 1) {
            return false;
        }
        int index = name.indexOf(".");
        if (index < 0) {
            if (length > MAX_NAME_LENGTH) {
                return false;
            }
        } else {
            String base = name.substring(0, index);
            try {
                baseLength = base.getBytes(encoding).length;
            } catch (UnsupportedEncodingException e) {
                baseLength = base.getBytes().length;
            }
            if (baseLength > MAX_NAME_LENGTH) {
                return false;
            }
            // what about two dots?
            String extension = name.substring(index + 1);
            try {
                extensionLength = extension.getBytes(encoding).length;
            } catch (UnsupportedEncodingException e) {
                extensionLength = extension.getBytes().length;
            }
            if (extensionLength > MAX_EXT_LENGTH) {
                return false;
            }
        }
        return true;
    }

    private String wirePadded(String shortNamePart, String extension, String encoding) {
        int i = shortNamePart.indexOf('\u0000');
        if (i > 0)
            shortNamePart = shortNamePart.substring(0, i);
        shortNamePart += extension;
        return wirePadded(shortNamePart, encoding);
    }
}
