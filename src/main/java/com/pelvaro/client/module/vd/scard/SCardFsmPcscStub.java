/*
 * Runs a state machine that answers smart-card requests arriving over the driver's virtual channel
 * with fixed replies built from constants. initializeStates registers, for each of three states,
 * one transition per command id plus a default transition that keeps the current state and sends
 * nothing. The states run Uninitialized, then Uncommitted after a bind request, then Active after
 * a bind commit, and every Active transition returns Active. A nested monitor thread, started and
 * stopped along with the machine, posts an internal reader-states event about every ten seconds,
 * which the Active state echoes back on the channel as a readers status message. Two counters
 * shared by the transitions hand out rising context and card handles.
 */
package com.pelvaro.client.module.vd.scard;

import android.content.Context;

import com.pelvaro.client.module.vd.scard.caps.SCardCapExtendedCommandSupport;
import com.pelvaro.client.module.vd.scard.caps.SCardCapNativeOsSCardSupport;
import com.pelvaro.client.module.vd.scard.caps.SCardCapStringEncoding;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdBeginTransactionReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdBeginTransactionRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdBindCommit;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdBindRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdBindResponse;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdConnectReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdConnectRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdControlReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdControlRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdDisconnectReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdDisconnectRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdEndTransactionReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdEndTransactionRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdEstablishContextReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdEstablishContextRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdGetReaderCapabilitiesReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdGetReaderCapabilitiesRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdIsValidContextReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdIsValidContextRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdListReaderGroupsReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdListReaderGroupsRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdListReadersReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdListReadersRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdReaderStatesUpdate;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdReadersStatus;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdReconnectReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdReconnectRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdReleaseContextReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdReleaseContextRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdResourceManagerQueryRunning;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdResourceManagerQueryRunningCancel;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdResourceManagerRunning;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdSetReaderCapabilitiesReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdSetReaderCapabilitiesRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdStatusReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdStatusRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdTransmitReply;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdTransmitRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardReaderState;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;
import java.util.Vector;

// ---------------------------------------------------------------------------
// SCardFsmPcscStub: stub of a PC/SC implementation that answers every
// request with fixed test data
// -------------------------------------------------------------------------
public class SCardFsmPcscStub extends FsmActiveFsm
{
	// Constants:
	public static final String TAG = "SCardVirtualDriver";

