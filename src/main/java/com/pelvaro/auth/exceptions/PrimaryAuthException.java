package com.pelvaro.auth.exceptions;

/**
 * Exception to signal that primary authentication has as yet failed or is otherwise incomplete.
 */
public class PrimaryAuthException extends AuthManException
{
	private static final long serialVersionUID = 4451693035858114711L;

	/**
	 * error code
	 */
	public enum ErrorCode {
		Other, 
		BadGatewaySessionCredentials,
		UnsuitableProtocol,
		InvalidGatewaySession,
		GatewayOutOfLicenses,
		GatewayVPNErrorCookieCode,
	}

	
	/**
	 * Numeric codes carried in the VPN error cookie; each constant's number must stay unique for
	 * fromCookieString to return a single match.
	 */
	public enum VpnErrorCookieCode {
		InvalidCredentials		(4001),
		LoginNotPermitted		(4002),
		ServerTimeout			(4003),
		SystemError				(4004),
		SocketErrorToAuthServer	(4005),
		UsernameBadFormat		(4006),
		PasswordBadFormat		(4007),
		PaswordMismatch			(4008),
		UserNotFound			(4009),
		RestrictedLoginHours	(4010),
		AccountDisabled			(4011),
		PasswordExpired			(4012),
		NoDialInPermission		(4013),
		ErrorChangingPassword	(4014),
		AccountLocked			(4015),
		
		/**
		 * Fallback for any cookie that is absent, unparsable or not one of the listed numbers.
		 */
		Unknown(-9999999);			// cookie value we don't recognize
		
		private int numVal;
		VpnErrorCookieCode(int value) 
		{
			this.numVal = value;
		}

		/** Constructor from wire representation. */
		public static VpnErrorCookieCode fromCookieString(String vpnErrorCookieString)
		{
			int wireValue = 0;
			
			try {
				// Integer.parseInt throws NumberFormatException on null, empty or non-numeric
				// input, so every such cookie maps to Unknown; surrounding whitespace is trimmed
				// first, e.g. " 4003 " gives ServerTimeout.
				int wireValueTmp = Integer.parseInt( (vpnErrorCookieString == null)? vpnErrorCookieString : vpnErrorCookieString.trim() );
				wireValue = wireValueTmp;
			}
			catch (NumberFormatException ex) {
				return VpnErrorCookieCode.Unknown;
			}
			
			// Linear scan over all constants; Unknown's -9999999 can also match if that exact
			// number arrives on the wire.
			for (VpnErrorCookieCode ectn : VpnErrorCookieCode.values()) {
				if (ectn.getNumVal() == wireValue) {
					return ectn;
				}
			}

			// At this point, we've seen that wireValue is not one of the recognized enum values.

			return VpnErrorCookieCode.Unknown;
		}		
		
		public int getNumVal() 
		{
			return numVal;
		}
	}	
		
    /**  overall error */
	private final ErrorCode m_error;
	/** VPN error cookie string */
	private final String m_vpnErrorCookieString;
	/** VPN error cookie code */
	private final VpnErrorCookieCode m_vpnErrorCode;

	public ErrorCode getErrorCode() {
		return m_error;
	}

	public VpnErrorCookieCode getVpnErrorCookieCode() {
		return m_vpnErrorCode;
	}

	public String getVpnErrorCookieString() {
		return m_vpnErrorCookieString;
	}

    /** creates the exception with a message and error code Other */
	public PrimaryAuthException(final String message) {
		super(message);
		m_error = ErrorCode.Other;
		m_vpnErrorCookieString = null;
		m_vpnErrorCode = VpnErrorCookieCode.Unknown;
	}
	/** creates the exception with a message and the given error code */
	public PrimaryAuthException(final String message, final ErrorCode errorcode) {
		super(message);
		m_error = errorcode;
		m_vpnErrorCookieString = null;
		m_vpnErrorCode = VpnErrorCookieCode.Unknown;		
	}

	/** creates the exception with a message, the given error code and the VPN error cookie string it was parsed from */
	public PrimaryAuthException(final String message, final ErrorCode errorcode, final String vpnErrorCookieString) {
		super(message);
		m_error = errorcode;
		m_vpnErrorCookieString = vpnErrorCookieString;
		m_vpnErrorCode = VpnErrorCookieCode.fromCookieString(vpnErrorCookieString);
	}	
}
