/*
 * Watches PC/SC readers on a thread of its own and reports to a PcscReaderCallback each reader
 * that becomes available or unavailable. run establishes a context, builds a reader-state array
 * with getReaderStates, and blocks in SCardGetStatusChange on that array. When the notification
 * entry or a newly unavailable reader calls for a fresh list, it builds the array again. The outer
 * loop ends when the receiver is disabled or a PC/SC call in getReaderStates fails, and then the
 * context is released. Callbacks run on the activity's UI thread when an activity was given, and
 * otherwise on this thread.
 */
package com.galrinex.android.pcsclite.client.chrome;

import android.app.Activity;
import android.util.Log;

import com.galrinex.android.pcsc.type.BYTE_ARRAY;
import com.galrinex.android.pcsc.type.InterfaceDescription;
import com.galrinex.android.pcsc.type.LPDWORD;
import com.galrinex.android.pcsc.type.SCARD_READERSTATE;
import com.galrinex.android.pcsclite.client.PcscFunctions;
import com.galrinex.android.pcsclite.client.PcscReaderCallback;

import java.util.ArrayList;

public class ReaderStateThread extends Thread
{
    private static final String ObjName = ReaderStateThread.class.getSimpleName() + "::";
    private static final String TAG = "galriNex";
    /**
     * Entry 0 of every state array uses this PC/SC Plug and Play notification name. A change on
     * that entry signals that the set of readers changed.
     */
    private static final String SPECIAL_PURPOSE_READER_NAME = "\\\\?PnP?\\Notification";

    protected PcscFunctions pcsc;
    protected PcscReaderCallback callback;
    protected ChromeBroadcastReceiver receiver;
    protected Activity activity;

    public ReaderStateThread(Activity activity, ChromeBroadcastReceiver receiver,
                             PcscFunctions pcsc, PcscReaderCallback callback)
    {
        super("ReaderStateThread");

        this.callback = callback;
        this.receiver = receiver;
        this.activity = activity;
        this.pcsc = pcsc;
    }

    /**
     * Builds a new array of reader states, reusing matching entries of {@code oldStates}.
     *
     * @param oldStates the previous states, or null
     * @return the new states, or null on error
     */
    private SCARD_READERSTATE[] getReaderStates(int context, SCARD_READERSTATE[] oldStates)
    {
        BYTE_ARRAY names = new BYTE_ARRAY();
        SCARD_READERSTATE[] readerStates = null;

        int result;
        // Repeats only while no reader is listed: after waiting for a change on the notification
        // entry, it lists the readers again. Every other path returns.
        while (true) {
            result = pcsc.SCardListReaders(context, names, null);
            // 0x8010002E: no readers available
            if ((result != 0) &&
                    (result != -2146435026)) {
                Log.w(TAG, ObjName + "getReaderStates " + String.format("SCardListReaders failed with 0x%08x", result));
                return null;
            }

            if (names.bytes.length <= 0) {
                // If no readers are currently present, wait to be notified.
                readerStates = new SCARD_READERSTATE [] {new SCARD_READERSTATE()};
                readerStates[0].szReader = SPECIAL_PURPOSE_READER_NAME;
                // The -1 timeout makes this call wait for the notification entry to change before
                // the list is read again.
                result = pcsc.SCardGetStatusChange(context, -1, readerStates);
                if (result != 0) {
                    Log.w(TAG, ObjName + "getReaderStates " + String.format("SCardGetStatusChange failed with 0x%08x", result));
                    return null;
                }
            }
            else {
                ArrayList<Integer> nullPositions = new ArrayList<>();
                // Identify the delimiters for the multiple names contained in this list
                for (int idByte = 0; idByte < names.bytes.length - 1; idByte++) {
                    if (names.bytes[idByte] == 0)
                        nullPositions.add(idByte);
                }

                int numRdrs = nullPositions.size();
                // Slot 0 is the notification entry, so reader i is stored at index i+1.
                SCARD_READERSTATE[] newStates = new SCARD_READERSTATE[numRdrs + 1];
                newStates[0] = new SCARD_READERSTATE();
                newStates[0].szReader = SPECIAL_PURPOSE_READER_NAME;

                // Load the reader names into separate strings
                for (int iRead = 0, iName = 1, priorSize = 0; iRead < numRdrs; iRead++) {
                    // Each name runs from priorSize up to the next NUL. In the example, "A" is
                    // byte 0 and priorSize becomes 2, then "BC" is bytes 2–3 and priorSize becomes
                    // 5.
                    int thisNameLen = nullPositions.get(iRead) - priorSize;
                    String thisNerdyReaderName = new String(names.bytes, priorSize, thisNameLen);
                    priorSize += thisNameLen + 1;

                    // Copy in any matching existing elements
                    if (oldStates != null) {
                        // Reusing the old object keeps its dwCurrentState, so run compares against
                        // what it last saw and does not report a known reader again.
                        for (SCARD_READERSTATE thisState : oldStates) {
                            if (thisNerdyReaderName.equals(thisState.szReader)) {
                                newStates[iName] = thisState;
                                break;
                            }
                        }
                    }

                    // A reader not found in oldStates gets a new entry. run treats a zero
                    // dwCurrentState as having no prior state.
                    if (newStates[iName] == null) {
                        newStates[iName] = new SCARD_READERSTATE();
                        newStates[iName].szReader = thisNerdyReaderName;
                    }
                    iName++;
                }

                // Get the current status for the newly corrected list of readers
                result = pcsc.SCardGetStatusChange(context, 0, newStates);
                // 0x8010000A: timeout
                if ((result != 0) &&
                        (result != -2146435062))
                    return null;

                // Clearing the notification entry keeps this poll's result from reading as a
                // reader-set change on run's first pass, which would otherwise end listening at
                // once.
                newStates[0].dwCurrentState = newStates[0].dwEventState = 0;
                readerStates = newStates;
                break;
            }
        }

        return readerStates;
    }

