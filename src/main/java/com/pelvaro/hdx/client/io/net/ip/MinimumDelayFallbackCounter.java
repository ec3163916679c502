package com.pelvaro.hdx.client.io.net.ip;

/**
 * Enforces a minimum delay between failed connection attempts
 * before the inner fallback counter is consulted again.
 */
public class MinimumDelayFallbackCounter implements FallbackTrigger {

	private final FallbackTrigger m_innerFallbackCounter;
	private final long m_minimumRetryDelay;
	/**
	 * A value of 0 means timing has not started; getAsBoolean() or the first countdown sets it.
	 */
	private long m_lastCountdown;
	
	public MinimumDelayFallbackCounter(FallbackTrigger innerFallbackCounter, long minimumRetryDelay) {
		m_lastCountdown = 0;
		m_innerFallbackCounter = innerFallbackCounter;
		m_minimumRetryDelay = minimumRetryDelay;
	}

	@Override
	public boolean countdown(long dt) {
		
		// A negative value signals success: reset m_lastCountdown and pass it on.
		
		if (dt < 0) {
			m_lastCountdown = 0;
			return m_innerFallbackCounter.countdown(dt);
		}
		else {
			long now = System.currentTimeMillis();
			// The elapsed time since the last countdown replaces the caller's dt. For example,
			// with a 5000 ms minimum and a failure 2000 ms after the last one, the call sleeps
			// 3000 ms.
			long elapsed = now - m_lastCountdown;
			m_lastCountdown = now;
			boolean result = m_innerFallbackCounter.countdown(elapsed);
		
			if (result == false && elapsed <= m_minimumRetryDelay) {
			
				// Our inner fallback counter isn't ready to tell us to fail over yet, and we have not
				// waited long enough after the last countdown: sleep for the remaining time.
			
				try {
					Thread.sleep(m_minimumRetryDelay - elapsed);
				} catch (InterruptedException ex) {
					// The interrupt flag is restored so callers can still see the interrupt.
					Thread.currentThread().interrupt();
				}
			}

			return result;
		}
	}

	/**
	 * Starts timing from the first query: when m_lastCountdown is 0, it is set
	 * to the current system time.
	 */
	@Override
	public boolean getAsBoolean() {
		if (m_lastCountdown == 0) {
			m_lastCountdown = System.currentTimeMillis();
		}
		return m_innerFallbackCounter.getAsBoolean();
	}

	@Override
	public boolean isForcedFallback() {
		
	    return m_innerFallbackCounter.isForcedFallback();
	}

	@Override
	public void setForceFallback() {
		
	    m_innerFallbackCounter.setForceFallback();
	}
	
	@Override
	public String toString() {
		
	    return m_innerFallbackCounter.toString();
	}
}
