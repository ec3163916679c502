package com.pelvaro.client.module.pd;

import com.pelvaro.client.module.ModuleParameters;

/**
 * This class is base for defining parameters for {@link ProtocolDriver}. 
 */

public class ProtocolDriverParameters extends ModuleParameters
{

    public final int protocolClass;

    public ProtocolDriverParameters(String name, int layer, int maxReadSize, String supportedFeatures, int protocolClass)
    {
        // The module type is always 4 for protocol drivers, and the constant values are passed as
        // they are.
        super(name, 4, layer, maxReadSize, null, supportedFeatures, null, 0, 1);

        this.protocolClass = protocolClass;
    }

}
