/*
 * Hands out cancel tokens, each carrying an increasing sequence number and wrapping an optional
 * caller token. One lock guards the counters both when tokens are created and when they are
 * checked.
 */
package app.auth2;

public class CancelTokenSource {
    private final Object lock = new Object();
    private long minValidSequence = 0;
    private long sequence = 0;

    public CancelToken createToken(CancelToken cancelToken) {
        synchronized (this.lock) {
            // Incrementing under the lock gives each token a distinct number: the first call
            // yields 1 and the next yields 2.
            long tokenSequence = this.sequence + 1;
            this.sequence = tokenSequence;
            return new TokenWrapper(cancelToken, tokenSequence);
        }
    }

    // Cancelled when the wrapped token is cancelled or its sequence is below minValidSequence.
    private class TokenWrapper implements CancelToken {
        CancelToken wrapped;
        long tokenSequence;

        TokenWrapper(CancelToken cancelToken, long tokenSequence) {
            this.wrapped = cancelToken;
            this.tokenSequence = tokenSequence;
        }

        @Override
        public boolean isCancelled() {
            synchronized (CancelTokenSource.this.lock) {
                CancelToken cancelToken = this.wrapped;
                // Starts true and is cleared only by the sequence check. With minValidSequence at
                // 0, token 1 passes because 1 >= 0. A null wrapped token skips straight to that
                // check.
                boolean cancelled = true;
                if (cancelToken != null) {
                    if (cancelToken.isCancelled()) {
                        return true;
                    }
                }
                if (this.tokenSequence >= CancelTokenSource.this.minValidSequence) {
                    cancelled = false;
                }
                return cancelled;
            }
        }
    }
}
