/*
 * Wraps a given AuthMan by handing it to the AuthManDelegate superclass.
 */
package app.auth;

import com.pelvaro.auth.AuthMan;
import com.pelvaro.auth.AuthManDelegate;

public class AuthHandler extends AuthManDelegate {
    public AuthHandler(AuthMan authMan) {
        super(authMan);
    }
}