    private long msTime() {
        return System.nanoTime()/1000000L;
    }

    public void run()
    {
        // Manually establish an independent PC/SC context (system scope)
        LPDWORD contextResult = new LPDWORD();
        // If this fails, the thread ends before any reader state is read.
        int establishErr = pcsc.SCardEstablishContext(2, contextResult);
        if (establishErr != 0) {
            Log.w(TAG, ObjName + "run " + String.format("SCardEstablishContext failed with 0x%08x", establishErr));
            return;
        }

        int contextValue = contextResult.dwValue;
        SCARD_READERSTATE[] lastReadStates = null;

        while (receiver.isStillEnabled()) {
            // Get a new array of reader states
            lastReadStates = getReaderStates(contextValue, lastReadStates);
            if (lastReadStates == null) {
                Log.d(TAG, ObjName + "run getReaderStates returned null");
                // A null result ends monitoring; the context is still released below.
                break;
            }

            // The loop below repeats its pass only while stillListening stays true and the
            // blocking SCardGetStatusChange with timeout -1 returns 0. Otherwise control returns
            // to the outer loop, which lists the readers again.
            boolean stillListening = false;

            // Process the array of devices
            do {
                // Reset at the start of each pass. The notification entry or a reader going
                // unavailable clears it.
                stillListening = true;
                for (SCARD_READERSTATE thisState : lastReadStates) {
                    // 0x2: state changed
                    if ((thisState.dwEventState & 2) != 0) {
                        // Process changed state(s) for this device

                        if (thisState.szReader.equals(SPECIAL_PURPOSE_READER_NAME)) {
                            // A change on the notification entry means readers were added or
                            // removed, so this array is stale. The continue skips this entry's
                            // dwCurrentState update, because getReaderStates replaces the entry
                            // anyway.
                            stillListening = false;
                            continue;
                        }

                        // 0x20c: reader state unknown, unavailable or mute
                        boolean priorFlag = (thisState.dwCurrentState != 0);
                        boolean thisFlag = (thisState.dwEventState & 0x20c) != 0;

                        // When a prior state exists and its unavailable bits agree with the new
                        // ones, nothing is reported and only dwCurrentState is updated. By
                        // contrast, a newly listed reader with dwCurrentState 0 and none of 0x20c
                        // set in dwEventState gives priorFlag false and thisFlag false, so it
                        // reaches the readerAttached branch.
                        if (priorFlag && ((thisState.dwCurrentState & 0x20c) != 0) == thisFlag) {
                            thisState.dwCurrentState = thisState.dwEventState & ~2;
                            continue;
                        }

                        if (thisFlag) {
                            Log.d(TAG, ObjName + "run " + String.format("reader \"%s\" became unavailable", thisState.szReader));
                            // A reader going unavailable also forces a fresh reader list after
                            // this pass.
                            stillListening = false;
                        }

                        // Notify
                        if (activity != null) {
                            // attached is the inverse of the unavailable flag, so a change to
                            // unavailable reports a detach.
                            activity.runOnUiThread(new RunCallbackOnUIThread
                                    (thisState.szReader, "USB", !thisFlag));
                        } else {
                            // Without an activity, the callback runs directly on this monitoring
                            // thread.
                            InterfaceDescription desc = new InterfaceDescription(thisState.szReader,"USB",false, false);
                            if (thisFlag) {
                                callback.readerDetached(desc);
                            }
                            else {
                                callback.readerAttached(desc, null);
                            }
                        }

                    }

                    // All changes have been processed for this state value, therefore the
                    // changed bit may be cleared
                    thisState.dwCurrentState = thisState.dwEventState & ~2;
                }
            } while (stillListening && pcsc.SCardGetStatusChange(contextValue, -1, lastReadStates) == 0);
        }

        // Reached when the receiver is disabled or a PC/SC call in getReaderStates fails.
        pcsc.SCardReleaseContext(contextValue);
    }

    /**
     * Holds its own copies of the reader name and attached flag, so the callback on the UI thread
     * never reads the SCARD_READERSTATE entry that the monitoring thread keeps updating.
     */
    private class RunCallbackOnUIThread implements Runnable
    {
        String readerName;
        String busType;
        boolean attached;

        public RunCallbackOnUIThread(String readerName,
                                     String busType, boolean attached)
        {
            this.readerName = readerName;
            this.busType = busType;
            this.attached = attached;
        }

        @Override
        public synchronized void run()
        {
            InterfaceDescription desc = new InterfaceDescription(readerName,busType,false, false);
            if (attached) {
                callback.readerAttached(desc, null);
            }
            else {
                callback.readerDetached(desc);
            }
        }
    }
}
