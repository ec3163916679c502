package com.pelvaro.client.module.vd.cdm;

import display.DeviceUtils;

import java.io.File;

/**
 * The data representation for the CDM Find First/Next structure. CDM Find First
 * and Find Next use this same form.
 * <p/>
 * The fields are package-private and accessed directly rather than through
 * get/set accessor methods. A very small subset of the actual CDM find
 * structure is implemented here.
 */
final class LongFindStruct {
    private static boolean foundStringEncoding = false;
    private static String stringEncoding;
    private static final char[] EmptyShortName = new char[]{};
    int fileSize;
    int attributes;
    int writeDate;
    int writeTime;
    byte[] longName;
    byte[] shortName;
    int longNameLength;
    int shortNameLength;

    private LongFindStruct(String longName, String shortName, boolean readonly, boolean isDir, int length, long timeStamp) {
        fileSize = length;
        attributes = 0;
        if (readonly) {
            // read-only attribute
            attributes |= 0x01;
        }
        if (isDir) {
            // directory attribute
            attributes |= 0x10;
        }
        this.longName = CDMVirtualDriver.encodeString(longName, stringEncoding);
        longNameLength = this.longName.length;
        this.shortName = CDMVirtualDriver.encodeString(shortName, stringEncoding);
        shortNameLength = this.shortName.length;
        writeTime = (int) (timeStamp & 0xffffL);
        writeDate = (int) ((timeStamp & ~0xffffL) >> 16);
    }

    static LongFindStruct fromFile(File file, FileManipulator manip) {
        boolean readonly = !(new CDMUtils()).canWrite(file.getPath());
        if (!file.exists()) {
            return null;
        }
        String longName, shortName;
        if (!foundStringEncoding) {
            stringEncoding = DeviceUtils.getWindowsCharset(0);
            foundStringEncoding = true;
        }
        longName = file.getName();
        if (!manip.isValidShortName(longName, stringEncoding)) {
            shortName = manip.getShortName(file.getParent(), longName, stringEncoding);
        } else {
            shortName = new String(EmptyShortName);
        }
        return new LongFindStruct(longName, shortName, readonly, file.isDirectory(), (int) file.length(), manip
                .getDosTimestamp(file));
    }

    static LongFindStruct fromChildFile(File dir, String name, FileManipulator manip) {
        return fromFile(manip.childFile(dir, name), manip);
    }

    public static void setStringEncoding(String charsetStringEncoding) {

        LongFindStruct.stringEncoding = charsetStringEncoding;
        if (null != charsetStringEncoding) {
            foundStringEncoding = true;
        }
    }
}
