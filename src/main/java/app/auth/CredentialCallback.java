/*
 * Auth environment callback that receives three credential strings.
 */
package app.auth;

import com.pelvaro.auth.AuthEnvironment;

public interface CredentialCallback extends AuthEnvironment {
	void submitCredentials(String first, String second, String third);
}