	// State Transitions:
	protected class Uninitialized_OnCmdBindRequest implements FsmTransition
	{
		/**
		 * The reply is built only from constants, so every bind request gets the same three
		 * capabilities whatever it carries.
		 */
		@Override
		public int execute(FsmEvent fsmEvent) throws IOException
		{
			// The cast expects FsmEventToSCardCmd to yield a bind request for this event id; any
			// other command type makes execute throw ClassCastException before anything is sent.
			SCardCmdBindRequest cmd = (SCardCmdBindRequest)FsmEventToSCardCmd.getCmd(fsmEvent);
			SCardCmdBindResponse bindCmd = new SCardCmdBindResponse();
			SCardCapNativeOsSCardSupport cap1 = new SCardCapNativeOsSCardSupport();
			cap1.setSupportedReadersCount((short)1);
			SCardCapStringEncoding cap2 = new SCardCapStringEncoding();
			cap2.setEncodingTypeBitMask((byte)2);
			SCardCapExtendedCommandSupport cap3 = new SCardCapExtendedCommandSupport();
			cap3.setCommandBitMask(3);				
			// All three capability objects are attached before sending, so they go out together in
			// a single reply.
			bindCmd.setCapNativeOsSCardSupport(cap1);
			bindCmd.setCapStringEncoding(cap2);
			bindCmd.setCapExtendedCommandSupport(cap3);
			// If send throws, the IOException leaves execute before the Uncommitted index is
			// returned.
			bindCmd.send(getVirtualStream());
			// In Uncommitted only a bind commit is registered, so any other command, including a
			// repeated bind request, goes to DefaultTransition and gets no reply.
			return STATE_INDEX_UNCOMMITTED;
		}		
	}
	/**
	 * Accepts the bind commit without replying and moves to Active, where every other request
	 * handler is registered.
	 */
	protected class Uncommitted_OnCmdBindCommit implements FsmTransition
	{
		@Override
		public int execute(FsmEvent fsmEvent) throws IOException
		{
			SCardCmdBindCommit cmd = (SCardCmdBindCommit)FsmEventToSCardCmd.getCmd(fsmEvent);
			return STATE_INDEX_ACTIVE;
		}
	}
	protected class Active_OnCmdResourceManagerQueryRunning implements FsmTransition
	{
		@Override
		public int execute(FsmEvent fsmEvent) throws Exception
		{
			// The query is answered at once with a running message, so there is never a pending
			// query to track.
			SCardCmdResourceManagerQueryRunning cmd = (SCardCmdResourceManagerQueryRunning)FsmEventToSCardCmd.getCmd(fsmEvent);
			
			// Reply that the resource manager is running:
			SCardCmdResourceManagerRunning newMsg = new SCardCmdResourceManagerRunning();
			newMsg.send(getVirtualStream());

			return STATE_INDEX_ACTIVE;
		}
	}
	protected class Active_OnCmdResourceManagerQueryRunningCancel implements FsmTransition
	{
		@Override
		public int execute(FsmEvent fsmEvent) throws Exception
		{
			// Since the query was already answered, a cancel has nothing to undo and sends no
			// message.
			SCardCmdResourceManagerQueryRunningCancel cmd = (SCardCmdResourceManagerQueryRunningCancel)FsmEventToSCardCmd.getCmd(fsmEvent);
			
			// No state change:
			return STATE_INDEX_ACTIVE;
		}
	}
	protected class Active_OnCmdEstablishContextRequest implements FsmTransition
	{
		@Override
		public int execute(FsmEvent fsmEvent) throws Exception
		{
			SCardCmdEstablishContextRequest cmd = (SCardCmdEstablishContextRequest)FsmEventToSCardCmd.getCmd(fsmEvent);
			
			// Send response:
			SCardCmdEstablishContextReply msg = new SCardCmdEstablishContextReply(0, _rmContextHandleCounter++);
			// The post-increment hands out the counter's current value, so the first context gets
			// 1 and the second 2; handles are not stored anywhere.
			msg.send(getVirtualStream());

			return STATE_INDEX_ACTIVE;
		}
	}
	protected class Active_OnCmdReleaseContextRequest implements FsmTransition
	{
		@Override
		public int execute(FsmEvent fsmEvent) throws Exception
		{
			SCardCmdReleaseContextRequest cmd = (SCardCmdReleaseContextRequest)FsmEventToSCardCmd.getCmd(fsmEvent);
			
			// Send response:
			SCardCmdReleaseContextReply msg = new SCardCmdReleaseContextReply(0);
			// Release leaves _rmContextHandleCounter alone, so a released handle is never issued
			// again; the counter only grows and would wrap to a negative value after
			// Integer.MAX_VALUE establishes.
			msg.send(getVirtualStream());

			return STATE_INDEX_ACTIVE;
		}
	}
	protected class Active_OnCmdIsValidContextRequest implements FsmTransition
	{
		@Override
		public int execute(FsmEvent fsmEvent) throws Exception
		{
			SCardCmdIsValidContextRequest cmd = (SCardCmdIsValidContextRequest)FsmEventToSCardCmd.getCmd(fsmEvent);
			
			// Send response:
			SCardCmdIsValidContextReply msg = new SCardCmdIsValidContextReply(0);
			// With no handles stored, the reply is identical for any handle in the request,
			// including released or never-issued ones.
			msg.send(getVirtualStream());

			return STATE_INDEX_ACTIVE;
		}
	}
	protected class Active_OnCmdListReadersRequest implements FsmTransition
	{
		@Override
		public int execute(FsmEvent fsmEvent) throws Exception
		{
			SCardCmdListReadersRequest cmd = (SCardCmdListReadersRequest)FsmEventToSCardCmd.getCmd(fsmEvent);
			
			// Send response:
			String[] readerNames = {"Reader Xyz 0", "Reader Abc 1"};
			// These names match the two entries in ReaderMonitorThread's initial states, so the
			// reader list and the periodic status updates describe the same readers.
			SCardCmdListReadersReply msg = new SCardCmdListReadersReply(0, readerNames, false);
			msg.send(getVirtualStream());

			return STATE_INDEX_ACTIVE;
		}
	}
	protected class Active_OnCmdConnectRequest implements FsmTransition
	{
		@Override
		public int execute(FsmEvent fsmEvent) throws Exception
		{
			// Card handles come from _scContextHandleCounter, which runs apart from the context
			// counter, so the first establish and the first connect both return handle 1.
			SCardCmdConnectRequest cmd = (SCardCmdConnectRequest)FsmEventToSCardCmd.getCmd(fsmEvent);
			
			// Send response:
			SCardCmdConnectReply msg = new SCardCmdConnectReply(
				0,
				_scContextHandleCounter++,
				1);
			msg.send(getVirtualStream());

			return STATE_INDEX_ACTIVE;
		}
	}
	protected class Active_OnCmdDisconnectRequest implements FsmTransition
	{
		@Override
		public int execute(FsmEvent fsmEvent) throws Exception
		{
			SCardCmdDisconnectRequest cmd = (SCardCmdDisconnectRequest)FsmEventToSCardCmd.getCmd(fsmEvent);
			
			// Send response:
			SCardCmdDisconnectReply msg = new SCardCmdDisconnectReply(0);
			// Disconnect does not touch _scContextHandleCounter, so the next connect still gets a
			// new, higher handle.
			msg.send(getVirtualStream());

			return STATE_INDEX_ACTIVE;
		}
	}
	protected class Active_OnCmdReconnectRequest implements FsmTransition
	{
		@Override
		public int execute(FsmEvent fsmEvent) throws Exception
		{
			SCardCmdReconnectRequest cmd = (SCardCmdReconnectRequest)FsmEventToSCardCmd.getCmd(fsmEvent);
			
			// Send response:
			SCardCmdReconnectReply msg = new SCardCmdReconnectReply(0, 1);
			// Reconnect issues no new handle; the reply carries the same fixed values whatever the
			// request holds.
			msg.send(getVirtualStream());

			return STATE_INDEX_ACTIVE;
		}
	}
	protected class Active_OnCmdStatusRequest implements FsmTransition
	{
		@Override
		public int execute(FsmEvent fsmEvent) throws Exception
		{
			// Whatever card handle the request names, the reply reports the first listed reader
			// and the same four bytes.
			SCardCmdStatusRequest cmd = (SCardCmdStatusRequest)FsmEventToSCardCmd.getCmd(fsmEvent);
			
			// Send response:
			SCardCmdStatusReply msg = new SCardCmdStatusReply(
				0,
				2,
				1,
				new String[] { "Reader Xyz 0" },
				new byte[] { 1, 2, 3, 4},
				false);
			msg.send(getVirtualStream());

			return STATE_INDEX_ACTIVE;
		}
	}
	protected class Active_OnCmdBeginTransactionRequest implements FsmTransition
	{
		@Override
		public int execute(FsmEvent fsmEvent) throws Exception
		{
			SCardCmdBeginTransactionRequest cmd = (SCardCmdBeginTransactionRequest)FsmEventToSCardCmd.getCmd(fsmEvent);
			
			// Send response:
			SCardCmdBeginTransactionReply msg = new SCardCmdBeginTransactionReply(0);
			// No transaction state is kept, so begin and end each answer on their own and an end
			// with no matching begin gets the same reply.
			msg.send(getVirtualStream());

			return STATE_INDEX_ACTIVE;
		}
	}
	protected class Active_OnCmdEndTransactionRequest implements FsmTransition
	{
		@Override
		public int execute(FsmEvent fsmEvent) throws Exception
		{
			SCardCmdEndTransactionRequest cmd = (SCardCmdEndTransactionRequest)FsmEventToSCardCmd.getCmd(fsmEvent);
			
			// Send response:
			SCardCmdEndTransactionReply msg = new SCardCmdEndTransactionReply(0);
			// Same fixed reply as begin; nothing checks that a transaction is open.
			msg.send(getVirtualStream());

			return STATE_INDEX_ACTIVE;
		}
	}
	protected class Active_OnCmdTransmitRequest implements FsmTransition
	{
		@Override
		public int execute(FsmEvent fsmEvent) throws Exception
		{
			// The reply returns the request's own send PCI together with the fixed bytes 1, 2,
			// whatever data the request carried.
			SCardCmdTransmitRequest cmd = (SCardCmdTransmitRequest)FsmEventToSCardCmd.getCmd(fsmEvent);
			
			// Send response:
			SCardCmdTransmitReply msg = new SCardCmdTransmitReply(0, cmd.getIoSendPci(), new byte[] { 1, 2});
			msg.send(getVirtualStream());

			return STATE_INDEX_ACTIVE;
		}
	}
	protected class Active_OnCmdControlRequest implements FsmTransition
	{
		@Override
		public int execute(FsmEvent fsmEvent) throws Exception
		{
			SCardCmdControlRequest cmd = (SCardCmdControlRequest)FsmEventToSCardCmd.getCmd(fsmEvent);
			
			// Send response:
			SCardCmdControlReply msg = new SCardCmdControlReply(0, new byte[] { (byte)0xA1, (byte)0xA2 });
			// The two reply bytes are fixed and do not depend on the control code or input the
			// request carries.
			msg.send(getVirtualStream());

			return STATE_INDEX_ACTIVE;
		}
	}
	protected class Active_OnCmdGetReaderCapabilitiesRequest implements FsmTransition
	{
		@Override
		public int execute(FsmEvent fsmEvent) throws Exception
		{
			SCardCmdGetReaderCapabilitiesRequest cmd = (SCardCmdGetReaderCapabilitiesRequest)FsmEventToSCardCmd.getCmd(fsmEvent);
			
			// Send response:
			SCardCmdGetReaderCapabilitiesReply msg = new SCardCmdGetReaderCapabilitiesReply(0, new byte[]{ (byte)0xC1, (byte)0xC2 }, false);
			// Every get returns the same two bytes, whichever attribute is asked for.
			msg.send(getVirtualStream());

			return STATE_INDEX_ACTIVE;
		}
	}
	protected class Active_OnCmdSetReaderCapabilitiesRequest implements FsmTransition
	{
		@Override
		public int execute(FsmEvent fsmEvent) throws Exception
		{
			SCardCmdSetReaderCapabilitiesRequest cmd = (SCardCmdSetReaderCapabilitiesRequest)FsmEventToSCardCmd.getCmd(fsmEvent);
			
			// Send response:
			SCardCmdSetReaderCapabilitiesReply msg = new SCardCmdSetReaderCapabilitiesReply(0);
			// The value in the request is not stored, so a later get still returns the fixed bytes
			// from the get handler.
			msg.send(getVirtualStream());

			return STATE_INDEX_ACTIVE;
		}
	}
	protected class Active_OnCmdListReaderGroupsRequest implements FsmTransition
	{
		@Override
		public int execute(FsmEvent fsmEvent) throws Exception
		{
			SCardCmdListReaderGroupsRequest cmd = (SCardCmdListReaderGroupsRequest)FsmEventToSCardCmd.getCmd(fsmEvent);
			
			// Send response:
			String[] readerGroups = { "SCard$DefaultReaders", "SCard$AllReaders" };
			// The group list is fixed and does not depend on anything in the request.
			SCardCmdListReaderGroupsReply msg = new SCardCmdListReaderGroupsReply(0, readerGroups, false);
			msg.send(getVirtualStream());

			return STATE_INDEX_ACTIVE;
		}
	}
	protected class Active_OnCmdReaderStatesUpdate implements FsmTransition
	{
		@Override
		public int execute(FsmEvent fsmEvent) throws Exception
		{
			// This event comes from ReaderMonitorThread.run through processEvent, not from the
			// channel; because it is registered only in Active, updates posted before the bind
			// commit fall to DefaultTransition and nothing is sent.
			SCardCmdReaderStatesUpdate cmd = (SCardCmdReaderStatesUpdate)FsmEventToSCardCmd.getCmd(fsmEvent);
			
			// Send reader status:
			SCardCmdReadersStatus msg = new SCardCmdReadersStatus(cmd.getReaderStates());
			// The status message carries the very vector the monitor thread copied, so it reflects
			// the states set at the time the event was built.
			msg.send(getVirtualStream());

			return STATE_INDEX_ACTIVE;
		}
	}
	
