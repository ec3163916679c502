/*
 * Picks the authenticator for a protocol name and hands it the request context given at
 * construction; forms names go to FormsAuthenticator, a certificate name to
 * ClientCertificateAuthenticator and two gateway names to AGSSOAuthenticator in password or
 * no-password mode.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.exceptions.AuthManException;

public class AuthenticatorFactory {
	private final InternalRequestParams context;

	public AuthenticatorFactory(final InternalRequestParams context) {
		this.context = context;
	}

	public AuthRequestFactory createAuthenticator(String protocol) throws AuthManException {
		if ("ExplicitForms".equals(protocol)) return new FormsAuthenticator("ExplicitForms", this.context);
		if ("CustomForms".equals(protocol)) return new FormsAuthenticator("CustomForms", this.context);
		// Checked after the two explicit forms names, so any other name ProtocolSelector treats as
		// forms also gets a FormsAuthenticator with that name; anything unmatched falls through to
		// a system error.
		if (ProtocolSelector.isFormsProtocol(protocol)) return (new FormsAuthenticator(protocol, this.context));
		if ("Certificate".equals(protocol)) return (new ClientCertificateAuthenticator(this.context));
		if ("CitrixAGBasic".equals(protocol)) return (new AGSSOAuthenticator(this.context, AGSSOAuthenticator.SsoMode.Password));
		if ("CitrixAGBasicNoPassword".equals(protocol)) return (new AGSSOAuthenticator(this.context, AGSSOAuthenticator.SsoMode.NoPassword));

		throw AuthManException.systemError("createAuthenticator called for unknown protocol '%s'", protocol);
	}

}
