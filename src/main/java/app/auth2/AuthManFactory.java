/*
 * Builds an AuthMan by creating one ClientDependenciesValidator from the given environment and
 * passing it to the connectivity provider, the connectivity support and the AuthManImpl.
 */
package app.auth2;

import android.content.Context;

import com.pelvaro.auth.AuthEnvironment;
import com.pelvaro.auth.AuthMan;
import com.pelvaro.auth.impl.AuthManImpl;
import com.pelvaro.auth.impl.ClientDependenciesValidator;
import com.pelvaro.auth.impl.ConnectivitySupportImpl;

import connectivity.ConnectivityProvider;

public class AuthManFactory {
    public static AuthMan create(Context context, AuthConfig authConfig, AuthEnvironment enviro) {
        // The build order follows the dependencies: first the validator, then the provider, then
        // the support, which needs both. Each call creates fresh instances.
        ClientDependenciesValidator clientDependenciesValidator = new ClientDependenciesValidator(enviro);
        ConnectivityProvider connectivityProvider = new ConnectivityProvider(context, clientDependenciesValidator);
        ConnectivitySupportImpl connectivitySupportImpl = new ConnectivitySupportImpl(clientDependenciesValidator, connectivityProvider);
        return new AuthManImpl(context, authConfig, clientDependenciesValidator, connectivitySupportImpl);
    }
}