	/**
	 * Registered as every state's default, so an unregistered command leaves the state unchanged
	 * and the peer gets no reply.
	 */
	protected class DefaultTransition implements FsmTransition
	{
		@Override
		public int execute(FsmEvent fsmEvent) throws IOException
		{
			// Unhandled events keep the current state:
			return getCurrentStateIndex();
		}
	}

	// Constants:
	private static final int STATE_INDEX_UNINITIALIZED	= 0;
	/**
	 * These indices serve both as FsmState indices and as the return values of transitions, so
	 * they must stay distinct and match what initializeStates registers.
	 */
	private static final int STATE_INDEX_UNCOMMITTED	= 1;
	private static final int STATE_INDEX_ACTIVE			= 2;
	
	// Members:
	private SCardVirtualDriver _virtualDriver;
	/**
	 * Both counters start at 1 and are bumped only by the establish and connect transitions.
	 */
	private int _rmContextHandleCounter= 1;
	private int _scContextHandleCounter= 1;
	/**
	 * Created together with the machine but started only in start(); a Thread can be started once,
	 * so this instance cannot be started again after stop.
	 */
	private ReaderMonitorThread _readerMonitorThread = new ReaderMonitorThread();

	// ---------------------------------------------------------------------------
	// ReaderMonitorThread:
	// Periodically posts the current reader states as an event to the FSM
	// -------------------------------------------------------------------------
	protected class ReaderMonitorThread extends Thread
	{
		// Members:
		private Vector<SCardReaderState> _readerStates = initTempReaderStates();
		/**
		 * This flag is volatile, so the loop sees it through its frequent checks, and join in
		 * stopAndJoin waits until it does.
		 */
		volatile boolean stopRequested = false;
		
