package com.pelvaro.client.module.wd;

import com.pelvaro.client.module.DataConsumer;
import com.pelvaro.client.module.DataProvider;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.gui.ReceiverConfigManager;
import com.pelvaro.hdx.client.gui.SessionStatsOverlay;

/**
 * Strips and adds a one-byte WD header, plus optional two-byte round-trip and bandwidth fields, on
 * each packet, but only once both startUsingWDHighThroughput and canDoWDHighThroughput are set.
 * Until then data passes through unchanged in both directions.
 */
public class HighThroughputExtractor implements DataConsumer, DataProvider {

    /**
     * Both history table sizes must stay powers of two, because indexes are taken with "count &
     * (size - 1)".
     */
    private static final int SIZE_OF_INPUT_SPEED_HISTORY_TABLE = 64;
    private static final int SIZE_OF_ROUND_TRIP_HISTORY_TABLE = 64;
    /**
     * Added to every payload length, together with the dispatcher's SSL overhead, to approximate
     * the bytes actually on the wire.
     */
    private static final int TCP_OVERHEAD = 56;
    private static final int UNRESTRICTED_THRESHOLD = 450000;
    private static final byte WD_TO_WD_BANDWIDTH_ESTIMATE = 16;
    private static final byte WD_TO_WD_INTERRUPT_VIRTUAL_WRITE = -128;
    private static final byte WD_TO_WD_ROUND_TRIP_ESTIMATE = 8;
    private static final byte WD_TO_WD_ROUND_TRIP_TOKEN = 32;
    private static final byte WD_TO_WD_TIME_NEXT_PACKET = 64;
    private DataConsumer consumer;
    private WDDispatcher dispatcher;
    private SessionStatsOverlay m_stats;
    private boolean outputSpeedKnown;
    private volatile boolean packetSent;
    private volatile int roundTripSentPacketSize;
    private long sequenceDuration;
    private long sequenceLength;
    private long sequenceStartTime;

    private volatile boolean timeNextPacketReceived;
    private volatile int countRoundTripMeasurement;
    private long[] roundTripHistoryTable;
    private long[] inputSpeedHistoryLengths;
    private long[] inputSpeedHistoryDurations;
    private long totalInputSpeedHistoryLength;
    private long totalInputSpeedHistoryDuration;
    private int countInputSpeedMeasurements;
    private int roundTripMinimum;
    private int lineLoadingPercent;
    private volatile long timeRoundTripTokenWasSent;
    private int numberOfSavedPackets;
    private boolean startUsingWDHighThroughput;
    private boolean canDoWDHighThroughput;
    private boolean useInterruption;

    // Forced server-to-client bandwidth estimate (in bits per second)
    private int m_iForceServerToClientBandwidthEstimateBitsPerSecond;

    private HighThroughputContext context;

    public HighThroughputExtractor() {
        super();
        this.outputSpeedKnown = false;
        this.timeNextPacketReceived = false;
        this.countRoundTripMeasurement = 0;
        this.roundTripHistoryTable = new long[SIZE_OF_ROUND_TRIP_HISTORY_TABLE];
        this.inputSpeedHistoryLengths = new long[SIZE_OF_INPUT_SPEED_HISTORY_TABLE];
        this.inputSpeedHistoryDurations = new long[SIZE_OF_INPUT_SPEED_HISTORY_TABLE];
        // Seed totals of 1000 bytes over 10 ms give a starting average of 100000 bytes/s and keep
        // the divisor in calculateBandwidth non-zero before any measurement.
        this.totalInputSpeedHistoryLength = 1000;
        this.totalInputSpeedHistoryDuration = 10;
        this.countInputSpeedMeasurements = 0;
        this.roundTripMinimum = 100;
        this.lineLoadingPercent = 0;
        this.timeRoundTripTokenWasSent = 0;
        this.numberOfSavedPackets = 0;
        this.startUsingWDHighThroughput = false;
        this.canDoWDHighThroughput = false;
        this.useInterruption = false;
        this.packetSent = false;

        m_iForceServerToClientBandwidthEstimateBitsPerSecond = ReceiverConfigManager.getSettings()
                .getForceServerToClientBandwidthEstimate();

        this.context = new HighThroughputContext();

        // Populate the roundTripHistoryTable with initial values.
        for (int i = 0; i < SIZE_OF_ROUND_TRIP_HISTORY_TABLE; i++)
            this.roundTripHistoryTable[i] = 64000;

    }

