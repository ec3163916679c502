/*
 * Shows a full-screen, two-page consent dialog and reports the user's choice through the listener
 * subject. onCreateView inflates the layout, binds the views and wires the toolbar. Next hides the
 * first page and shows the second, Enroll emits 1, and the close icon emits 0 and dismisses the
 * dialog. The listener is lateinit and is read only inside the click handlers, so it must be
 * assigned before the user taps any button.
 */
package com.pelvaro.client.Receiver.ui.fragments

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import androidx.core.text.HtmlCompat
import io.reactivex.subjects.PublishSubject

class WorkProfileConsent : DialogFragment() {
  lateinit var listener: PublishSubject<Int>

  private lateinit var parentView: View
  private lateinit var toolbar: Toolbar
  private lateinit var page1: LinearLayout
  private lateinit var page2: LinearLayout
  private lateinit var bulletTV1: TextView
  private lateinit var nextBtn: Button
  private lateinit var enrollButton: Button

  private fun setupToolbar() {
    toolbar.title = getString(R.string.consent_title)
    toolbar.setNavigationIcon(R.mipmap.ic_close_white)
    toolbar.setNavigationOnClickListener { this.handleToolbarNavigation(it) }
    // Mode 0 is HtmlCompat's legacy parsing mode, so the string's markup is shown as styled text.
    bulletTV1.text = HtmlCompat.fromHtml(getString(R.string.application_access_list1), 0)
  }

  private fun handleToolbarNavigation(view: View) {
    // Emits 0 for dismissal, distinct from 1 for enrollment, then calls dismiss().
    this.listener.onNext(0)
    this.dismiss()
  }

  private fun bindViews() {
    // The toolbar id comes from the SDK app-core R class rather than this module's R.
    toolbar = parentView.findViewById(com.pelvaro.sdk.appcore.R.id.toolbar)
    page1 = parentView.findViewById(R.id.view1)
    page2 = parentView.findViewById(R.id.view2)
    bulletTV1 = parentView.findViewById(R.id.bullet1)

    nextBtn = parentView.findViewById(R.id.btn_cont)
    enrollButton = parentView.findViewById(R.id.btn_enroll)

    enrollButton.setOnClickListener { this.handleEnrollClick(it) }
    nextBtn.setOnClickListener { this.handleNextClick(it) }
  }

  private fun handleEnrollClick(view: View) {
    // Emits 1 without dismissing, so the dialog stays on screen after enrollment.
    this.listener.onNext(1)
  }

  private fun handleNextClick(view: View) {
    this.showSecondPage()
  }

  private fun showSecondPage() {
    page1.visibility = View.GONE
    page2.visibility = View.VISIBLE
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    // This must run before super.onCreateDialog so the no-frame AppCompat theme applies to the
    // dialog being built.
    setStyle(DialogFragment.STYLE_NO_FRAME, androidx.appcompat.R.style.Theme_AppCompat_NoActionBar)
    return super.onCreateDialog(savedInstanceState)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    parentView = inflater.inflate(R.layout.workprofile_consent, container, false)
    // bindViews must run first, because setupToolbar reads toolbar and bulletTV1, which are
    // lateinit and are assigned only there.
    bindViews()
    setupToolbar()
    return parentView
  }
}
