/*
 * Measures round-trip latency by sending ping requests through the driver and timing the replies.
 * requestPing marks a ping as wanted, and sendPingIfReady sends one only after enable has run and
 * once every earlier ping is answered, so at most one is in flight. handlePacket answers the
 * peer's own pings. On a reply it stores the elapsed milliseconds, tells the listener, updates a
 * running average and calls the driver's low or high callback when that average crosses a
 * threshold.
 */
package com.pelvaro.client.module.wd.ica30;

import com.pelvaro.client.module.wd.WDStream;
import com.pelvaro.client.module.wd.WinstationDriver;

import receiver.latency.LatencyMonitor;

import java.io.IOException;

class ChannelMonitor
{
  private static final int INITIAL_PING_LIMIT = 1;
  private static final int ORIGINAL_PING_LIMIT = 9;
  private static final int HIGH = 1;
  private static final int MIDDLE = 0;
  private static final int LOW = -1;
  private final WinstationDriver driver;
  private boolean busy = false;
  private boolean enabled = false;
  private int averageLatency = 0;
  private int lastLatency = 0;
  private int thresholdState = MIDDLE;
  private int numSent = 0;
  private int numReceived = 0;
  private boolean pending = true;
  private volatile long startTime;
  private final LatencyMonitor.LatencyListener latencyChange;
  private int lowThreshold;
  private int highThreshold;

  ChannelMonitor(ICA30WinstationDriver driver, LatencyMonitor.LatencyListener latencyChange, int lowMark, int highMark)
  {
    int lowThreshold = lowMark;
    int highThreshold = highMark;

    // -1 means the threshold is not set
    if (lowMark == -1)
      lowThreshold = -2147483648;
    // MIN_VALUE and MAX_VALUE stand in for an unset mark, so the strict comparisons in
    // calculateAverageLatency can never fire on that side.
    if (highMark == -1) {
      highThreshold = 2147483647;
    }

    this.driver = driver;
    this.latencyChange = latencyChange;

    this.lowThreshold = lowThreshold;
    this.highThreshold = highThreshold;
  }

  /**
   * The stored value is eight times the average, and each sample adds itself minus an eighth of
   * that value; e.g. stored 800 (average 100) with a 180 ms sample becomes 800 + (180 - 100) =
   * 880, average 110.
   */
  private void calculateAverageLatency() {
    // running average, kept scaled by 8
    this.averageLatency += (this.lastLatency - (this.averageLatency >> 3));

    int avgLat = getAverageLatency();

    if ((avgLat < this.lowThreshold) && (this.thresholdState != -1)) {
      this.driver.lowLatencyThreshhold();
      this.thresholdState = -1;
    }
    else if ((avgLat > this.highThreshold) && (this.thresholdState != 1)) {
      this.thresholdState = 1;
      this.driver.highLatencyThreshhold();
    }
  }

  private int getAverageLatency()
  {
    int avgLat;
    // While nine or fewer pings have gone out, the scaled sum is still climbing from zero, so the
    // latest sample is used instead.
    if (this.numSent > 9) {
      avgLat = this.averageLatency >> 3;
    }
    else
      avgLat = this.lastLatency;

    return avgLat;
  }

  synchronized void requestPing() {
    this.pending = true;
    sendPingIfReady();
  }

  void sendPingIfReady()
  {
    if (this.busy) {
      return;
    }

    if ((!this.enabled) || (!this.pending) || (this.numSent != this.numReceived)) {
      return;
    }

    synchronized (this)
    {
      this.busy = true;
      this.numSent += 1;

      // After the first ping, pending stays set, so the next call can send again without
      // requestPing.
      if (this.numSent == 1) {
        this.driver.startPingTimer();
      } else if (this.numSent > 1) {
        this.pending = false;
      }

      // The average is sent in its scaled form, eight times the real value.
      this.driver.writePacketPingRequest(this.lastLatency, this.averageLatency);

      this.startTime = System.currentTimeMillis();
      this.busy = false;
    }
  }

  void enable()
  {
    this.enabled = true;
  }

  void handlePacket(WDStream sl, int issuedLength)
    throws IOException
  {
    int packetType = sl.readByte();
    switch (packetType)
    {
    // A type 1 packet is a ping from the peer: its two integers are consumed and a response is
    // written back.
    case 1:
      int ms1 = sl.readInt4();
      int ms2 = sl.readInt4();
      this.driver.writePacketPingResponse();
      break;
    case 2:
      synchronized (this)
      {
        this.numReceived += 1;

        if (this.numReceived == this.numSent) {
          this.lastLatency = (int)(System.currentTimeMillis() - this.startTime);

          this.latencyChange.onLatencyChange(this.lastLatency);
          calculateAverageLatency();

          this.driver.pingReceived();
        }
      }
      break;
    case 3:
      sl.readUInt2();
      sl.readUInt2();
    }
  }
}
