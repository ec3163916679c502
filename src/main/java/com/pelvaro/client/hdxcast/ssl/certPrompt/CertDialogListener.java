/*
 * Declares an abstract DialogInterface.OnClickListener with no members of its own.
 */
package com.pelvaro.client.hdxcast.ssl.certPrompt;

import android.content.DialogInterface;

abstract class CertDialogListener implements DialogInterface.OnClickListener {
}
