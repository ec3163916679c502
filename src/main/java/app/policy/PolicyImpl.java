/*
 * Serves managed restrictions over the IPolicy binder. The nested bundle under the v1 key of the
 * app's restrictions is loaded at construction and on request, and typed getters read from it with
 * caller defaults. The Stub's transaction handler reads restrictions directly and calls these
 * methods by transaction code.
 */
package app.policy;

import app.logging.Log2;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

public class PolicyImpl extends IPolicy.Stub {

    public final PolicyCallbackImpl registry;
    /**
     * Null until a v1 entry is found; until then every getter returns its default, and
     * getBundleValue returns null.
     */
    public Bundle restrictions;
    public final Context context;


    public void registerCallback(final IPolicyCallback callback) {
        Log2.log("PolicyImp", "Call back registered");
        registry.remoteCallbacks.register(callback);
    }

    public PolicyImpl(final PolicyCallbackImpl registry, final Context context) {
        super();
        this.registry = registry;
        this.context = context;
        loadRestrictions();
    }

    @Override
    public Bundle getPolicyBundle() {
        return restrictions;
    }

    public int getIntOrDefault(String key, int defValue) {
        if (hasPolicyKey(key)) {
            return restrictions.getInt(key);
        }
        return defValue;
    }

    public String getStringOrDefault(String key, String defValue) {
        Log2.log("PolicyImp", "get call for getString:" + key);
        if (hasPolicyKey(key)) {
            return restrictions.getString(key);
        }
        return defValue;
    }

    /**
     * A key that holds another type yields Bundle's own fallback (false, 0 or null), not defValue,
     * because hasPolicyKey checks only that the key is present.
     */
    public boolean getBooleanOrDefault(String key, boolean defValue) {
        if (hasPolicyKey(key)) {
            return restrictions.getBoolean(key);
        }
        return defValue;
    }

    public final boolean hasPolicyKey(String key) {
        return restrictions != null && restrictions.containsKey(key);
    }

    public long getLongOrDefault(String key, long defValue) {
        if (hasPolicyKey(key)) {
            return restrictions.getLong(key);
        }
        return defValue;
    }

    /**
     * Without a v1 entry the previous restrictions stay in place rather than being cleared, and a
     * v1 value that is not a Bundle makes the cast throw.
     */
    public void loadRestrictions() {
        final RestrictionsManager restrictionsManager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        final Bundle b = restrictionsManager.getApplicationRestrictions();
        if ((b != null) && b.containsKey("v1")) {
            restrictions = (Bundle) b.getParcelable("v1");
        }

    }

    public Bundle getBundleValue(String key) {
        if (hasPolicyKey(key)) {
            return restrictions.getBundle(key);
        }
        return null;
    }
}