		// ---------------------------------------------------------------------------
		// Init functions and operation control functions:
		// -------------------------------------------------------------------------
		private Vector<SCardReaderState> initTempReaderStates()
		{	
			Vector<SCardReaderState> readerStates = new Vector<SCardReaderState>();
			// Both entries use the same state value and an empty byte array; the names match those
			// in the list-readers reply.
			readerStates.add(new SCardReaderState(16, "Reader Xyz 0", new byte[] {}));
			readerStates.add(new SCardReaderState(16, "Reader Abc 1", new byte[] {}));
			return readerStates;
		}
		
		// ---------------------------------------------------------------------------
        // synchronized Vector<SCardReaderState> getReaderStates:
        // Get copy of current reader states, synchronized.
        // Only the vector is copied, the elements are shared.
        // -------------------------------------------------------------------------
		synchronized Vector<SCardReaderState> getReaderStates()
		{
			Vector<SCardReaderState> readerStateCopy = new Vector<SCardReaderState>();
			// Because this method and setCurrentReaderStates lock the same thread object,
			// _readerStates cannot be replaced partway through the copy.
			for(int i=0; i<_readerStates.size(); i++)
			{
				readerStateCopy.add(_readerStates.elementAt(i));
			}
			
			return readerStateCopy;
		}
		
