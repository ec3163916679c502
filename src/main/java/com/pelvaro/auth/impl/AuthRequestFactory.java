/*
 * Declares one hook that turns a handler URL, auth parameters and a gateway session into a token
 * result, or throws.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;

import com.pelvaro.auth.impl.AuthProtocol.AuthParams;
import com.pelvaro.auth.impl.AuthProtocol.TokenResult;

public interface AuthRequestFactory {
	public TokenResult create(AMUrl handlerUrl, AuthParams params, AgSession agSession) throws AuthManException;
}
