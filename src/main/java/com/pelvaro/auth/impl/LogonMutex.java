package com.pelvaro.auth.impl;

import com.pelvaro.auth.PriorityLevel;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.SwitchToHighPriorityAndReQueueException;

import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * A reentrant lock that admits waiting threads in priority order, then arrival order, and only
 * when their priority reaches the current level.
 */
public class LogonMutex {

	private class Waiter{
		public Waiter(PriorityLevel priorityLevel, int i, Thread thread){
			this.priority = priorityLevel;
			this.sequence = i;
			this.thread = thread;
		}
		
		public PriorityLevel priority = PriorityLevel.Normal;
		public int sequence;
		public Thread thread;
	} 
	
	private class WaiterComparator implements Comparator<Waiter> {
		@Override
		public int compare(Waiter o1, Waiter o2) {
			// Prioritise on priority level 
			int temp = o2.priority.compareTo(o1.priority);
			if (temp != 0) {
				return temp;
			} else {
				// Prioritise on sequence number
				return o1.sequence - o2.sequence;
			}
		}
	}
	
	public interface AuthManRunnable {
		void run() throws AuthManException;
		InternalRequestParams getRequestParams();
	}

	private Object lock = new Object();
	private PriorityLevel priorityLevel = PriorityLevel.Normal;

	private int sequenceCounter = 0;
	
	private int criticalSectionDepth = 0;
	/**
	 * -1 means no owner; it is volatile because it is written outside the lock.
	 */
	private volatile long owner = -1; 
	private PriorityQueue<Waiter> waitQueue =
		new PriorityQueue<Waiter>(10, new WaiterComparator());
	
	private void log (String format, Object... args) {
	}
		