    /**
     * Closes a TIME_NEXT_PACKET sequence and folds it into a 64-entry running average. For
     * example, 4096 bytes over 40 ms is halved to 2048 bytes over 20 ms before it is stored.
     */
    private void calculateBandwidth(long currentTime, int length) {

        this.sequenceLength += getTrueTransmissionLength(length);
        this.sequenceDuration = currentTime - this.sequenceStartTime;

        if (LogHelper.isLevelEnabled(4, 64L))
            LogHelper.logInfo(64L,
                    "calculateBandwidth() - top.  sequenctDuration = "
                    + this.sequenceDuration + ", sequenceLength = "
                    + this.sequenceLength);

        this.numberOfSavedPackets = 0;

        // Ensure that this.sequenceDuration does not exceed this.sequenceLength.
        if (this.sequenceDuration > this.sequenceLength) {
            this.sequenceDuration = this.sequenceLength;
        }

        // Divide sequenceLength and sequenceDuration by 2 until this.sequenceLength
        // is at most 2048.
        while (this.sequenceLength > 2048) {
            this.sequenceLength = this.sequenceLength >>> 1;
            this.sequenceDuration = this.sequenceDuration >>> 1;
        }

        if (LogHelper.isLevelEnabled(4, 64L))
            LogHelper.logInfo(64L,
                    "calculateBandwidth: Normalized data.  sequenctDuration = "
                    + this.sequenceDuration + ", sequenceLength = "
                    + this.sequenceLength);

        // index will be integer between 0 and 63.
        int index = this.countInputSpeedMeasurements
                & (SIZE_OF_INPUT_SPEED_HISTORY_TABLE - 1);

        // If index is a multiple of 8, then increment sequenceDuration by 1.
        if ((index & 7) == 0) {
            this.sequenceDuration += 1;
            if (LogHelper.isLevelEnabled(4, 64L))
                LogHelper
                .logInfo(64L,
                        "calculateBandwidth: incrementing sequenceDuration.  sequenceDuration = "
                        + this.sequenceDuration);
        }

        // Subtracts the sample being overwritten before adding the new one, so the totals always
        // equal the sum of the table plus the initial seeds.
        this.totalInputSpeedHistoryLength -= this.inputSpeedHistoryLengths[index] & 0x0ffffffff;

        this.totalInputSpeedHistoryDuration -= this.inputSpeedHistoryDurations[index] & 0x0ffffffff;

        this.totalInputSpeedHistoryLength += this.sequenceLength & 0x0ffffffff;
        this.totalInputSpeedHistoryDuration += this.sequenceDuration & 0x0ffffffff;

        // Store 16-bit values into circular buffers at position "index"
        this.inputSpeedHistoryLengths[index] = this.sequenceLength & 0x00ffffL;
        this.inputSpeedHistoryDurations[index] = this.sequenceDuration & 0x00ffffL;

        this.countInputSpeedMeasurements++;

        if (LogHelper.isLevelEnabled(4, 64L))
            LogHelper.logInfo(64L,
                    "calculateBandwidth: new totalInputSpeedHistoryDuration = "
                    + this.totalInputSpeedHistoryDuration
                    + ", new totalInputSpeedHistoryLength = "
                    + this.totalInputSpeedHistoryLength);

        // Use average speed including the current sequence.
        long inputSpeedInBytesPerSec = (this.totalInputSpeedHistoryLength * (long) 1000)
                / this.totalInputSpeedHistoryDuration;

        if (LogHelper.isLevelEnabled(4, 64L))
            LogHelper.logInfo(64L,
                    "calculateBandwidth: inputSpeedInBytesPerSec = " + inputSpeedInBytesPerSec);

        // Eliminate the possibility of an input speed of zero.
        if (inputSpeedInBytesPerSec < 1) {
            inputSpeedInBytesPerSec = 1;
        }

        // Use this measured speed as the input speed.
        this.context.setInputSpeedInBytesPerSec(inputSpeedInBytesPerSec);

        // If the output speed has not yet been measured, set it equal to the
        // input speed.
        if (this.outputSpeedKnown == false)
            this.context
            .setOutputSpeedInBytesPerSec(this.context.getInputSpeedInBytesPerSec());

        
        // If we are displaying stats, then stuff the bandwidth value into the stats display.
        if (m_stats != null) {
            // The overlay takes bytes/s, so the forced value, which is in bits per second, is
            // divided by 8.
            m_stats.setBandwidthEstimate((int) inputSpeedInBytesPerSec, m_iForceServerToClientBandwidthEstimateBitsPerSecond / 8);
        }

    }

