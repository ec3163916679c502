/*
 * Gson-mapped holder for a configuration document. Its workspace section lists configuration URLs
 * under the JSON key serviceUrls. Post-processing leaves the object as it is.
 * getConfigurationReferences reaches through the optional workspace and returns null rather than
 * throwing when that section is missing.
 */
package com.pelvaro.client.Receiver.util.autoconfig.payload;

import com.pelvaro.client.Receiver.util.autoconfig.Logger;
import com.pelvaro.client.Receiver.util.autoconfig.PostProcessable;
import com.pelvaro.client.Receiver.util.autoconfig.utils.UtilityProvider;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class Configuration implements PostProcessable<Configuration> {

    @SerializedName("workspace")
    private Workspace workspace;

    public List<ConfigurationUrl> getConfigurationReferences() {
        // Returns null both when the workspace is absent and when the workspace has no URL list,
        // so callers cannot tell these two cases apart.
        return workspace != null ? workspace.configurationUrls : null;
    }

    public void setWorkspace(Workspace workspace) {
        this.workspace = workspace;
    }

    @Override
    public String toString() {
        return "Configuration{" +
                "workspace=" + workspace +
                '}';
    }

    @Override
    public Configuration postProcess(UtilityProvider provider, Logger logger) {
        // Nothing needs to be derived or checked, so the same instance is returned unchanged.
        return this;
    }

    public static class Workspace {

        /**
         * The JSON name serviceUrls is mapped onto the configurationUrls field.
         */
        @SerializedName("serviceUrls")
        private List<ConfigurationUrl> configurationUrls;

        public void setConfigurationUrls(List<ConfigurationUrl> configurationUrls) {
            this.configurationUrls = configurationUrls;
        }

        @Override
        public String toString() {
            return "Workspace{" +
                    "configurationUrls=" + configurationUrls +
                    '}';
        }
    }
}
