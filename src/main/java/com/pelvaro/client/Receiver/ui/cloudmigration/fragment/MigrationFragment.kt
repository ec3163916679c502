/*
 * Shows a cloud migration prompt with a skip label and an accept button. skipCount is loaded from
 * migrationHelper when the view is created, and it sets the skip label's text and visibility.
 * Skipping logs an analytics event, stores skipCount minus one and removes the fragment. Accepting
 * logs an event, fetches a migration URL on the IO scheduler, then starts the add-store activity
 * on the UI scheduler and finishes the host activity. The URL request is held in a
 * CompositeDisposable that is created in onCreateView and disposed in onDestroy.
 */
package com.pelvaro.client.Receiver.ui.cloudmigration.fragment

import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import analytics.AnalyticsTracker

import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.Receiver.contracts.StorePolicy
import com.pelvaro.client.Receiver.injection.ReceiverModule
import com.pelvaro.client.Receiver.presenters.PresenterModules
import com.pelvaro.client.Receiver.ui.cloudmigration.MigrationConstants
import com.pelvaro.client.Receiver.ui.cloudmigration.util.CloudMigrationHelper
import com.pelvaro.client.Receiver.util.AppLog

import io.reactivex.Scheduler
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableSingleObserver

import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.qualifier.named

import org.parceler.Parcels


class MigrationFragment : Fragment(), KoinComponent {

    private val migrationHelper by inject<CloudMigrationHelper>(named("cloudMigrationHelper"))
    /**
     * Only a default: onCreateView replaces it with the count stored by migrationHelper.
     */
    private var skipCount: Int = MigrationConstants.getRetryMaxCount()
    private val tag = "MigrationFragment"
    /**
     * Nullable until onCreateView runs, because the safe-call add in fetchMigrationUrl2 drops the
     * subscription while it is null.
     */
    private var compositeDisposable: CompositeDisposable? = null
    private val analytics: AnalyticsTracker by inject(named(PresenterModules.defaultAnalyticsHelperName))
    private val subscribeScheduler: Scheduler by inject(named("defaultIOScheduler"))
    private val uiScheduler: Scheduler by inject(named("defaultAndroidMainThread"))

    companion object Factory {
        @JvmStatic
        fun newInstance() =
            MigrationFragment().apply {
            }
    }

    /**
     * Fetch migration url
     */
    private fun fetchMigrationUrl2() {
        // The result is observed on uiScheduler, so addMigrationView2 starts the activity and
        // finishes the host from the main thread.
        val disposable = migrationHelper.fetchMigrationUrl(requireContext())
            .subscribeOn(subscribeScheduler)
            .observeOn(uiScheduler)
            .subscribeWith(object : DisposableSingleObserver<String>() {

                override fun onSuccess(migrationUrl: String) {
                    addMigrationView2(migrationUrl)
                }

                // A failure is only logged, so the user stays on this screen and can press accept
                // again.
                override fun onError(throwable: Throwable) {
                    AppLog.error(tag, "Migration Url not found$throwable")
                }
            })
        compositeDisposable?.add(disposable)
    }

    fun addMigrationView2(migrationUrl: String){
        val policy = StorePolicy.Builder(migrationUrl)
            .apply { setWebInterfaceEnabled(false) }
            .build()
        val args = Bundle()
        // The receiving activity must unwrap the policy with Parcels under the same "storePolicy"
        // key.
        args.putParcelable("storePolicy", Parcels.wrap(policy));
        val intent = Intent(requireContext(), ReceiverModule.getAddStoreActivityClass());
        intent.putExtra(MigrationConstants.getMigrationFlowKey(), true)
        intent.putExtras(args);
        startActivity(intent);
        // Finishes the host activity right after the launch, so this prompt is closed behind the
        // add-store screen.
        activity?.finish()
    }

