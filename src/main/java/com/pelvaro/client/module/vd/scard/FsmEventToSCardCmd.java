/*
 * Unwraps the command from an SCardFsmEvent, cast to the caller's expected command type.
 */
package com.pelvaro.client.module.vd.scard;

import com.pelvaro.client.module.vd.scard.commands.SCardCmd;

class FsmEventToSCardCmd {

    public static <T extends SCardCmd> T getCmd(FsmEvent event)  {
        return (T) ((SCardFsmEvent) event).getCmd();
    }
}