		// ---------------------------------------------------------------------------
        // void stopAndJoin:
        // Stop and join thread
        // Comment: Must be called prior to the regular fsm stop() function
        // -------------------------------------------------------------------------
		void stopAndJoin()
		{
			try
			{
				// The flag is set before joining, so run sees it within one 500 ms sleep.
				stopRequested = true;
				// If the thread was never started, join returns at once. An interrupt of the
				// caller ends the wait early, but the flag stays set, so run still exits at its
				// next check.
				this.join();
			}
			catch (InterruptedException e)
			{
			}
		}
		
		public void run()
        {
			// Any exception, including an interrupt during sleep or a failure in processEvent,
			// leaves the loop, and no further updates are posted.
			try
            {
				while(!stopRequested)
				{
					// Twenty sleeps of 500 ms give one update about every 10 seconds while
					// checking the flag every half second, so a stop is noticed within about 500
					// ms instead of 10 s.
					for(int i=0; i<20 && !stopRequested; i++)
					{
						Thread.sleep(500);
					}
					
					// This check is repeated after the sleeps so that no update is posted once a
					// stop was requested during the wait.
					if (stopRequested)
					{
						return;
					}
					else
					{
						// The event gets a fresh copy of the vector, so a later
						// setCurrentReaderStates call does not change an event that is already
						// posted.
						SCardCmdReaderStatesUpdate event = new SCardCmdReaderStatesUpdate(getReaderStates());
						processEvent(new SCardFsmEvent(event));
					}						
				}		
            }
			catch (Exception ex)
			{
            }
        }
		
