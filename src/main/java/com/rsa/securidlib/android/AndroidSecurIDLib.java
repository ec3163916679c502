/*
 * Wraps a shared token manager for an Android app and exposes token listing, renaming, deletion,
 * one-time-code generation and three import paths. The constructor wires device storage, a
 * validator and a CBC/PKCS5 token codec, installs that codec as the crypto engine if none is set
 * yet, and gives the manager singleton a fresh database as its storage. Public methods check their
 * arguments, then delegate to that singleton. Each import path refuses new tokens when the list is
 * full unless the app is primary, then updates the stored token for the primary app and adds it
 * for others. Passwords and PINs are copied into a SecretBuffer and the caller's array is wiped
 * before the work starts.
 */
package com.rsa.securidlib.android;

import android.content.Context;

import com.rsa.ctkip.exceptions.CTKIPException;
import com.rsa.ctkip.exceptions.CtkipCommunicationException;
import com.rsa.ctkip.exceptions.CtkipInvalidActivationCodeLengthException;
import com.rsa.ctkip.exceptions.CtkipInvalidUrlException;
import com.rsa.ctkip.exceptions.CtkipInvalidUrlLengthException;
import com.rsa.ctkip.exceptions.CtkipServerErrorException;
import com.rsa.ctkip.exceptions.CtkipUntrustedCertException;
import com.rsa.ctkip.client.CryptoFacade;
import com.rsa.securidlib.crypto.SecretBuffer;
import com.rsa.securidlib.crypto.engine.CryptoManager;
import com.rsa.securidlib.Otp;
import com.rsa.securidlib.android.codec.TokenTextCodec;
import com.rsa.securidlib.android.crypto.CipherMode;
import com.rsa.securidlib.android.crypto.provider.ProviderInit;
import com.rsa.securidlib.android.device.AndroidStorage;
import com.rsa.securidlib.android.http.HttpConnection;
import com.rsa.securidlib.android.storage.TokenDatabase;
import com.rsa.securidlib.android.crypto.TokenCodec;
import com.rsa.securidlib.android.crypto.PaddingMode;
import com.rsa.securidlib.ctf.CtfImporter;
import com.rsa.securidlib.ctf.exceptions.CtfPasswordIncorrectException;
import com.rsa.securidlib.ctf.exceptions.CtfTypoChecksumException;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DatabaseFullException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.exceptions.WrongFormFactorException;
import com.rsa.securidlib.sdtid.TokenImporter;
import com.rsa.securidlib.tokenstorage.ImportedToken;
import com.rsa.securidlib.tokenstorage.TokenMetadata;
import com.rsa.securidlib.TokenManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

public final class AndroidSecurIDLib {
    /**
     * getLibraryInfo joins these two values with a dot, so it returns "1.2".
     */
    public static final int    MAJOR_VERSION = 1;   // Major Version
    public static final int    MINOR_VERSION = 2;   // Minor Version
    
    /**
     * Same limit as the literal 256 checked in importTokenFromFile against the untrimmed path
     * length.
     */
    public static final int     SECURIDLIB_MAX_FILEPATH_LEN = 256;
    /**
     * Same limit as the literal 10 used by isTokenListFull.
     */
    public static final int     SECURIDLIB_MAX_TOKEN_COUNT  = 10;
	
    /**
     * Kept only so isPrimaryApp can read the package name.
     */
    private Context               context;
    
    /**
     * The TokenManager singleton; most public methods throw SecurIDLibException when it is null
     * rather than dereference it.
     */
    private TokenManager        tokenService;
    /**
     * Passed to every importer built here (CTF, CTKIP and sdtid).
     */
    private TokenValidator        tokenRepository;
    
    /**
     * Supplies the device id and is handed to the codec and to the CTF and CTKIP importers.
     */
    private AndroidStorage        deviceStorage;
    /**
     * One codec instance is shared by every import path of this object and may also become the
     * global crypto engine.
     */
    private TokenCodec          cipher;
    
