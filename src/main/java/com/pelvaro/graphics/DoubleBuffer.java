package com.pelvaro.graphics;

import com.pelvaro.hdx.client.LogHelper;

//This class manages two matching buffers.
//A buffer can have one of these four states:
//(a) Shown.  An application has previously read the buffer and is not currently reading it.
//(b) Being composed (i.e. drawn into).
//(c) Ready to show.  It has been composed but it isn't currently being displayed.
//(d) Being displayed.
public class DoubleBuffer<T> {
	//Use the same lock for all synchronisation.
	private final Object m_oLock;
	/**
	 * Read by ReleaseBufferForShowing under m_oLock, so notify() is only called while a composer
	 * is blocked in WaitForShownBuffer_LockHeld.
	 */
	private boolean m_bCompositionThreadWaiting;
	
	public static enum BufferState {
		SHOWN,
		COMPOSING,
		READY_TO_SHOW,
		SHOWING
	};
	
	public static class SingleBuffer<T> {
		BufferState state;
		int frameNumber;
		final T content;
		final String description;
		public final int m_iId;
		private final DoubleBuffer<T> m_db;
		
		SingleBuffer(T content, final int iId, final DoubleBuffer<T> db) {
			this.state = BufferState.SHOWN;
			this.content = content;
			this.m_iId = iId;
			this.description = "Buffer " + iId + ": Frame ";
			m_db = db;
		}
		public T GetContent() {
			return this.content;
		}
		public SingleBuffer<T> Other() {
			if (this == m_db.m_buffer1) {
				return m_db.m_buffer2;
			}
			else {
				return m_db.m_buffer1;
			}
		}
		@Override
		public String toString() {
			return description + frameNumber + ", " + state.toString();
		}
	}
	
	private final SingleBuffer<T> m_buffer1;
	private final SingleBuffer<T> m_buffer2;
	private int m_iFramesComposed;
	private int m_iFramesShown;
	private int m_iLastFrameShown;
	/**
	 * When true, a READY_TO_SHOW frame is never overwritten, so composition may block. When false,
	 * the older ready frame can be recomposed, and that frame is dropped.
	 */
	private final boolean ms_bShowAllFrames;
	
	public DoubleBuffer(T buffer1Content, T buffer2Content, final boolean bShowAllFrames) {
    m_oLock = new Object();
		m_bCompositionThreadWaiting = false;
		m_iFramesComposed = 0;
		m_iFramesShown = 0;
		m_iLastFrameShown = 0;
		m_buffer1 = new SingleBuffer<T>(buffer1Content, 1, this);
		m_buffer2 = new SingleBuffer<T>(buffer2Content, 2, this);
		ms_bShowAllFrames = bShowAllFrames;
	}
	