		// ---------------------------------------------------------------------------
        // synchronized void setCurrentReaderStates:
        // Replaces the reader states reported by this thread
        // -------------------------------------------------------------------------
		public synchronized void setCurrentReaderStates(Vector<SCardReaderState> readerStates)
		{
			// Stores the caller's vector itself; changes the caller makes to it later show up in
			// the next copy made by getReaderStates.
			_readerStates = readerStates;
		}
	}
	
	// ---------------------------------------------------------------------------
	// SCardFsmPcscStub(constructor):
	// Construction of FSM Here, members are initialized
	// -------------------------------------------------------------------------
	public SCardFsmPcscStub(SCardVirtualDriver virtualDriver)
	{
		// initialized base class
		super("SCardFsmPcscStub");
		
		// Init members:
		_virtualDriver = virtualDriver;
	}
	
	// ---------------------------------------------------------------------------
	// VirtualStream getVirtualStream:
	// Utility function to retrieve the channel object.
	// @return instance of VirtualStream for current channel
	// -------------------------------------------------------------------------
	private VirtualStream getVirtualStream()
	{
		// The stream is fetched from the driver on every send rather than kept here, so replies
		// always go to whatever stream the driver returns at that moment.
		return _virtualDriver.getVirtualStream();
	}
	
	// ---------------------------------------------------------------------------
	// Context getContext:
	// Retrieve the context object of the virtual driver.
	// @return instance of Context
	// -------------------------------------------------------------------------
	protected Context getContext()
	{
		// Gives code that uses this machine access to the driver's Android Context.
		return _virtualDriver.getContext();
	}