    fun adjustLogoAspectRatio() {
        // These are whole-screen system metrics. Dividing pixel height by density gives dp, so
        // 1920 px at density 3.0 gives 640 dp, which is then compared with getIntervalValue().
        var heightPixels: Int? = Resources.getSystem()?.getDisplayMetrics()?.heightPixels
        // Screen height in dp
        var smallestWidth = heightPixels?.div(context?.getResources()?.getDisplayMetrics()!!.density)?.toInt()

        // Use a flatter logo on short screens
        if (smallestWidth != null && smallestWidth < MigrationConstants.getIntervalValue()) {
            val ivLogo = view?.findViewById<ImageView>(R.id.logo)
            // The double-bang throws if the view or logo is missing, so this may only run after
            // the view exists, as it does from onViewCreated.
            val layoutParams = ivLogo!!.layoutParams as ConstraintLayout.LayoutParams
            // The H prefix makes ConstraintLayout compute the height from the width, so a 500 px
            // wide logo becomes 400 px tall.
            layoutParams.dimensionRatio = "H,1:0.8"
                ivLogo.setLayoutParams(layoutParams);
            System.out.println(layoutParams.dimensionRatio)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Created before any click can call fetchMigrationUrl2, so the request is tracked for
        // disposal.
        compositeDisposable = CompositeDisposable()
        var root = inflater.inflate(R.layout.fragment_migration, container, false)
        skipCount = migrationHelper.getSkipCount()
        // A count of 3 puts 3 into the skip text, while 0 or a negative count hides the skip label
        // instead.
        if (skipCount >= 1) {
            val tvSkipCount = root.findViewById<TextView>(R.id.skip)
            val countText = String.format(requireActivity().getString(R.string.skip_for_now_txt, skipCount))
            tvSkipCount.setText(countText)
        }
        if (skipCount <= 0) {
            root.findViewById<TextView>(R.id.skip).setVisibility(View.GONE)
        }

        return root
    }

    override fun onDestroy() {
        // Disposing cancels a pending URL fetch, so its callbacks cannot start an activity after
        // the fragment is destroyed.
        compositeDisposable?.dispose()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adjustLogoAspectRatio()
        // Handle Skip Click
        requireView().findViewById<TextView>(R.id.skip).setOnClickListener {
            // Send Analytics
            val eventMap = HashMap<String, String>()
            eventMap.put(
                MigrationConstants.getAccountMigrationPageAction(),
                MigrationConstants.getAccountMigrationSkippedLabel()
            )
            eventMap.put(
                MigrationConstants.getConfigUrlDimension(),
                migrationHelper.getConfigStoreUrl()
            )
            analytics.trackEvent(
                MigrationConstants.getAccountMigrationCategory(),
                eventMap
            )


            // This reads the value cached in onCreateView. A stored 3 becomes 2, and once it
            // reaches 0 the next view hides the skip label.
            val skipcount = getSkipCount()

            //Store value
            migrationHelper.setSkipCount(skipcount - 1)

            // Dismiss
            activity?.supportFragmentManager?.beginTransaction()
                ?.remove(this)?.commit()
        }

        // Handle Permit Click
        requireView().findViewById<Button>(R.id.next).setOnClickListener {
            // Send Analytics
            val eventMap = HashMap<String, String>()
            eventMap.put(
                MigrationConstants.getAccountMigrationPageAction(),
                MigrationConstants.getAccountMigrationAcceptedLabel()
            )
            eventMap.put(
                MigrationConstants.getConfigUrlDimension(),
                migrationHelper.getConfigStoreUrl()
            )
            analytics.trackEvent(
                MigrationConstants.getAccountMigrationCategory(),
                eventMap
            )
            // The accepted event is sent before the fetch, so it is recorded even if the URL
            // request fails.
            fetchMigrationUrl2()
        }
    }

    /**
     * Returns the in-memory count loaded in onCreateView without asking migrationHelper again.
     */
    fun getSkipCount(): Int = skipCount
}