	private boolean isOwnedByCurrentThread () {
		synchronized (lock) {
			if (criticalSectionDepth > 0 && owner==Thread.currentThread().getId()) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Null unless the head of the queue has sufficient priority to enter.
	 */
	private Waiter peekNextWaiter() {
		Waiter nextWaiter = waitQueue.peek();
		if (nextWaiter != null) {
			// We can only wake the thread if it has sufficient priority
			if(nextWaiter.priority.compareTo(priorityLevel)<0) {
				nextWaiter = null;
			}
		}
		return nextWaiter;
	}
	
	/**
	 * must be called from within the lock.
	 */
	private void unblockNextWaiter() {
        log("unblockNextThreadIfAppropriate Queue size is %s",waitQueue.size());

		if (this.criticalSectionDepth == 0 ) {
			log("unblockNextThreadIfAppropriate No critical section");
			Waiter nextWaiter = peekNextWaiter();
			if (nextWaiter != null) {
				// Make sure the waiting thread is blocked in wait() before it is notified.
				log("unblockNextThreadIfAppropriate will notify WaitObject for '%s'", nextWaiter.thread.getName());
				// Without this the notify could come before the waiter calls wait() and be lost,
				// leaving it blocked. This busy-waits under the lock.
				waitForWaitingState(nextWaiter);
				waitQueue.remove(nextWaiter);
				// Depth is taken on behalf of the woken thread before it runs, so no other thread
				// can slip in.
				this.criticalSectionDepth++;
				synchronized (nextWaiter) {
					log("unblockNextThreadIfAppropriate notifying wait object");
					nextWaiter.notify();
				}
			}
		}
		else {
			log("unblockNextThreadIfAppropriate Currently in critical section so no work done..");
		}
	}
	
	private void waitForWaitingState(Waiter w) {
		Thread.State nprocess = w.thread.getState(); 
		while (nprocess != Thread.State.WAITING) {
			try{
				log("unblockNextThreadIfAppropriate Thread in state %s. Waiting for thread to enter WAITING state.", nprocess);
				Thread.sleep(10);
				nprocess = w.thread.getState();					
			} catch (InterruptedException e) {
				AuthUtils.assertTrue(false, "Unexpected interrupted exception in LogonMutex.release");
			}
		}
	}
	
	/**
	 * Acquire the LogonMutex whenever a thread is allowed access.
	 * @param callerPriorityLevel
	 * @param moveToHeadOfQueue
	 * @throws AuthManException
	 */
	public void acquire (PriorityLevel callerPriorityLevel, boolean moveToHeadOfQueue) throws AuthManException {		
		Waiter captured = null;
		boolean runImmediately = false;
		log("acquire pre lock");
		synchronized (lock) {
			int localSequence;
			log("acquire in lock. QueueLength '%s' InCritSect '%s' callerPriorityLevel '%s' moveToHeadOfQueue '%s'", waitQueue.size(), criticalSectionDepth, callerPriorityLevel, moveToHeadOfQueue);
			if (moveToHeadOfQueue) {
				// This exploits the fact that the Sequence number is minor in deciding
				// the priority of the collection
				localSequence = -1;
			} else {
				localSequence = sequenceCounter;
				sequenceCounter ++;
			}
			captured = new Waiter(callerPriorityLevel, localSequence, Thread.currentThread());
			waitQueue.add(captured);
			
			// This could be called immediately if it is at the head of the queue
			runImmediately = criticalSectionDepth == 0 && captured == peekNextWaiter();
			
			// If we are able to execute immediately then update the critical section depth
			if (runImmediately) {
				log("Running thread without blocking.");
				owner = Thread.currentThread().getId();
				waitQueue.remove(captured);
				criticalSectionDepth++;
			}
			log("acquire lock finished: QueueLength '%s' InCritSect '%s' ", waitQueue.size(), criticalSectionDepth);
		};

		if (!runImmediately) {
			try {
				log("acquire waiting on object");
				synchronized(captured) {
					// A spurious wakeup would let the thread in without being granted the lock.
					captured.wait();	
					owner = Thread.currentThread().getId();
				}
			} catch (InterruptedException e) {
				// An interrupted waiter leaves the queue, or passes the lock on if it was already
				// granted, and the operation is aborted.
				synchronized (lock) {
					if (!waitQueue.remove(captured)) {
						release();
					}
				}
				throw AuthManException.operationAborted("LogonMutex.acquire aborting because InterruptedException was unexpectedly received in wait.");
			}
		}
		else {
			log("acquire running immediately");
		}
		log("acquire finished");
	}
	
	public void release() {
		log("release pre-lock called");
		synchronized (lock) {
			log("release in-lock called");
			criticalSectionDepth--;
			owner = -1;
			unblockNextWaiter();
		}
		log("release finished");
	}

	// Runs the task while holding the lock and always releases it afterwards.
	public void runTaskOnLock(AuthManRunnable runnable) throws AuthManException {
		if(this.isOwnedByCurrentThread()) {
			log("runTaskOnLock, currentOwner owns Critical Section, call AuthManRunnable.run()");
			// A nested call from the owning thread runs directly, with no acquire and no release.
			runnable.run();
			log("runTaskOnLock, currentOwner owned Critical Section, leaving with no exception thrown.");
			return;
		}
		InternalRequestParams requestParams = runnable.getRequestParams();
		boolean moveToHeadOfQueue = false;
		while (true) {
			requestParams.checkCancelled();
			acquire(requestParams.getStoreParams().getPriority(),moveToHeadOfQueue);
			try {
				requestParams.checkCancelled();
				log("runTaskOnLock AuthManRunnable.run()");
				runnable.run();
				owner = Thread.currentThread().getId();
				log("runTaskOnLock leaving with no exception thrown.");
				return;
			} catch (SwitchToHighPriorityAndReQueueException e) {
				log("runTaskOnLock caught SwitchToHighPriorityAndReQueueException");
				if(requestParams.getStoreParams().getPriority() != PriorityLevel.Normal) {
					throw AuthManException.systemError("A non-Normal priority thread has thrown a SwitchToHighPriorityAndReQueueException this should not happen.", e);
				} 
				// Raising the level admits only High waiters next, and the requeued thread goes to
				// the front of that queue.
				setPriorityLevel(PriorityLevel.High);
				moveToHeadOfQueue = true;
				// Loop around to start body - the release is in the finally block below.
			} catch (Throwable e) {
				log("runTaskOnLock caught Exception and rethrowing: %s", e);
				throw e;
			} finally {
				// The lock is released on every path, including before a retry acquires it again.
				release();
			}
		}
	}

	/**
	 * Sets the priority level that waiting threads need in order to be let in, and wakes the
	 * next waiter if the level changed.
	 * @param possiblyNewPriorityLevel
	 */
	public void setPriorityLevel (PriorityLevel possiblyNewPriorityLevel) {
		log("setPriorityLevel pre lock");
		synchronized (lock) {
			log("setPriorityLevel in lock");
			PriorityLevel oldPriorityLevel = priorityLevel;
			priorityLevel = possiblyNewPriorityLevel;
			
			// Only a real change wakes a waiter, since a lowered level may admit someone who was
			// held back.
			if (oldPriorityLevel != priorityLevel) {
				log("setPriorityLevel priority level change");
				this.unblockNextWaiter();
			}					
		}
		log("setPriorityLevel exits");
	}
}
