package com.pelvaro.hdx.client

import android.app.Activity
import android.app.Dialog
import androidx.appcompat.app.AlertDialog

object AlertDialogHelper {
  /**
   * Shows an alert dialog with a title, message, two buttons (positive and negative) and optional cancel ability.
   *
   * @param activity The parent activity.
   * @param title The text for the dialog's title.
   * @param message The text for the dialog's message.
   * @param positiveBtnText The text for the positive button.
   * @param negativeBtnText The text for the negative button.
   * @param positiveBtnClickListener A lambda function to handle the positive button click.
   * @param negativeBtnClickListener A lambda function to handle the negative button click.
   * @param isCancelable Whether the dialog is cancelable by tapping outside the dialog or pressing the back button. Defaults to false.
   */
  fun showAlertDialog(
    activity: Activity,
    title: String,
    message: String,
    positiveBtnText: String,
    negativeBtnText: String,
    positiveBtnClickListener: () -> Unit,
    negativeBtnClickListener: () -> Unit,
    isCancelable: Boolean = false,
  ) {
    val builder = AlertDialog.Builder(activity)
    builder.setTitle(title)
    builder.setMessage(message)

    // Defaults to not cancelable so the user must pick a button and one of the two callbacks
    // always runs.
    builder.setCancelable(isCancelable)

    // Positive button click listener
    builder.setPositiveButton(positiveBtnText) { dialog, _ ->
      positiveBtnClickListener()
      // The callback runs before dismissal, so it can still start an activity while the dialog is
      // showing.
      dialog.dismiss()
    }

    // Negative button click listener
    builder.setNegativeButton(negativeBtnText) { dialog, _ ->
      negativeBtnClickListener()
      dialog.dismiss()
    }

    val dialog: Dialog = builder.create()
    dialog.show()
  }
}