    /**
     * A null context is rejected before any storage or codec is created.
     */
    public AndroidSecurIDLib(Context context) throws InvalidParameterException, SecurIDLibException {
        if(context == null) {
            throw new InvalidParameterException();
        }
        
        this.context = context;
        
        this.deviceStorage = new AndroidStorage(context);
        this.tokenRepository = new TokenValidator(context);
        this.cipher = new com.rsa.securidlib.android.crypto.TokenCodec(deviceStorage, CipherMode.CBC, PaddingMode.PKCS5Padding);
        
        // The engine is installed only when none is set, so with several instances the first one's
        // codec stays the engine, while each instance still passes its own codec to its importers.
        CryptoManager uber = CryptoManager.getInstance(); 
        if(!uber.isEngineSet()) {
            uber.setEngine( cipher );
        }

        // Each construction makes a new database and setStorage replaces the singleton's storage,
        // so the most recently built instance decides where every holder of the singleton reads
        // and writes tokens.
        TokenDatabase dbase = new TokenDatabase(context);
        this.tokenService = TokenManager.getInstance();
        
        if(tokenService == null) {
            throw new SecurIDLibException();
        }
        
        tokenService.setStorage(dbase);
    }

    /**
     * True only on an exact match with one fixed package name; a primary app skips the full-list
     * check on import and calls updateToken instead of addToken.
     */
    private boolean isPrimaryApp() {
        
        boolean isPrimary = false;
        
        if(context.getPackageName().equals("com.rsa.securidapp")) {
            isPrimary = true;
        }
        
        return isPrimary;
    }
	
	/**
	 * Shared body of getOtp and getNextOtp: checks expiry from the listed metadata, then asks the
	 * manager for the code using the secret copy of the PIN.
	 */
	private Otp computeOtp(String tokenSerial,
	                       byte[] passcode,
	                       boolean getNextIfPastLast ) throws SecurIDLibException, InvalidParameterException, ExpiredTokenException, InvalidPinException, InvalidPinLengthException {
	    // The serial must be 1 to 12 characters; an empty passcode array is allowed. Arrays
	    // rejected here are not wiped, because wiping happens only after these checks.
	    if(     (tokenSerial==null) || 
                (passcode==null)    ||
                (tokenSerial.length()==0) ||
                (tokenSerial.length() > 12)) {
            throw new InvalidParameterException();
        }

        if(tokenService == null) {
            throw new SecurIDLibException();
        }
    	
	    // Copy first, then wipe the caller's array, so the PIN survives only inside the
	    // SecretBuffer.
	    SecretBuffer sec = new SecretBuffer( passcode );
        SecretBuffer.wipe( passcode );
	    
        Otp     current  = null;
        
        // The whole list is read only to find this serial's metadata for the expiry test.
        Enumeration list    = getTokenList();
        ArrayList tokens = Collections.list(list);
        
        long computeGmt = com.rsa.securidlib.android.time.Clock.currentTimeMillis();
        for(int i=0;i<tokens.size();i++) {
            TokenMetadata tmp = (TokenMetadata) tokens.get(i);
            if(tokenSerial.equals(tmp.getSerialNumber())) {
                long offset = 0;
                // For the next code the interval times 1000 is added to the millisecond clock;
                // with an interval of 60 the token is tested 60000 ms ahead, so one that expires
                // within that window is refused.
                if(getNextIfPastLast) {
                    long nextInterval = tmp.getInterval();
                    offset = nextInterval * 1000;
                }
                if(tmp.isTokenExpired(computeGmt+offset)) {
                    throw new ExpiredTokenException();
                }
                // Stops at the first matching serial. If no listed token matches, nothing is
                // checked here and generateOtp alone decides the outcome.
                break;
            }
        }
        
        // The finally block destroys the secret whether generateOtp returns or throws.
        try {
            current = tokenService.generateOtp(tokenSerial, sec, com.rsa.securidlib.android.time.Clock.currentTimeMillis(), getNextIfPastLast);
        } finally {
            sec.destroy();
            sec = null;
        }
        
        return current;
    }
    
    /**
     * Full means 10 or more listed tokens, so with exactly 10 stored a non-primary import is
     * refused.
     */
    private boolean isTokenListFull() throws SecurIDLibException {
        Enumeration list = getTokenList();
        boolean isFull = false;
        ArrayList listList = Collections.list(list);
        if(listList.size() >= 10) {
            isFull = true;
        }
        return isFull;
    }
    
    private boolean isUrl(String url) {
        boolean isUrl          = false;
        String  lowerCaseUrl   = url.toLowerCase();
        if( lowerCaseUrl.startsWith("http://") || lowerCaseUrl.startsWith("https://")) {
            isUrl = true;
        }
        return isUrl;
    }
    