	//4096L is the log category used for buffer tracing; 3 and 4 are log levels.
	private void TraceBuffers() {
		if (LogHelper.isLevelEnabled(3, 4096L)) {
			LogHelper.logDebug(4096L, "  " + m_buffer1.toString());
			LogHelper.logDebug(4096L, "  " + m_buffer2.toString());
		}
	}
	private SingleBuffer<T> WaitForShownBuffer_LockHeld() {
		m_bCompositionThreadWaiting = true;
		// Loops until at least one buffer is SHOWN; InterruptedException is swallowed, so an
		// interrupt does not end the wait. The flag set above lets ReleaseBufferForShowing know it
		// must notify.
		while ((m_buffer1.state != BufferState.SHOWN) && (m_buffer2.state != BufferState.SHOWN)) {
			try {
				// wait() releases m_oLock, so the showing thread can take the lock and mark its
				// buffer SHOWN while this thread is blocked.
				m_oLock.wait();
			}
			catch(InterruptedException e) {
			}
		}
		// Only buffer1's state is read here; buffer2's state follows from it, because the loop
		// guarantees at least one of the two is SHOWN.
		final BufferState iHaveState = m_buffer1.state;
		m_bCompositionThreadWaiting = false;
		if (iHaveState == BufferState.SHOWN) {
			if (m_buffer2.state == BufferState.SHOWN) {
				if (m_buffer1.frameNumber < m_buffer2.frameNumber) {
					return m_buffer1;
				}
				return m_buffer2;
			}
			else {
				// A frameNumber of 0 means the buffer has never been composed into, so it is free
				// even though it is not older than the other one.
				if ((m_buffer1.frameNumber == 0) || (m_buffer1.frameNumber < m_buffer2.frameNumber)) {
					return m_buffer1;
				}
				else {
					throw new RuntimeException("Unexpected state of buffers");
				}
			}
		}
		else if ((iHaveState == BufferState.READY_TO_SHOW) || (iHaveState == BufferState.SHOWING)) {
			if (m_buffer2.state != BufferState.SHOWN) {
				throw new RuntimeException("Unexpected state of buffers");
			}
			else {
				// Mirrors the check above: buffer2 may be reused only if it is unused or holds an
				// older frame than buffer1.
				if ((m_buffer2.frameNumber == 0) || (m_buffer2.frameNumber < m_buffer1.frameNumber)) {
					return m_buffer2;
				}
				else {
					throw new RuntimeException("Unexpected state of buffers");
				}
			}
		}
		else {
			throw new RuntimeException();
		}
	}
	//Get a buffer for composition.  When all frames must be shown and no buffer
	//is free, this blocks until a shown buffer is released.
	public SingleBuffer<T> GetBufferForComposition() {
    System.nanoTime();
		LogHelper.logInfo(4096L, "GetBufferForComposition - top");
		SingleBuffer<T> result;
		synchronized (m_oLock) {  //NOTE: LOCK TAKEN
			TraceBuffers();
			SingleBuffer<T> firstBuffer;
			switch (m_buffer1.state) {
				case SHOWN:
					switch (m_buffer2.state) {
						case SHOWN:
							//Either buffer can be used; choose the one which was shown
							//least recently.
							if (m_buffer1.frameNumber < m_buffer2.frameNumber) {
								firstBuffer = m_buffer1;
							}
							else {
								firstBuffer = m_buffer2;
							}
							break;
						case READY_TO_SHOW:
							// Buffer2 holds a pending frame that must not be lost, so only buffer1
							// can be composed into.
							if (ms_bShowAllFrames) {
								firstBuffer = m_buffer1;
							}
							else {
								// Frames may be dropped here, so the older of the two buffers is
								// reused. That may be buffer2's pending frame.
								if (m_buffer1.frameNumber < m_buffer2.frameNumber) {
									firstBuffer = m_buffer1;
								}
								else {
									firstBuffer = m_buffer2;
								}
							}
							break;
						case SHOWING:
							firstBuffer = m_buffer1;
							break;
						default:
							throw new RuntimeException("Unexpected buffer state for " + m_buffer2.toString());
					}
					break;
				case READY_TO_SHOW:
					switch (m_buffer2.state) {
						case SHOWN:
							if (ms_bShowAllFrames) {
								firstBuffer = m_buffer2;
							}
							else {
								if (m_buffer1.frameNumber < m_buffer2.frameNumber) {
									firstBuffer = m_buffer1;
								}
								else {
									firstBuffer = m_buffer2;
								}
							}
							break;
						case READY_TO_SHOW:
							if (ms_bShowAllFrames) {
								// Both buffers hold unshown frames, and neither may be discarded,
								// so this waits until the display side releases one.
								firstBuffer = WaitForShownBuffer_LockHeld();
							}
							else {
								if (m_buffer1.frameNumber < m_buffer2.frameNumber) {
									firstBuffer = m_buffer1;
								}
								else {
									firstBuffer = m_buffer2;
								}
							}
							break;
						case SHOWING:
							if (ms_bShowAllFrames) {
								// Buffer1's pending frame must be kept and buffer2 is on screen,
								// so this waits for buffer2 to be released.
								firstBuffer = WaitForShownBuffer_LockHeld();
							}
							else {
								firstBuffer = m_buffer1;
							}
							break;
						default:
							throw new RuntimeException("Unexpected buffer state for " + m_buffer2.toString());
					}
					break;
				case SHOWING:
					switch (m_buffer2.state) {
						case SHOWN:
							firstBuffer = m_buffer2;
							break;
						case READY_TO_SHOW:
							if (ms_bShowAllFrames) {
								firstBuffer = WaitForShownBuffer_LockHeld();
							}
							else {
								firstBuffer = m_buffer2;
							}
							break;
						default:
							throw new RuntimeException("Unexpected buffer state for " + m_buffer2.toString());
					}
					break;
				default:
					throw new RuntimeException("Unexpected buffer state for " + m_buffer1.toString());
			}
			//Set that buffer's state to COMPOSING.
			firstBuffer.state = BufferState.COMPOSING;
			// Frame numbers rise strictly: 1, 2, 3, and so on. The older/newer comparisons in both
			// selection methods rely on this order, and it also counts the frames composed.
			firstBuffer.frameNumber = ++m_iFramesComposed;
			result = firstBuffer;
			TraceBuffers();
		}  //NOTE: (END OF LOCK)
		if (LogHelper.isLevelEnabled(4, 4096L)) {
			LogHelper.logInfo(4096L, "GetBufferForComposition - bottom.  Returning buffer " + result.m_iId);
		}
		return result;
	}
	//Get a buffer to show.  If the chosen buffer is ready to show, it is marked as
	//showing; otherwise null is returned unless mustReturn is set.
	public SingleBuffer<T> GetBufferForShowing(boolean mustReturn) {
		LogHelper.logInfo(4096L, "GetBufferForShowing - top");
		SingleBuffer<T> result;
		synchronized (m_oLock) {  //NOTE: LOCK TAKEN
			TraceBuffers();
			SingleBuffer<T> firstBuffer;
			switch (m_buffer1.state) {
				case SHOWN:
					switch (m_buffer2.state) {
						case SHOWN:
							//Choose the one which was composed most recently.
							if (m_buffer1.frameNumber < m_buffer2.frameNumber) {
								firstBuffer = m_buffer2;
							}
							else {
								firstBuffer = m_buffer1;
							}
							break;
						case COMPOSING:
							firstBuffer = m_buffer1;
							break;
						case READY_TO_SHOW:
							// When showing all frames with one buffer SHOWN, the READY_TO_SHOW
							// buffer is always picked.
							if (ms_bShowAllFrames) {
								firstBuffer = m_buffer2;
							}
							else {
								if (m_buffer1.frameNumber < m_buffer2.frameNumber) {
									firstBuffer = m_buffer2;
								}
								else {
									firstBuffer = m_buffer1;
								}
							}
							break;
						default:
							throw new RuntimeException("Unexpected buffer state for " + m_buffer2.toString());
					}
					break;
				case COMPOSING:
					switch (m_buffer2.state) {
						case SHOWN:
						case READY_TO_SHOW:
							firstBuffer = m_buffer2;
							break;
						default:
							throw new RuntimeException("Unexpected buffer state for " + m_buffer2.toString());
					}
					break;
				case READY_TO_SHOW:
					switch (m_buffer2.state) {
						case SHOWN:
							if (ms_bShowAllFrames) {
								firstBuffer = m_buffer1;
							}
							else {
								if (m_buffer1.frameNumber < m_buffer2.frameNumber) {
									firstBuffer = m_buffer2;
								}
								else {
									firstBuffer = m_buffer1;
								}
							}
							break;
						case COMPOSING:
							firstBuffer = m_buffer1;
							break;
						case READY_TO_SHOW:
							if (ms_bShowAllFrames) {
								// When showing all frames, the older pending frame is shown first
								// to keep frames in order. Otherwise the newer one is shown and
								// the older one is skipped.
								if (m_buffer1.frameNumber < m_buffer2.frameNumber) {
									firstBuffer = m_buffer1;
								}
								else {
									firstBuffer = m_buffer2;
								}
							}
							else {
								if (m_buffer1.frameNumber < m_buffer2.frameNumber) {
									firstBuffer = m_buffer2;
								}
								else {
									firstBuffer = m_buffer1;
								}
							}
							break;
						default:
							throw new RuntimeException("Unexpected buffer state for " + m_buffer2.toString());
					}
					break;
				default:
					throw new RuntimeException("Unexpected buffer state for " + m_buffer1.toString());
			}
			// Only a READY_TO_SHOW buffer counts as a newly shown frame. A SHOWN buffer is
			// returned again only when mustReturn is true.
			if (firstBuffer.state == BufferState.READY_TO_SHOW) {
				m_iFramesShown++;
				firstBuffer.state = BufferState.SHOWING;
			}
			else if (!mustReturn) {
				firstBuffer = null;
			}
			result = firstBuffer;
			TraceBuffers();
		}
		if (LogHelper.isLevelEnabled(4, 4096L)) {
			LogHelper.logInfo(4096L, "GetBufferForShowing - bottom.  Returning buffer "
					+ ((result == null) ? "(null)" : result.m_iId));
		}
		return result;
	}
	//Return the number of frames which have been composed using this buffer set.
	public int GetNumFramesComposed() {
		return this.m_iFramesComposed;
	}
	//Return the number of frames which have been shown using this buffer set.
	public int GetNumFramesShown() {
		return this.m_iFramesShown;
	}
	//Call this function when the buffer returned from GetBufferForComposition
	//has been filled.
	public void ReleaseBufferForComposition(SingleBuffer sb) {
		if (LogHelper.isLevelEnabled(4, 4096L)) {
			LogHelper.logInfo(4096L, "ReleaseBufferForComposition - top.  Buffer " + (sb.m_iId));
		}
		synchronized (m_oLock) {  //NOTE: LOCK TAKEN
			TraceBuffers();
			// Releasing a buffer that is not COMPOSING, for example releasing it twice, throws
			// instead of changing the state.
			if (sb.state != BufferState.COMPOSING) {
				throw new RuntimeException("Unexpected buffer state for " + sb.toString());
			}
			sb.state = BufferState.READY_TO_SHOW;
			TraceBuffers();
		}
		LogHelper.logInfo(4096L, "ReleaseBufferForShowing - bottom");
	}
  //Call this function when the buffer returned from GetBufferForShowing has been
  //updated onto the screen.
	public void ReleaseBufferForShowing(SingleBuffer sb1) {
		if (LogHelper.isLevelEnabled(4, 4096L)) {
			LogHelper.logInfo(4096L, "ReleaseBufferForShowing - top.  Buffer " + (sb1.m_iId));
		}
		SingleBuffer<T> sb2;
		// sb2 is picked by reference before the lock is taken; m_buffer1 and m_buffer2 are final,
		// so this does not need the lock.
		if (m_buffer1 == sb1) {
			sb2 = m_buffer2;
		}
		else {
			sb2 = m_buffer1;
		}
		synchronized (m_oLock) {  //NOTE: LOCK TAKEN
			TraceBuffers();
			if (sb1.state != BufferState.SHOWING) {
				throw new RuntimeException("Unexpected buffer state for " + sb1.state.toString());
			}
			// Only one buffer may be in SHOWING state at a time.
			if (sb2.state == BufferState.SHOWING) {
				throw new RuntimeException("Unexpected buffer state for " + sb2.state.toString());
			}
			sb1.state = BufferState.SHOWN;
			if (m_bCompositionThreadWaiting) {
				// A single notify() is enough, because only the composition thread waits on
				// m_oLock.
				m_oLock.notify();
			}
			TraceBuffers();
		}
		LogHelper.logInfo(4096L, "ReleaseBufferForShowing - bottom");
  }
	public SingleBuffer<T> Test_GetBuffer1() {
		return m_buffer1;
	}
	public SingleBuffer<T> Test_GetBuffer2() {
		return m_buffer2;
	}
}
