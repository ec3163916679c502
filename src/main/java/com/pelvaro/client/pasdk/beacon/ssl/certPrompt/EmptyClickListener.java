/*
 * Implements DialogInterface.OnClickListener with an empty onClick body.
 */
package com.pelvaro.client.pasdk.beacon.ssl.certPrompt;

import android.content.DialogInterface;

// Does nothing on click.
class EmptyClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