    /**
     * Reads the file as text in the given charset and re-encodes it in that charset. Each line
     * gets "\n" appended, so CRLF endings become LF and a last line with no newline gains one.
     */
    private byte[] readFileBytes(String pathName, String charset) throws TokenImportFailureException {
        InputStream in = null;
        byte[] returnVal = null;
        StringBuilder data = new StringBuilder();
        try {            
            in = new FileInputStream(pathName);
            try {
                // An empty charset name selects the platform default decoder.
                BufferedReader br = charset.equals("")
                                        ? new BufferedReader(new InputStreamReader(in))
                                        : new BufferedReader(new InputStreamReader(in, charset));
                
                String s;
                while((s = br.readLine())!= null) {
                    data.append(s).append("\n");
                }
            } finally {
                // The inner finally closes the stream even when reading fails.
                in.close();
            }
        } catch (IOException e) {
            // Any IOException, including a missing file, is reported as a generic import failure.
            throw new TokenImportFailureException();
        }
        String stringData = data.toString();
        try {
            returnVal = stringData.getBytes(charset);
        } catch (UnsupportedEncodingException unuspErr) {
            returnVal = stringData.getBytes();
        }
        return returnVal;
    }
    
    /**
     * Accepts the same 1 to 12 character serial range as computeOtp; the removal itself is done by
     * the manager.
     */
    public void deleteToken(String tokenSerial) throws DatabaseException, TokenNotFoundException, InvalidParameterException, SecurIDLibException {
	        if( (tokenSerial==null || tokenSerial.length()<=0) || tokenSerial.length() > 12) {
	            throw new InvalidParameterException();
	        }
	
            if(tokenService == null) {
                throw new SecurIDLibException();
            }

            tokenService.removeToken(tokenSerial);
    }

    public String getDeviceId() throws DeviceIDInaccessibleException {
        return deviceStorage.getDeviceId();
    }

    public String getLibraryInfo() {
        return MAJOR_VERSION+"."+MINOR_VERSION;
    }

    /**
     * Passes true, which both shifts the expiry test forward by one interval and is forwarded to
     * generateOtp.
     */
    public Otp getNextOtp(String tokenSerial, byte[] pin) throws SecurIDLibException, InvalidParameterException, ExpiredTokenException, InvalidPinException, InvalidPinLengthException {
        return computeOtp(tokenSerial, pin, true);
    }

    /**
     * Passes false, so expiry is tested at the current time with no offset.
     */
    public Otp getOtp(String tokenSerial, byte[] pin) throws SecurIDLibException, InvalidParameterException, ExpiredTokenException, InvalidPinException, InvalidPinLengthException {
        return computeOtp(tokenSerial, pin, false);
    }

    /**
     * Copies the manager's enumeration into a new Vector and checks each element, so callers can
     * cast every element to TokenMetadata; one element of any other type makes the whole call
     * throw DatabaseException.
     */
    public Enumeration getTokenList() throws DatabaseException, InvalidParameterException, SecurIDLibException {
        if(tokenService == null) {
            throw new SecurIDLibException();
        }
        
        Enumeration  inList = tokenService.listTokens();
        Vector tokenList = new Vector();
        
        tokenList.clear();
        
        while(inList.hasMoreElements()) {
            Object tmp = inList.nextElement();
            if( tmp instanceof TokenMetadata ) {
                tokenList.add( (TokenMetadata) tmp );
            } else {
                throw new DatabaseException();
            }
        }
        
        // The enumeration runs over the local copy.
        return tokenList.elements();
    }
    
    public String importTokenFromCtf(String encryptedCtf, byte[] extraPassword) throws InvalidParameterException, 
                                                                                       InvalidCtfFormatException,
                                                                                       CtfTypoChecksumException,
                                                                                       CtfPasswordIncorrectException,
                                                                                       UnsupportedTokenFormatException,
                                                                                       DeviceIDInaccessibleException,
                                                                                       InvalidDeviceBindingException,
                                                                                       ExpiredTokenException, 
                                                                                       DatabaseFullException,
                                                                                       DatabaseException,
                                                                                       TokenImportFailureException,
                                                                                       SecurIDLibException {
        
        // Only null is rejected here; an empty password array goes through to the importer.
        if(encryptedCtf == null || extraPassword == null) {
            throw new InvalidParameterException();
        }
        
        if(tokenService == null) {
            throw new SecurIDLibException();
        }
                
        CtfImporter        ctfService; 

        boolean isPrimary = isPrimaryApp();
        // The full-list check runs before the password is copied, so a refused import leaves the
        // caller's array unwiped.
        if(isTokenListFull() && ! isPrimary) {
            throw new DatabaseFullException();
        }
        
        SecretBuffer       secretPassword =  new SecretBuffer(extraPassword);
        SecretBuffer.wipe(extraPassword);
                    
        ctfService   = new CtfImporter(deviceStorage, cipher, tokenRepository);
        ImportedToken token;
        try {
            // The finally block destroys the password copy even when importToken throws.
            token      = ctfService.importToken(encryptedCtf, secretPassword);
        } finally {
            secretPassword.destroy();
        }
        // The primary app updates the stored token; other apps add it
        if(isPrimary) {
            tokenService.updateToken(token);
        }
        else {     
            tokenService.addToken(token);    
        }
        
        // The serial comes from the imported token's own metadata, not from the input.
        return token.getMetadata().getSerialNumber();
    }

