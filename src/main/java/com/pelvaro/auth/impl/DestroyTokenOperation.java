/*
 * Asks a token's own service to destroy that token, authorizing the request with the same token.
 * The token value goes in an XML body; TokenOperation performs the post and calls prepareRequest
 * and getOperationType.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.exceptions.AuthManException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHeader;

public class DestroyTokenOperation extends TokenOperation {

	private TokenData tokenToDestroy;

	DestroyTokenOperation(TokenData tokenDataToDestroy) {

		AuthUtils.logFormattedInfo("DestroyTokenOperation tokenToDestroy=(%s)", tokenDataToDestroy);
		this.tokenToDestroy = tokenDataToDestroy;

		// tokenDataToDestroy must be non-null, since both calls dereference it; the request goes
		// straight to its token service URL.
		setAuthorizationToken(tokenToDestroy);
		setDirectUrl(tokenToDestroy.getTokenServiceUrl());
	}

	@Override
	protected void prepareRequest(HttpPost httpPost) throws AuthManException {
		AuthProtocol.DestroyTokenRequest destroyRequest = new AuthProtocol.DestroyTokenRequest(tokenToDestroy.getValue().getValue());

		httpPost.setHeader(new BasicHeader("Content-Type", "application/vnd.citrix.destroytoken+xml"));

		httpPost.setHeader(new BasicHeader("Accept", "application/vnd.citrix.destroytokenresponse+xml"));
		
		HttpEntity dstRequestEntity = AuthHttpUtils.toXmlEntity(destroyRequest);

		httpPost.setEntity(dstRequestEntity);
	}

	@Override
	protected String getOperationType() {
		return "destroy token";
	}
}
