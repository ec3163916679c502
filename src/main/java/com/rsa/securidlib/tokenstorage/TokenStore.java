package com.rsa.securidlib.tokenstorage;

import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;

/**
 * Accepts a freshly imported token before it is stored: checks its format, expiry and device binding.
 */
public interface TokenStore {
    void validate(ImportedToken token) throws InvalidParameterException, UnsupportedTokenFormatException,
            ExpiredTokenException, InvalidDeviceBindingException, DeviceIDInaccessibleException;
}