    public String importTokenFromCtkip(String url, String activationCode, boolean verifyChain) throws InvalidParameterException,
                                                                                                      CtkipInvalidUrlException,
                                                                                                      CtkipInvalidUrlLengthException,
                                                                                                      CtkipInvalidActivationCodeLengthException, 
                                                                                                      ExpiredTokenException,
                                                                                                      CtkipServerErrorException, 
                                                                                                      CtkipUntrustedCertException,
                                                                                                      CtkipCommunicationException,
                                                                                                      DeviceIDInaccessibleException,
                                                                                                      InvalidDeviceBindingException,
                                                                                                      DatabaseException, 
                                                                                                      DatabaseFullException,
                                                                                                      UnsupportedTokenFormatException,
                                                                                                      CTKIPException,
                                                                                                      TokenImportFailureException,
                                                                                                      SecurIDLibException {
        if(url == null || activationCode == null) {
            throw new InvalidParameterException();
        }
    	
        if(tokenService == null) {
            throw new SecurIDLibException();
        }

        
        // Lengths are checked before the scheme, so an empty URL gets the length exception rather
        // than the invalid-URL one.
        if(url.length() == 0 || url.length() > 1024) {
            throw new CtkipInvalidUrlLengthException();
        }
        
        // Activation codes must be 1 to 30 characters.
        if(activationCode.length() == 0 || activationCode.length() > 30) {
            throw new CtkipInvalidActivationCodeLengthException();
        }

        if(!isUrl(url)) {
            throw new CtkipInvalidUrlException();
        }

        boolean isPrimary = isPrimaryApp();
        if(isTokenListFull() && !isPrimary) {
            throw new DatabaseFullException();
        }
        
        CryptoFacade                    crypto;
        TokenTextCodec                  codec;        
        HttpConnection                  ctkConnection;
        ProviderInit                    cryptoDelegate;
        com.rsa.ctkip.client.TokenImporter ctkService;
        
        // The facade is a singleton; a provider delegate is installed only while it reports itself
        // unavailable, and a failure to install is mapped to TokenImportFailureException.
        crypto          =  CryptoFacade.getInstance();
        codec           =  new TokenTextCodec();
        // verifyChain is passed to the connection and not used anywhere else in this method.
        ctkConnection   =  new HttpConnection(verifyChain);
        cryptoDelegate  =  new ProviderInit();
                
        if(!crypto.isAvailable()) {
            try {
                crypto.setDelegate(cryptoDelegate);                
            } catch (CryptoInitializationException cryptoErr) {
                throw new TokenImportFailureException();
            }
        }
        
        ctkService  =  new com.rsa.ctkip.client.TokenImporter(crypto, codec, ctkConnection, cipher, deviceStorage, tokenRepository);
        // Network, server and certificate failures come from this call and propagate unchanged;
        // nothing is stored unless it returns.
        ImportedToken token     =  ctkService.importToken(url, activationCode);
        
        // The primary app updates the stored token; other apps add it
        if(isPrimary) {
            tokenService.updateToken(token);
        }
        else {     
            tokenService.addToken(token);    
        }
        return token.getMetadata().getSerialNumber();
    }

