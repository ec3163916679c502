/*
 * Checks an imported token before it is accepted. Its metadata must fit the supported format, it
 * must not be expired at the library clock's current time, and any device binding it carries must
 * match one of this device's identifiers. validate runs these three checks in that order and
 * raises a separate exception for each failure, so a malformed token is reported as unsupported
 * even if it is also expired. The Context given at construction is used only to read device
 * identifiers during the binding check.
 */
package com.rsa.securidlib.android;

import android.content.Context;

import com.rsa.securidlib.android.deviceid.DeviceIdType;
import com.rsa.securidlib.android.deviceid.TokenDeviceIdUtilities;
import com.rsa.securidlib.android.time.Clock;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.tokenstorage.ImportedToken;
import com.rsa.securidlib.tokenstorage.TokenMetadata;
import com.rsa.securidlib.tokenstorage.TokenStore;

public class TokenValidator implements TokenStore {
	private Context context;
	
	/**
	 * A null context is rejected here, so checkDeviceBinding can rely on it later.
	 */
	public TokenValidator(Context context) throws InvalidParameterException {
		
		if(context == null) 
			throw new InvalidParameterException();
		
		this.context = context;
	}
	
	/**
	 * Returns normally when the binding is null or empty, meaning the token is not tied to a
	 * device. Otherwise it throws InvalidDeviceBindingException unless the binding equals one of
	 * the candidate identifiers, ignoring case.
	 */
	private void checkDeviceBinding(String deviceBindingData) throws DeviceIDInaccessibleException, InvalidDeviceBindingException {
		String deviceId, devIds[], tmpStr, altImei;
		boolean matched = false;
		int i;
		TokenDeviceIdUtilities utilities;
		
		if(deviceBindingData == null || deviceBindingData.equals("")) 
			return;
		
		// Identifiers are read from the device on every call, and a DeviceIDInaccessibleException
		// raised while reading them passes to the caller.
		utilities = new TokenDeviceIdUtilities(context);		
		deviceId = utilities.getDeviceId();
		tmpStr = utilities.getUuid();
		// The IMEI entry is looked up in the id map using the ordinal of DEVID_IMEI, boxed as an
		// Integer key, and is cast to String.
		altImei = (String)utilities.getDeviceIdMap().get(new Integer(DeviceIdType.DEVID_IMEI.ordinal()));
		// the binding may also hold the second id wrapped in braces
		devIds = new String[] {
			deviceId,
				tmpStr,
				"{" + tmpStr + "}",
				altImei
		};
		
		// compare the retrieved IDs with the binding
		for(i = 0; i < devIds.length; i++) {
			// Identifiers the device could not supply come back null and are skipped, so a missing
			// one never matches. Example: a binding of "{ab12}" with uuid "AB12" matches the third
			// candidate.
			if(devIds[i] == null) 
				continue;
			if(deviceBindingData.equalsIgnoreCase(devIds[i])) {
				matched = true;
				break;
			}
		}
		
		if(!matched)
			throw new com.rsa.securidlib.exceptions.InvalidDeviceBindingException();
		
		return;
	}
	
	@Override
	public void validate(ImportedToken token) throws InvalidParameterException, UnsupportedTokenFormatException, 
	ExpiredTokenException, InvalidDeviceBindingException, DeviceIDInaccessibleException {
		TokenMetadata metadata;
		
		if(token == null) 
			throw new InvalidParameterException();
		
		// The format rules accept a serial of at most 12 characters, a code length of 6 or 8, an
		// interval of 30 or 60, mode 0, any type except 30 and a nonzero expiration date. For
		// example, a length of 7 raises UnsupportedTokenFormatException.
		metadata = token.getMetadata();
		
		// validate the imported token
		if(metadata.getSerialNumber().length() > 12 ||
				(metadata.getLength() != 6 && metadata.getLength() != 8) || 
				(metadata.getInterval() != 30 && metadata.getInterval() != 60) ||
				metadata.getMode() != 0 ||
				metadata.getType() == 30 ||
				metadata.getExpirationDate() == 0)
			throw new UnsupportedTokenFormatException();
		
		// Expiry is tested only after the format checks pass, and it is measured against
		// Clock.currentTimeMillis.
		if(metadata.isTokenExpired(Clock.currentTimeMillis())) 
			throw new ExpiredTokenException();
		
		// check device binding data
		checkDeviceBinding(metadata.getDeviceBindingData());
		
		return;
	}

}