	// ---------------------------------------------------------------------------
	// void initializeStates:
	// Initializes base class members, registers states and transitions
	// -------------------------------------------------------------------------
	@Override
	protected void initializeStates()
	{
		// Init state=Uninitialized - _______________________
		FsmState state = new FsmState(this, STATE_INDEX_UNINITIALIZED, "Uninitialized");
		// Only a bind request is registered here; everything else falls to the default transition
		// and stays Uninitialized.
		state.addTransition(SCardConstants.CMD_BIND_REQUEST, new Uninitialized_OnCmdBindRequest());
		state.setDefaultTransition(new DefaultTransition());
		addState(state);
		// __________________________________________________
		
		// Init state=Uncommitted - _______________________
		state = new FsmState(this, STATE_INDEX_UNCOMMITTED, "Uncommitted");
		// Only a bind commit moves the machine on; without one, all Active requests are ignored.
		state.addTransition(SCardConstants.CMD_BIND_COMMIT, new Uncommitted_OnCmdBindCommit());
		state.setDefaultTransition(new DefaultTransition());
		addState(state);
		// __________________________________________________

		// Init state=Active - _______________________
		state = new FsmState(this, STATE_INDEX_ACTIVE, "Active");
		// Eighteen command ids are registered for Active, and each of their transitions returns
		// Active, so once bound the machine never leaves this state.
		state.addTransition(SCardConstants.CMD_RESOURCE_MANAGER_QUERY_RUNNING, new Active_OnCmdResourceManagerQueryRunning());
		state.addTransition(SCardConstants.CMD_RESOURCE_MANAGER_QUERY_RUNNING_CANCEL, new Active_OnCmdResourceManagerQueryRunningCancel());
		state.addTransition(SCardConstants.CMD_ESTABLISH_CONTEXT_REQUEST, new Active_OnCmdEstablishContextRequest());
		state.addTransition(SCardConstants.CMD_RELEASE_CONTEXT_REQUEST, new Active_OnCmdReleaseContextRequest());
		state.addTransition(SCardConstants.CMD_IS_VALID_RM_CONTEXT_REQUEST, new Active_OnCmdIsValidContextRequest());
		state.addTransition(SCardConstants.CMD_LIST_READERS_REQUEST, new Active_OnCmdListReadersRequest());
		state.addTransition(SCardConstants.CMD_CONNECT_REQUEST, new Active_OnCmdConnectRequest());
		state.addTransition(SCardConstants.CMD_DISCONNECT_REQUEST, new Active_OnCmdDisconnectRequest());
		state.addTransition(SCardConstants.CMD_RECONNECT_REQUEST, new Active_OnCmdReconnectRequest());
		state.addTransition(SCardConstants.CMD_STATUS_REQUEST, new Active_OnCmdStatusRequest());
		state.addTransition(SCardConstants.CMD_BEGIN_TRANSACTION_REQUEST, new Active_OnCmdBeginTransactionRequest());
		state.addTransition(SCardConstants.CMD_END_TRANSACTION_REQUEST, new Active_OnCmdEndTransactionRequest());
		state.addTransition(SCardConstants.CMD_TRANSMIT_REQUEST, new Active_OnCmdTransmitRequest());
		state.addTransition(SCardConstants.CMD_CONTROL_REQUEST, new Active_OnCmdControlRequest());
		state.addTransition(SCardConstants.CMD_GET_READER_CAPABILITIES_REQUEST, new Active_OnCmdGetReaderCapabilitiesRequest());
		state.addTransition(SCardConstants.CMD_SET_READER_CAPABILITIES_REQUEST, new Active_OnCmdSetReaderCapabilitiesRequest());
		state.addTransition(SCardConstants.CMD_LIST_READER_GROUPS_REQUEST, new Active_OnCmdListReaderGroupsRequest());
		state.addTransition(SCardConstants.CMD_INTERNAL_READER_STATES_UPDATE, new Active_OnCmdReaderStatesUpdate());
		// Commands with no registered transition in Active, such as a late bind request, keep the
		// state and get no reply.
		state.setDefaultTransition(new DefaultTransition());
		addState(state);
		// __________________________________________________
		
		// Set Inital State:
		setStateIndex(STATE_INDEX_UNINITIALIZED);
	}
	
	// ---------------------------------------------------------------------------
	// void start:
	// Starts the FSM and the reader monitor thread
	// -------------------------------------------------------------------------
	@Override
	public void start()
	{
		// The monitor thread starts after the base machine; its first update is posted only after
		// a full 10-second wait.
		super.start();
		_readerMonitorThread.start();
	}
	
	// ---------------------------------------------------------------------------
	// void stop:
	// Stops the reader monitor thread and then the FSM
	// -------------------------------------------------------------------------
	@Override
	public void stop()
	{
		// The monitor is stopped and joined first, so no processEvent call from it can arrive
		// while or after the base machine stops.
		_readerMonitorThread.stopAndJoin();
		super.stop();
	}
}
