/*
 * Defines a chain that takes an InputDriver filter and is switched on, switched off or torn down,
 * plus a helper that wraps any chain with call logging. The wrapper writes the call name first and
 * then delegates, so the log shows a call even if the delegate then throws; with a null logger the
 * chain itself is returned.
 */
package app.input;

import com.pelvaro.hdx.client.LogHelper;

public interface InputChain {

    public static final class InputChainLogger {
        public static InputChain wrapWithLogging(final InputChain inputChain, final LogHelper.Logger logger) {
            return logger != null ? new InputChain() {
                public void startDispatching() {
                    logger.log("startDispatching()");
                    inputChain.startDispatching();
                }

                public void stopDispatching() {
                    logger.log("stopDispatching()");
                    inputChain.stopDispatching();
                }

                public void unlinkChain() {
                    logger.log("unlinkChain()");
                    inputChain.unlinkChain();
                }

                public void addInputDriverFilter(InputDriver inputDriver) {
                    logger.log("addInputDriverFilter(" + inputDriver + ")");
                    inputChain.addInputDriverFilter(inputDriver);
                }
            } : inputChain;
        }
    }

    void addInputDriverFilter(InputDriver inputDriver);

    void startDispatching();

    void stopDispatching();

    void unlinkChain();
}
