/*
 * Shows WorkProfileConsent through the activity's fragment manager and records every Int it emits
 * on its PublishSubject listener. show returns the fragment together with that list, and the tests
 * press buttons and compare the recorded answers. Continuing hides the first page's view and shows
 * the second, where enrolling emits 1. The toolbar's close button emits 0 and removes the
 * fragment.
 */
package com.pelvaro.client.Receiver.ui.fragments

import android.app.Application
import android.view.View
import android.widget.ImageButton
import androidx.fragment.app.FragmentActivity
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import io.reactivex.subjects.PublishSubject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** The work profile consent walks from its first page to the second and reports enrolment or dismissal. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WorkProfileConsentTest {

    private fun show(): Pair<WorkProfileConsent, MutableList<Int>> {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val answers = mutableListOf<Int>()
        val consent = WorkProfileConsent()
        // The subject is subscribed before it is handed to the fragment. A PublishSubject only
        // delivers items emitted after subscription, so a later subscriber could miss answers.
        consent.listener = PublishSubject.create<Int>().also { it.subscribe { answer -> answers.add(answer) } }
        consent.show(activity.supportFragmentManager, "consent")
        // show commits its transaction asynchronously. Idling the main looper lets the fragment's
        // view exist before requireView is called.
        ShadowLooper.idleMainLooper()
        return Pair(consent, answers)
    }

    @Test
    fun continuingShowsTheSecondPageWhereEnrollingAnswersOne() {
        val (consent, answers) = show()
        val root = consent.requireView()
        root.findViewById<View>(R.id.btn_cont).performClick()
        // view1 is set to GONE, so it takes no space while view2 is visible.
        assertEquals(View.GONE, root.findViewById<View>(R.id.view1).visibility)
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.view2).visibility)

        root.findViewById<View>(R.id.btn_enroll).performClick()
        // The list holds a single 1, so the continue click emitted nothing.
        assertEquals(listOf(1), answers)
    }

    @Test
    fun closingAnswersZeroAndDismisses() {
        val (consent, answers) = show()
        val toolbar = consent.requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        assertEquals("Work profile", toolbar.title)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()   // the close (navigation) button
        // The dismissal runs through a posted transaction, so the looper is idled before isAdded
        // is checked.
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(0), answers)
        // isAdded false shows the fragment was removed, not just hidden.
        assertEquals(false, consent.isAdded)
    }
}
