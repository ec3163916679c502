/*
 * Holds the protocol's send flags plus the measured input and output speeds and round-trip time,
 * which default to 100000 bytes per second and 100. Setters for the measured values also hand each
 * new value to a NetworkMetricsCollector created with the object, input speed as upload speed and
 * output speed as download speed. The flag setters only store their value.
 */
package com.pelvaro.client.module.wd;

import app.cas.events.NetworkMetricsCollector;

/** A class for holding the various data which depend on High Throughput protocol. */
public class HighThroughputContext
{
    private boolean sendInputSpeed = false;
    /**
     * Round-trip token is the only flag on by default.
     */
    private boolean sendRoundTripToken = true;
    private boolean sendRoundTripTime = false;
    private boolean sendTimeNextPacket = false;

    /**
     * volatile so a value set on one thread is seen by readers on others without locking; the
     * flags above are plain fields.
     */
    private volatile long outputSpeedInBytesPerSec = 100000L;
    private volatile long inputSpeedInBytesPerSec = 100000L;
    private volatile long roundTripTime = 100L;


    /*Logging the network metrics */

    private NetworkMetricsCollector casNetworkMetricsCollector = null;
    /**
     * The collector is made here, so each measurement setter can call it without a null check.
     */
    public HighThroughputContext() {
  		casNetworkMetricsCollector = new NetworkMetricsCollector();
    }

    public boolean sendInputSpeed()    
    {
        return sendInputSpeed;
    }
    
    public long getInputSpeedInBytesPerSec() 
    {
        return inputSpeedInBytesPerSec;
    }

    public long getOutputSpeedInBytesPerSec() {
        return outputSpeedInBytesPerSec;
    }

    public boolean sendRoundTripToken()    
    {
        return sendRoundTripToken;        
    }
    
    public boolean sendRoundTripTime() 
    {
        return sendRoundTripTime;
    }

    public long getRoundTripTime() 
    {
        return roundTripTime;
    }
    
    public boolean sendTimeNextPacket()    
    {
        return sendTimeNextPacket;
    }
    public void setInputSpeedInBytesPerSec(long inputSpeedInBytesPerSec) 
    {
        // The field is written before the collector call, so the getter returns the new value even
        // if recording throws.
        this.inputSpeedInBytesPerSec = inputSpeedInBytesPerSec;
        /*Link speed is obtained, now to update the same*/
        this.casNetworkMetricsCollector.recordUploadSpeed(inputSpeedInBytesPerSec);
    }

    public void setOutputSpeedInBytesPerSec(long outputSpeedInBytesPerSec) 
    {
        this.outputSpeedInBytesPerSec = outputSpeedInBytesPerSec;
        /*Link speed is obtained, now to update the same*/
        this.casNetworkMetricsCollector.recordDownloadSpeed(outputSpeedInBytesPerSec);
    }
    
    public void setRoundTripTime(long roundTripTime) 
    {
        this.roundTripTime = roundTripTime;
        this.casNetworkMetricsCollector.recordRoundTripTime(roundTripTime);
    }


    public void setSendInputSpeed(boolean inputSpeed) 
    {
        sendInputSpeed = inputSpeed;
    }

    public void setSendRoundTripTime(boolean roundTripTime) 
    {
        sendRoundTripTime = roundTripTime;
    }
    
    public void setSendRoundTripToken(boolean roundTripToken) 
    {
        sendRoundTripToken = roundTripToken;
    }    

    public void setSendTimeNextPacket(boolean b) 
    {
        sendTimeNextPacket = b;
    }
}
