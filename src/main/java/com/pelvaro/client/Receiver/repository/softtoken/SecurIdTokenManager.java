/*
 * Opens the SecurID library and takes a snapshot of its token list when constructed. It then
 * computes passcodes with a caller-supplied PIN, always for the first token in that snapshot. It
 * also reports whether any token exists and whether the first token's type is 31.
 */
package com.pelvaro.client.Receiver.repository.softtoken;

import android.content.Context;

import com.rsa.securidlib.Otp;
import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Responsible for handling RSA SecurID tokens
 * 
 */
public class SecurIdTokenManager {
    private AndroidSecurIDLib securIdLib = null;
    private ArrayList<TokenMetadata> tokens = null;

    public SecurIdTokenManager(Context ctx) throws SecurIDLibException {
        securIdLib = new AndroidSecurIDLib(ctx);
        tokens = Collections.list(securIdLib.getTokenList());
    }

    public Otp getNextOtp(String pin) throws SecurIDLibException {
        Otp nextOtp = null;

        // This checks only for null, not emptiness; with no tokens, get(0) throws
        // IndexOutOfBoundsException to the caller.
        if (tokens != null && securIdLib != null) {
        	TokenMetadata token = tokens.get(0);
        	// The PIN is encoded with the platform default charset, and a null PIN throws
        	// NullPointerException.
        	nextOtp = securIdLib.getNextOtp(token.getSerialNumber(), pin.getBytes());
        }

        return nextOtp;
    }

    public Otp getOtp(String pin) throws SecurIDLibException {
        Otp otp = null;

        if (tokens != null && securIdLib != null) {
        	TokenMetadata token = tokens.get(0);
        	otp = securIdLib.getOtp(token.getSerialNumber(), pin.getBytes());
        }

        return otp;
    }

    public boolean hasTokens() {
        return tokens != null && securIdLib != null && tokens.size() > 0;
    }
    
    public boolean isType31Token() {
    	 // Only the first token's type is compared.
    	 return tokens != null && securIdLib != null && 31 == tokens.get(0).getType();
    }
}