    /**
     * Derives the round trip from the token's send time, minus the time needed to push the sent
     * packet out and to pull this one in at the current speeds. For example, with 1000 bytes sent
     * at 100000 B/s the deduction is 10 ms.
     */
    private void calculateRoundTripTime(int length) {
        // roundTripTime is the measured round trip time (minus estimates for
        // output time and input delay).
        long roundTripTime = System.currentTimeMillis()
                - this.timeRoundTripTokenWasSent
                - ((this.roundTripSentPacketSize * 1000 / this.context
                        .getOutputSpeedInBytesPerSec()) + 
                        (getTrueTransmissionLength(length)
                                * 1000 / this.context.getInputSpeedInBytesPerSec()));

        // Clamping to 1..64000 keeps every table entry within the range used for the table's seed
        // and for the minimum search.
        roundTripTime = (roundTripTime < 1) ? 1 : roundTripTime;

        roundTripTime = (roundTripTime > 64000) ? 64000 : roundTripTime;

        this.roundTripHistoryTable[this.countRoundTripMeasurement
                & (SIZE_OF_ROUND_TRIP_HISTORY_TABLE - 1)] = roundTripTime;
        this.countRoundTripMeasurement++;

        // Determine the minimum roundTripTime that was found in the history
        // table.
        long min = 64000;
        for (int i = 0; i < SIZE_OF_ROUND_TRIP_HISTORY_TABLE; i++) {
            if (this.roundTripHistoryTable[i] < min) {
                min = this.roundTripHistoryTable[i];
            }
        }

        // Lets the remembered minimum drift up by 50 ms per measurement, so a stale low value
        // eventually stops dominating.
        this.roundTripMinimum += 50;
        if (this.roundTripMinimum > 64000) {
            this.roundTripMinimum = 64000;
        }

        if (this.roundTripMinimum < min) {
            min = this.roundTripMinimum;
        }

        // The estimate is only queued for sending when it changes.
        if (min != this.context.getRoundTripTime()) {
            this.context.setRoundTripTime(min);
            this.context.setSendRoundTripTime(true);
        }

    }

    private int getTrueTransmissionLength(int msgLength) {
        int trueTransmissionLength = msgLength + TCP_OVERHEAD
                + this.dispatcher.getSSLOverhead();

        return trueTransmissionLength;

    }

