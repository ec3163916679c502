/*
 * Gives typed access to the settings of a token file. The constructor loads the file bytes into
 * the record source once, and each getter then asks that source for one setting by a dotted path
 * of element and name. Numeric settings become ints, with 0 standing for missing or malformed
 * text, and the expiry is parsed as a UTC day. Element searches are passed straight to the source.
 */
package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.android.codec.TokenTextCodec;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.XmlParseException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Reads the settings of a token file (.sdtid). The file is an XML document whose root holds a
 * TKNHeader element (the batch: FormatVersion, BatchId, BatchGuide, DefaultPassword,
 * EncryptedTokenKey, HeaderMAC), a TKN element (the token: SerialNumber, TokenId, Name,
 * DeviceBinding, Digits, Interval, Function, PromptType, FormFactor, ExpireTime as yyyy-MM-dd UTC,
 * EncryptedSeed, TokenMAC) and a TKNTrailer element (Certificate, Signature).
 */
public class TokenFileReader {
    private final RecordSource reader;

    public TokenFileReader(byte[] token, RecordSource reader) throws InvalidParameterException, XmlParseException {
        if (token == null || reader == null) {
            throw new InvalidParameterException();
        }
        this.reader = reader;
        // Loading happens here, so every getter reads from a source that is already loaded.
        reader.load(token);
    }

    private String header(String name) {
        return reader.getSetting("TKNHeader." + name);
    }

    private String token(String name) {
        return reader.getSetting("TKN." + name);
    }

    private int number(String value) {
        try {
            // Surrounding spaces are allowed: " 6 " gives 6, while null, "" or "6a" give 0, so a
            // caller cannot tell zero from absent.
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getEncoding() {
        // Only a TokenTextCodec source reports its own charset; any other source is taken as
        // UTF-8.
        return reader instanceof TokenTextCodec ? ((TokenTextCodec) reader).getCharset() : "UTF-8";
    }

    public Vector getRecords(String prefix, String[] elements, boolean multiple) throws InvalidParameterException {
        return reader.findRecords(prefix, elements, multiple);
    }

    public int getFormatVersion() {
        return number(header("FormatVersion"));
    }

    public String getBatchId() {
        return header("BatchId");
    }

    public String getBatchGuide() {
        return header("BatchGuide");
    }

    public String getDefaultPassword() {
        return header("DefaultPassword");
    }

    public String getEncryptedTokenKey() {
        return header("EncryptedTokenKey");
    }

    public String getHeaderMac() {
        return header("HeaderMAC");
    }

    public String getSerialNumber() {
        return token("SerialNumber");
    }

    public String getTokenId() {
        return token("TokenId");
    }

    public String getName() {
        return token("Name");
    }

    public String getDeviceBinding() {
        return token("DeviceBinding");
    }

    public int getDigits() {
        return number(token("Digits"));
    }

    public int getInterval() {
        return number(token("Interval"));
    }

    public int getFunction() {
        return number(token("Function"));
    }

    public int getPromptType() {
        return number(token("PromptType"));
    }

    public int getFormFactor() {
        return number(token("FormFactor"));
    }

    /** The expiry date in UTC milliseconds; 0 when missing or malformed. */
    public long getExpireTime() {
        String date = token("ExpireTime");
        if (date == null) {
            return 0;
        }
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // The result is midnight UTC of that day. parse reads from the start and ignores any
            // text after the date, while a string that does not start with a date gives 0.
            return format.parse(date.trim()).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public String getEncryptedSeed() {
        return token("EncryptedSeed");
    }

    public String getTokenMac() {
        return token("TokenMAC");
    }

    public String getCertificate() {
        return reader.getSetting("TKNTrailer.Certificate");
    }

    public String getSignature() {
        return reader.getSetting("TKNTrailer.Signature");
    }
}
