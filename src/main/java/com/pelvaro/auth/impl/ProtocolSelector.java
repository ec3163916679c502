package com.pelvaro.auth.impl;

import com.pelvaro.auth.CitrixAGBasicPreference;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.AuthProtocol.LogonChoice;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks the logon choices a token service offers, in its order, keeping those this client can use
 * here: gateway single sign-on only through a gateway session (with a password or without one, as
 * preferred), a client certificate only when a key manager was made.
 */
public class ProtocolSelector {
    private final List<LogonChoice> usable = new ArrayList<>();
    private int current = 0;

    public ProtocolSelector(AuthManContext factory, List<LogonChoice> options, boolean throughGateway,
                            boolean gatewaySessionHasPassword, boolean storeAnonymous, boolean keyManagerCreated) {
        boolean preferNoPassword = factory.getBasicPreference() == CitrixAGBasicPreference.PreferCitrixAGBasicNoPassword;
        for (LogonChoice option : options) {
            String type = option.authType;
            if ("CitrixAGBasic".equals(type)) {
                if (!throughGateway || !gatewaySessionHasPassword || (preferNoPassword && offers(options, "CitrixAGBasicNoPassword"))) {
                    continue;
                }
            } else if ("CitrixAGBasicNoPassword".equals(type)) {
                if (!throughGateway || storeAnonymous
                        || (!preferNoPassword && gatewaySessionHasPassword && offers(options, "CitrixAGBasic"))) {
                    continue;
                }
            } else if ("Certificate".equals(type)) {
                if (!keyManagerCreated) {
                    continue;
                }
            } else if (!isFormsProtocol(type)) {
                continue;
            }
            usable.add(option);
        }
    }

    private static boolean offers(List<LogonChoice> options, String type) {
        for (LogonChoice option : options) {
            if (type.equals(option.authType)) {
                return true;
            }
        }
        return false;
    }

    /** The forms protocols: the explicit and custom forms and any other "...Forms" variant. */
    public static boolean isFormsProtocol(String protocol) {
        return protocol != null && protocol.endsWith("Forms");
    }

    public LogonChoice currentChoice() throws AuthManException {
        if (current >= usable.size()) {
            throw AuthManException.noSuitableLogonProtocol();
        }
        return usable.get(current);
    }

    /**
     * Moves past a choice that failed; when none is left, or the user cancelled, the failure
     * ends the logon.
     */
    public void skipCurrent(AuthManException failure) throws AuthManException {
        AuthUtils.logFormattedInfo("ProtocolSelector skipping choice %s after %s", current, failure);
        ++current;
        if (current >= usable.size() || failure instanceof com.pelvaro.auth.exceptions.CancelledByUserException) {
            throw failure;
        }
    }
}
