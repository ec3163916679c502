/*
 * Shows a rapid scan menu button and tells listeners when a feature flag is on, using a shared
 * RxJava PublishSubject whose completion is the only signal. subscribe attaches observers that run
 * onEnabled when the subject completes, and completeIfEnabled completes it only if the flag reads
 * true. Once the subject has completed, a later subscriber is told onComplete at once. reset swaps
 * in a new subject, so observers of the old one are never told of completions that come after it.
 */
package brirotia

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import app.featureflag.FeatureFlagManager
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.hdx.client.util.ActivityHolder
import com.pelvaro.hdx.client.util.Converter
import com.pelvaro.hdx.client.util.IntSource
import events.BriroTiaEnabledEvent
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import nordevia.BriroTiaHolder
import io.reactivex.Observer

class BriroTiaManager {
    companion object BriroTiaHelper {
        /**
         * This single subject is shared by every subscribe and completeIfEnabled call until reset
         * replaces it.
         */
        private var subject: PublishSubject<Boolean> = PublishSubject.create()

        private fun onButtonClick(ctx: AppCompatActivity, view: View) {
            BriroTiaHolder.requireInstance().attach(ctx)
        }

        fun isEnabled(ctx: Context): Boolean {
            // The flag key comes from a string resource, and false is passed as the second
            // argument.
            return FeatureFlagManager.getInstance().isFeatureEnabled(ctx.getString(R.string.rapid_scan_feature_flag), false)
        }

        @JvmStatic
        fun reset() {
            // A completed PublishSubject cannot signal again, so a new subject is needed for
            // another enable cycle.
            subject = PublishSubject.create()
        }

        @JvmStatic
        fun completeIfEnabled(ctx: Context) {
            if (isEnabled(ctx)) {
                // Completing an already completed subject has no further effect, so repeated calls
                // notify each observer once.
                subject.onComplete()
            }
        }

        fun subscribe(enabledEvent: BriroTiaEnabledEvent) {
            // onSubscribe ignores the Disposable, so this subscription cannot be cancelled from
            // here.
            subject.subscribe(object : Observer<Boolean> {
                override fun onSubscribe(d: Disposable) {
                }

                override fun onNext(t: Boolean) {}

                override fun onError(e: Throwable) {}

                // Completion of the subject signals that rapid scan is enabled
                override fun onComplete() {
                    enabledEvent.onEnabled()
                }
            })
        }

        fun setupButton(menuLayout: View, toolTipListenerFactory: Converter<IntSource, View.OnLongClickListener>, inSessionLayout: RelativeLayout, buttonClickInterface: ActivityHolder, ctx: AppCompatActivity) {
            val button = menuLayout.findViewById<ImageButton>(R.id.briroTiaButton)
            // A value of 0 is View.VISIBLE.
            button.visibility = 0
            button.setOnClickListener(null as View.OnClickListener?)
            button.setOnClickListener { view -> onButtonClick(ctx, view) }
            button.setOnLongClickListener(null as View.OnLongClickListener?)
            // A long press gets a listener that the factory builds from the rapid scan tooltip
            // string resource.
            button.setOnLongClickListener(toolTipListenerFactory.apply(IntSource.ConstantInt(R.string.rapid_scan_tooltip)))
            // Both layouts are invalidated so they redraw with the now visible button.
            inSessionLayout.invalidate()
            menuLayout.invalidate()
        }
    }
}
