/*
 * Chooses the IME connection for a view. When the profile's local IME setting is off, the proxy
 * IME feature flag is on, or HdxUtil.isSupported() is false, it returns a
 * ProxyInputConnectionView; otherwise it returns an anonymous BaseImeConnection. Both wrap the
 * connection they create with a logger built for that call.
 */
package com.pelvaro.hdx.client.gui;

import android.view.View;
import android.view.inputmethod.InputConnection;

import com.pelvaro.hdx.client.HdxUtil;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.PropertySource;
import com.pelvaro.hdx.client.util.Converter;

import app.featureflag.FeatureFlagManager;
import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

class InputConnectionFactory implements Converter<View, BaseImeConnection> {
  final SessionLayoutCreator creator;
  /**
   * Unboxed only when predictive text is on, because && short-circuits; a null value then throws
   * NullPointerException.
   */
  final Boolean allowSuggestions;

  InputConnectionFactory(SessionLayoutCreator creator, Boolean allowSuggestions) {
    this.creator = creator;
    this.allowSuggestions = allowSuggestions;
  }

  @Override
  public BaseImeConnection apply(View view) {
    // A new logger is made on each call and captured by whichever connection is returned.
    LogHelper.Logger logger = LogHelper.createLogger(4, 262144L, "InputConnection.");
    // For the proxy, suggestions are on only when predictive text is enabled and either
    // allowSuggestions is true or orientation is not 2; e.g. predictive on, allowSuggestions false
    // and orientation 2 gives false.
    return !PropertySource.PropertyReader.getBoolean(
            creator.properties,
            ICAProfile.localImeKey,
            false)
            || FeatureFlagManager.getInstance().
            isFeatureEnabled(creator.host.getString(R.string.featureProxyImeConnection),
                    Boolean.FALSE)
            || !HdxUtil.isSupported()
            ?
            new ProxyInputConnectionView(
                    this,
                    view,
                    false,
                    PropertySource.PropertyReader.
                            getBoolean(creator.properties, ICAProfile.predictiveTextKey, false) &&
                            (allowSuggestions || creator.orientation != 2),
                    logger
            ) : new BaseImeConnection(view, false, false) {
              @Override
              public InputConnection createConnection()   {
                // This connection is built with both flags false, so it never takes the predictive
                // text setting.
                return BaseImeConnection.wrapConnection(this, logger);
              }
            };
  }
}
