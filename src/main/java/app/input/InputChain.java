/*
 * Declares the four control operations of an input chain: attach a driver filter, start and stop
 * dispatching, and unlink. InputChainLogger wraps a chain so each call is logged by name, with the
 * filter's toString for addInputDriverFilter2, and then forwarded.
 */
package app.input;

import com.pelvaro.hdx.client.LogHelper;

public interface InputChain {

    public static final class InputChainLogger {
        public static InputChain wrapWithLogging(final InputChain inputChain, final LogHelper.Logger logger2) {
            // A null logger returns the chain itself rather than a wrapper.
            return logger2 != null ? new InputChain() {
                public void startDispatching2() {
                    logger2.log("startDispatching()");
                    inputChain.startDispatching2();
                }

                public void stopDispatching2() {
                    logger2.log("stopDispatching()");
                    inputChain.stopDispatching2();
                }

                public void unlinkChain2() {
                    logger2.log("unlinkChain()");
                    inputChain.unlinkChain2();
                }

                public void addInputDriverFilter2(InputDriver inputDriver) {
                    logger2.log("addInputDriverFilter(" + inputDriver + ")");
                    inputChain.addInputDriverFilter2(inputDriver);
                }
            } : inputChain;
        }
    }

    void addInputDriverFilter2(InputDriver inputDriver);

    void startDispatching2();

    void stopDispatching2();

    void unlinkChain2();
}