    /**
     * Writes the optional fields backwards in front of offset and returns the new start of the
     * packet. The caller must leave room before offset, up to getMaximumOverheadBytes(). Without
     * high throughput, offset is returned untouched.
     */
    public synchronized int addHeader(byte[] data, int offset,
            int previousWriteQueueSize, WDContext context) {
        boolean sendRoundTripTime = this.context.sendRoundTripTime();
        boolean sendInputSpeed = this.context.sendInputSpeed();
        boolean sendTimeNextPacket = this.context.sendTimeNextPacket();
        boolean sendRoundTripToken = this.context.sendRoundTripToken();
        int headerSpacePosition = offset;

        // Reserve two bytes each for the round trip estimate and the input speed
        // in front of the data.
        int roundTripTimePosition = sendRoundTripTime ? offset - 2 : offset;
        int inputSpeedPosition = sendInputSpeed ? roundTripTimePosition - 2 : roundTripTimePosition;

        if (this.startUsingWDHighThroughput && this.canDoWDHighThroughput) {

            headerSpacePosition = inputSpeedPosition - 1;

            // If an interrupt was requested, set bit 7 of byte[headerSpacePosition].
            if (context.needToSendInterrupt()) {
                // Bit 7 is the interrupt flag, matching WD_TO_WD_INTERRUPT_VIRTUAL_WRITE.
                data[headerSpacePosition] |= WD_TO_WD_INTERRUPT_VIRTUAL_WRITE;
                context.setNeedToSendInterrupt(false);
            }

            // Next check if round trip estimate needs to be sent.
            if (sendRoundTripTime) {
                data[headerSpacePosition] |= WD_TO_WD_ROUND_TRIP_ESTIMATE;

                // Clamped so the value fits the two-byte little-endian field.
                if (this.context.getRoundTripTime() > 65535)
                    this.context.setRoundTripTime(65535);

                // Place round trip time in data[] array.
                data[roundTripTimePosition] = (byte) this.context
                        .getRoundTripTime();
                data[roundTripTimePosition + 1] = (byte) (this.context
                        .getRoundTripTime() >>> 8);

                this.context.setSendRoundTripTime(false);
            }

            // Check to see if input speed needs to be sent.
            if (sendInputSpeed) {
                data[headerSpacePosition] |= WD_TO_WD_BANDWIDTH_ESTIMATE;

                long speedValue;

                // If forced bandwidth estimate isn't set ...
                if (this.m_iForceServerToClientBandwidthEstimateBitsPerSecond <= 0) {

                    speedValue = this.context.getInputSpeedInBytesPerSec();

                    // Log the bandwidth estimate to the session log.
                    if (LogHelper.isLevelEnabled(4, 64L))
                        LogHelper.logInfo(64L,
                                "Server-to-client bandwidth estimate: "+ this.context.getInputSpeedInBytesPerSec() +".  Sending that value");

                } else {

                    // ... else use the configured server-to-client bandwidth estimate just for
                    // this send.
                    if (LogHelper.isLevelEnabled(4, 64L))
                        LogHelper.logInfo(64L,
                                "Server-to-client bandwidth estimate: "+ this.context.getInputSpeedInBytesPerSec() 
                                +".  Instead sending forced valud of " +
                                this.m_iForceServerToClientBandwidthEstimateBitsPerSecond);

                    speedValue = this.m_iForceServerToClientBandwidthEstimateBitsPerSecond;

                }

                // Calculate a mantissa and exponent such that mantissa *
                // (2**exponent) = speedValue
                long mask = ~0x7fffffffL;
                int exponent = 0;
                int mantissa;
                while ((speedValue & mask) == 0) {
                    speedValue = speedValue << 1;
                    exponent++;
                }

                // Keeps the 11 bits just below the implicit leading bit 31, and the exponent goes
                // in the top 5 bits. For example, 0x80000000 encodes as exponent 0 and mantissa 0.
                mantissa = 0x07ff & (((int) (speedValue >>> 20)));
                int bandWidthValue = (exponent << 11) | mantissa;

                // Now place bandWidthValue in data[] array, assuming little-endian.
                data[inputSpeedPosition] = (byte) bandWidthValue;
                data[inputSpeedPosition + 1] = (byte) (bandWidthValue >>> 8);

                this.context.setSendInputSpeed(false);
            }

            // Set TIME_NEXT_PACKET bit if it needs to be sent
            if (sendTimeNextPacket && !this.packetSent) {
                data[headerSpacePosition] |= WD_TO_WD_TIME_NEXT_PACKET;
                this.context.setSendTimeNextPacket(false);
                this.packetSent = true;
            }

            // Set ROUND_TRIP_TOKEN bit if it needs to be sent
            if (sendRoundTripToken) {
                data[headerSpacePosition] |= WD_TO_WD_ROUND_TRIP_TOKEN;
                this.timeRoundTripTokenWasSent = System.currentTimeMillis();
                // The +1 counts the header byte, and the size is later used to subtract the
                // outgoing transmit time from the round trip.
                this.roundTripSentPacketSize = previousWriteQueueSize + 1;
                this.context.setSendRoundTripToken(false);
            }

            // Clears packetSent once a packet goes out without the flag, so the next request can
            // set it again.
            if (this.packetSent
                    && ((data[headerSpacePosition] & WD_TO_WD_TIME_NEXT_PACKET) == 0)) {
                this.packetSent = false;
            }

        }

        return headerSpacePosition;
    }

