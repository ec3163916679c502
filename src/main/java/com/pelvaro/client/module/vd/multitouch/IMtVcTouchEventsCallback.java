package com.pelvaro.client.module.vd.multitouch;

import com.pelvaro.hdx.client.LogHelper;

/**
 * The MTVirtualDriver implements this interface and passes it to its host.
 * The host uses it to hand touch screen data to the driver, which sends it to the server.
 *
 */
public interface IMtVcTouchEventsCallback
{
    // The IMtVcTouchEventsCallback interface will be used by the host to send multitouch
    // events to the MTVirtualDriver.  MTVirtualDriver will then send those multitouch events over the
    // network and, in effect, "relay them" to the server.
    void sendTouchData(MtVcTouchData mtdata);

    /**
     * Helper holder, since an interface here cannot carry the static method directly as a member
     * of the callback itself.
     */
    class Impl
    {
        /**
         * With a null sink the original callback comes back unchanged, so no logging wrapper is
         * added on that path.
         */
        public static IMtVcTouchEventsCallback wrapWithLogging(final IMtVcTouchEventsCallback orig, final LogHelper.Logger dst)
        {
            return (dst != null)
                ? new IMtVcTouchEventsCallback()
                {
                    @Override public void sendTouchData(MtVcTouchData mtdata)
                    {
                        // Logging happens before forwarding, so an entry is written even if the
                        // wrapped callback throws.
                        dst.log("sendTouchData(" + mtdata + ")");
                        orig.sendTouchData(mtdata);
                    }
                }
                : orig;
        }
    }

    // Callback that ignores all touch data.
    public static IMtVcTouchEventsCallback NullTouchEventsCallback = new IMtVcTouchEventsCallback()
    {
        @Override
        public void sendTouchData(MtVcTouchData mtdata)
        {
            // since this is null we should do nothing upon receipt of touch data
        }
    };
}