    public String importTokenFromFile(String sdtidFilePath, byte[] filePassword) throws InvalidParameterException,
                                                                              DecryptFailException,
                                                                              DeviceIDInaccessibleException,
                                                                              InvalidDeviceBindingException,
                                                                              WrongFormFactorException,
                                                                              UnsupportedTokenFormatException,
                                                                              ExpiredTokenException, 
                                                                              DatabaseException, 
                                                                              DatabaseFullException,
                                                                              TokenImportFailureException,
                                                                              SecurIDLibException {
    
        // Password at most 24 bytes and path 1 to 256 characters, both checked before trimming.
        if(    ((sdtidFilePath==null) || (filePassword==null))
            || (filePassword.length > 24)
            || ((sdtidFilePath.length()    <= 0) || (sdtidFilePath.length() > 256)))
        {
            throw new InvalidParameterException();
        }

        // From here on the secret exists, so each later early exit destroys it before throwing.
        SecretBuffer secret =  new SecretBuffer(filePassword);
        SecretBuffer.wipe(filePassword);
        
        if(tokenService      == null) {
            secret.destroy();
            throw new SecurIDLibException();
        }
    
        boolean isPrimary = isPrimaryApp();
        if(isTokenListFull() && !isPrimary) {
            secret.destroy();
            throw new DatabaseFullException();
        }

        // A path of only spaces passes the length check but is empty after trimming and is
        // rejected next.
        sdtidFilePath = sdtidFilePath.trim();
        if(sdtidFilePath.length() == 0) {
            secret.destroy();
            throw new InvalidParameterException();
        }
        
        // Extension match ignores case, so "TOKEN.SDTID" is accepted; any other extension is
        // reported as an import failure, not as a bad parameter.
        if(!sdtidFilePath.toLowerCase().endsWith(".sdtid")) {
            secret.destroy();
            throw new TokenImportFailureException();
        }

        TokenImporter sdtidService   = null;
        ImportedToken     token         = null;
        byte[]            tokenBlob     = null;
        TokenTextCodec    codec         = null;
        // One cache instance is shared by the UTF-8 attempt and the ISO-8859-1 retry.
        com.rsa.securidlib.android.crypto.cache.TokenCache  utRepository  = new com.rsa.securidlib.android.crypto.cache.TokenCache();

        try { 
            // Only DecryptFailException triggers the retry. The file is read again as ISO-8859-1,
            // a second DecryptFailException propagates, and any other exception from the first
            // attempt skips the retry.
            try {
                // Try UTF-8
                tokenBlob = readFileBytes(sdtidFilePath, "UTF-8");
                codec         = new TokenTextCodec("UTF-8");
                sdtidService  = new TokenImporter(codec, utRepository, cipher, tokenRepository);
                
                token         = sdtidService.importToken(tokenBlob, secret);
                
            } catch (DecryptFailException formatErr) {
                // Try iso-8859-1
                if(tokenBlob != null) { SecretBuffer.wipe(tokenBlob); }
                tokenBlob = readFileBytes(sdtidFilePath, "ISO-8859-1");
                codec         = new TokenTextCodec("ISO-8859-1");
                sdtidService  = new TokenImporter(codec, utRepository, cipher, tokenRepository);
                
                token         = sdtidService.importToken(tokenBlob, secret);
                
            }
            // The primary app updates the stored token; other apps add it
            if(isPrimary) {
                tokenService.updateToken(token);
            }
            else {     
                tokenService.addToken(token);    
            }
            
        } finally {
            // Runs on success and failure: destroys the password copy and wipes whichever file
            // bytes were read last.
            secret.destroy();
            if(tokenBlob != null) { SecretBuffer.wipe(tokenBlob); }
        }

        // Reached only after a successful store, so the imported token is set here.
        return token.getMetadata().getSerialNumber();
                                                                                

    }

    /**
     * The nickname may be empty but not null or longer than 32 characters; the serial follows the
     * usual 1 to 12 rule.
     */
    public void setTokenNickname(String tokenSerial, String nickname) throws DatabaseException, TokenNotFoundException, InvalidParameterException, ExpiredTokenException, SecurIDLibException {
        if(    ((tokenSerial==null) || (tokenSerial.length()==0) || (tokenSerial.length() > 12))
            || ((nickname==null) || (nickname.length() > 32)) )
        {
            throw new InvalidParameterException();
        }

        if(tokenService == null) {
            throw new SecurIDLibException();
        }
        
        Enumeration list      = getTokenList();
        ArrayList   tokens    = Collections.list(list);
        
        // Check if token is expired
        for(int i=0;i<tokens.size();i++) {
            TokenMetadata tmp = (TokenMetadata) tokens.get(i);
            if(tokenSerial.equals(tmp.getSerialNumber())) {
                long epoch = com.rsa.securidlib.android.time.Clock.currentTimeMillis();
                
                if( tmp.isTokenExpired(epoch) ) {
                    throw new ExpiredTokenException();
                }
                break;
            }
        }
                            
        // The rename is delegated to the manager only after the expiry test has passed.
        tokenService.renameToken(tokenSerial, nickname);
    }
}