    @Override
    public void consumeData(byte[] data, int offset, int remainingLength)
            throws Exception {
        int position = offset;
        if (this.startUsingWDHighThroughput && this.canDoWDHighThroughput) {

            int payloadLength = remainingLength;

            // Read the header byte.
            byte wdOutputHeaderByte = data[position++];
            payloadLength--;


            // If a TIME_NEXT_PACKET sequence was in progress and this packet
            // does not carry the flag, the sequence is complete, so calculate
            // bandwidth.
            if (this.timeNextPacketReceived
                    && ((wdOutputHeaderByte & WD_TO_WD_TIME_NEXT_PACKET) == 0)) {
                this.timeNextPacketReceived = false;
                LogHelper.logInfo(64L,
                        "WD_TO_WD_TIME_NEXT_PACKET absent.  Bandwidth will be calculated");
                calculateBandwidth(System.currentTimeMillis(), payloadLength);
                // Signal bandwidth estimate needs to be sent.
                this.context.setSendInputSpeed(true);
            }

            if ((wdOutputHeaderByte & WD_TO_WD_BANDWIDTH_ESTIMATE) != 0) {
                // Get speed estimate into an integer
                int speed = ((int) data[position++]) & 0xff;

                speed |= (((int) data[position++]) & 0xff) << 8;

                // Calculate long using a mantissa and exponent.
                long exponent = (speed >> 11) & 0x01f;
                long mantissa = speed & 0x07ff;
                long mantissaComponent = 0x080000000L | (mantissa << 20);
                long speedValue = mantissaComponent >>> exponent;

                this.outputSpeedKnown = true;
                // lineLoadingPercent scales the peer's speed. A value of 0 takes 10% off. A value
                // of 100 or more adds the excess percentage, capped at 4500000. Values in between
                // scale down, so 80 gives 80% of the speed.
                if (this.lineLoadingPercent == 0) {
                    long forcedLoading = (speedValue / 10);
                    speedValue = speedValue - forcedLoading;
                } else if (this.lineLoadingPercent >= 100) {
                    speedValue = speedValue
                            + ((speedValue / 100) * (this.lineLoadingPercent - 100));
                    if (speedValue > 4500000) {
                        speedValue = 4500000;
                    }
                } else {
                    speedValue = speedValue
                            - ((speedValue / 100) * (100 - this.lineLoadingPercent));
                }

                this.context.setOutputSpeedInBytesPerSec(speedValue);

                // Reduce payloadLength by previous two bytes.
                payloadLength -= 2;
            }

            // Test if round-trip estimate is sent
            if ((wdOutputHeaderByte & WD_TO_WD_ROUND_TRIP_ESTIMATE) != 0) {
                // The round trip estimate is read but not used.
                byte roundTripLow = data[position++];
                byte roundTripHigh = data[position++];

                payloadLength -= 2;
            }

            // Test if time next packet is sent
            if ((wdOutputHeaderByte & WD_TO_WD_TIME_NEXT_PACKET) != 0) {
                // Signal time_next_packet has been received and a new input
                // speed should be sent.
                this.context.setSendInputSpeed(true);

                // Start keeping track of a sequence of packets to determine
                // input bandwith.
                if (this.numberOfSavedPackets == 0) {
                    // If first instance of a TIME_NEXT_PACKET, we know that the
                    // next packet starts a new sequence, so reset count and start
                    // timing.
                    this.sequenceStartTime = System.currentTimeMillis();
                    if (LogHelper.isLevelEnabled(4, 64L))
                        LogHelper.logInfo(64L,
                                "WD_TO_WD_TIME_NEXT_PACKET received (first).  sequenceStartTime = "
                                + this.sequenceStartTime);
                    // Reset sequenceLength.
                    this.sequenceLength = 0;
                } else {
                    // We are in the middle of a sequence.  Calculate sequence length.
                    this.sequenceLength += getTrueTransmissionLength(payloadLength);
                    if (LogHelper.isLevelEnabled(4, 64L))
                        LogHelper.logInfo(64L,
                                "WD_TO_WD_TIME_NEXT_PACKET received (subsequent).  sequenceLength = "
                                + this.sequenceLength);
                    // Bandwidth is calculated once the sequence ends.
                }
                this.numberOfSavedPackets++;
                this.timeNextPacketReceived = true;
            }

            // Test if round trip token needs to be sent
            if ((wdOutputHeaderByte & WD_TO_WD_ROUND_TRIP_TOKEN) != 0) {
                calculateRoundTripTime(payloadLength);
                this.context.setSendRoundTripToken(true);
            }

            // Bit 7 of the header is the interrupt flag, and it is acted on only when interruption
            // is enabled.
            if ((wdOutputHeaderByte & 0x080) != 0) {
                if (this.useInterruption)
                    this.dispatcher.alertInterrupt();
            }

            this.consumer.consumeData(data, position, payloadLength);
        }
        else
            this.consumer.consumeData(data, position, remainingLength);

    }

    @Override
    public void endConsuming(int reasonCode, Throwable reason) {
        this.consumer.endConsuming(reasonCode, reason);
    }

    public HighThroughputContext getContext() {
        return this.context;
    }

    public long getOutputSpeedInBytesPerSec() {
        return this.context.getOutputSpeedInBytesPerSec();

    }

    public void setCanDoHighThroughput(boolean isEnabled) {
        this.canDoWDHighThroughput = isEnabled;
    }

    @Override
    public void setDataConsumer(DataConsumer consumer) {
        this.consumer = consumer;
    }

    public void setDispatcher(WDDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void setSendTimeNextPacket(boolean send) {
        this.context.setSendTimeNextPacket(send);
    }

    // Wire up the SessionStatsOverlay for display of session statistics.
    public void setStats(SessionStatsOverlay stats) {
        m_stats = stats;
    }

    public void setUseHighThroughput() {
        this.startUsingWDHighThroughput = true;
    }

    public void setUseInterruption(boolean isEnabled) {
        this.useInterruption = isEnabled;
    }

    @Override
    public void warn(Throwable warning) {
        this.consumer.warn(warning);
    }

    /**
     * A header byte plus two optional two-byte fields gives 1 + 2 + 2 = 5, which is the most
     * addHeader writes before offset.
     */
    public int getMaximumOverheadBytes() {
        // one header byte plus up to two optional two-byte fields
        return 5;
    }

}
