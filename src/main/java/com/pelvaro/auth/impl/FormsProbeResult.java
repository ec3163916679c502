package com.pelvaro.auth.impl;

/**
 * FormsProbeResult stores result data of probing an AG server for FormsAuth support.
 */
class FormsProbeResult{
    /**
     * Only true when the server answered 200 with the forms content type; supportsForms can be
     * true while this stays false if the probe failed partway.
     */
    boolean probeSucceeded; // True if the probe attempt was successful
    boolean supportsForms;
    String formsStartPath;
    @Override
    public String toString(){
        return String.format(
                "FormsProbeResult probeWasSuccessful(%s) supportsForms(%s) optionalFormsStartPath(%s)",
                probeSucceeded, supportsForms, formsStartPath);
    }
}
