/*
 * Sets up the Google Mobile Ads SDK and holds the shared helpers used by the AdMob ad sources.
 * initializeGoogleSdk runs on an IO coroutine and starts the SDK at most once per instance. It
 * queues the callbacks of calls that arrive meanwhile and answers them all when initialization
 * completes. The companion object keeps the consent flag that createAdRequestWithConsentParams
 * reads into the network extras, finds or creates one tagged banner FrameLayout in the activity's
 * content view, and turns a ResponseInfo into AdData. Init, the banner container and the debugger
 * all need an activity already set in AdmonMediationSettings.
 */
package `in`.mellavo.admon.adSources.admob

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.initialization.AdapterStatus

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger

open class AdmobFunctionality{
    /**
     * Becomes true only inside the SDK completion listener, under the initCallbacks lock, and
     * initializationStatus exposes it.
     */
    var isAdmobInitialized: Boolean = false
    /**
     * Set before MobileAds.initialize, so a later call that finds init still pending only queues
     * its callback and returns.
     */
    var sdkInitStarted = false
    /**
     * Callbacks waiting for SDK completion. Access is guarded by synchronizing on this list, and
     * the list is emptied once completion is delivered.
     */
    private val initCallbacks = mutableListOf<MediationInitCallback>()

    val initializationStatus: Boolean get() {
        return isAdmobInitialized
    }

    fun showMediationDebugger() {
        // The !! throws when no activity is set, whereas initializeGoogleSdk returns false in that
        // case.
        val activity = AdmonMediationSettings.getInstance().getActivity()!!;
        MobileAds.openAdInspector(activity) { error ->
            Logger.d("MultiMediation:","error in opening mediation debugger: " + error.toString());
        }
    }

    /**
     * Returns false only when there is no activity. True means the work was scheduled, not that
     * the SDK is ready: readiness arrives through onInitialized.
     */
    fun initializeGoogleSdk(admobInitCallback: MediationInitCallback) : Boolean {

        Logger.d("MultiMediation:", "Initializing admobSdk")
        val activity = AdmonMediationSettings.getInstance().getActivity() ?: return false

        ExecutorUtil.launchIO(){
            // A call made while the first is still running waits for the same completion; after
            // it, the callback is answered at once.
            val initDone = synchronized(initCallbacks) {
                if (!isAdmobInitialized) initCallbacks.add(admobInitCallback)
                isAdmobInitialized
            }
            if (initDone) { admobInitCallback.onInitialized(); return@launchIO }
            // The callback was already queued above, so this caller is answered by the pending
            // completion listener.
            if (sdkInitStarted) return@launchIO
            sdkInitStarted = true;
            Logger.d("MultiMediation:", "Initializing admobSdk 2")
            MobileAds.initialize(activity) { initializationStatus ->
                Logger.d("MultiMediation:", "admobSdk Init complete, sending Init complete callback")

                // The flag is set before onInitialized runs, so the callback already sees
                // initializationStatus as true.
                val callbacks = synchronized(initCallbacks) {
                    isAdmobInitialized = true;
                    // The snapshot is taken and cleared inside the lock and invoked outside it, so
                    // a callback that calls initializeGoogleSdk again sees the flag true and is
                    // answered at once instead of being queued.
                    initCallbacks.toList().also { initCallbacks.clear() }
                }
                // Check each adapter's status
                val adapterStatusMap: Map<String, AdapterStatus> = initializationStatus.getAdapterStatusMap()
                for ((adapterClass, status) in adapterStatusMap) {
                    Logger.d("MultiMediation:", "Adapter: $adapterClass, Status: ${status.initializationState}")
                }
                callbacks.forEach { it.onInitialized() }
            }
        }
        return true
    }

    companion object{
        /**
         * The tag lets every caller find the same single banner container under
         * android.R.id.content.
         */
        private const val ADMOB_BANNER_CONTAINER_TAG = "admob_banner_container"

        /**
         * Serializes container lookup and creation requests from any thread.
         */
        private val containerLock = Object()

        fun setConsentStatus(consentStatus: Boolean) {
            setUserConsentStatus(consentStatus)
        }

        fun getSharedBannerContainer(): FrameLayout? {
            // Use global activity managed by instance
            val activity = AdmonMediationSettings.getInstance().getActivity() ?: return null
            
            // Synchronize the container lookup to prevent race conditions
            synchronized(containerLock) {
                // The !! assumes the activity's content view exists.
                val mainContainer = activity.findViewById<ViewGroup>(android.R.id.content)!!
                
                // Try to find existing container within the synchronized block
                var bannerView = mainContainer.findViewWithTag<FrameLayout>(ADMOB_BANNER_CONTAINER_TAG)
                if (bannerView == null) {
                    // Create FrameLayout on UI thread only - the new container is returned only if it was created right away
                    activity.runOnUiThread {
                        bannerView = mainContainer.findViewWithTag<FrameLayout>(ADMOB_BANNER_CONTAINER_TAG)
                            ?: createSharedBannerContainer(activity, mainContainer)
                    }
                }
                return bannerView
            }
        }
        
        private fun createSharedBannerContainer(activity: Activity, mainContainer: ViewGroup): FrameLayout {
            val bannerAdViewContainer = FrameLayout(activity)
            
            val containerLayoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            // The container spans the full width, wraps its height, and sits at the top or bottom
            // edge depending on the config.
            containerLayoutParams.gravity = if (AdmonMediation.getInstance().getAdmonConfig().mediationBannerPlacementAtTop()) Gravity.TOP else Gravity.BOTTOM
            bannerAdViewContainer.layoutParams = containerLayoutParams
            
            // Initially hidden
            bannerAdViewContainer.visibility = View.GONE
            
            // The tag is set before addView, so any findViewWithTag that runs afterwards returns
            // this view rather than creating another one.
            bannerAdViewContainer.tag = ADMOB_BANNER_CONTAINER_TAG
            
            // Add to layout
            mainContainer.addView(bannerAdViewContainer)
            
            Logger.d("MultiMediation:", "banner: AdmobFunctionality: shared banner container created with tag")
            return bannerAdViewContainer
        }
        fun getUserConsentStatus(): Boolean {
            return userConsentStatus
        }
        fun setUserConsentStatus(userConsentStatus: Boolean) {
            AdmobFunctionality.userConsentStatus = userConsentStatus
        }
        /**
         * Defaults to consent, so requests carry no npa or rdp extras until
         * setConsentStatus(false) is called.
         */
        private var userConsentStatus: Boolean = true
        fun createAdRequestWithConsentParams(cpmFloor: String, adUnitName: String): AdRequest.Builder {
            val builder = AdRequest.Builder()
            val bundle = Bundle();
            val cpmFloorNumber = cpmFloor.toDouble()
            // Converts to hundredths and truncates: "1.25" gives 125, and "0.019" gives 1.9, which
            // becomes 1.
            val floorValue = (cpmFloorNumber * 100).toInt()
            Logger.d("MultiMediation:","assigning floorValue $floorValue to adUnit: $adUnitName")

            // The floor travels as a string under "rusd" in the AdMobAdapter extras.
            bundle.putString("rusd", floorValue.toString())

            if (!getUserConsentStatus()) {
                // Without consent, both npa="1" as a string and rdp=1 as an int are added.
                bundle.putString("npa", "1")
            }
            if (!getUserConsentStatus()) {
                bundle.putInt("rdp", 1)
            }
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, bundle)
            return builder
        }

        /**
         * A null responseInfo yields a default AdData. The source name and instance id are null
         * when no adapter loaded.
         */
        fun getAdInfoFromAdObj(responseInfo: ResponseInfo?): AdData {
            if (responseInfo != null) {
                // Get loaded adapter response info
                val adapterResponseInfo = responseInfo.getLoadedAdapterResponseInfo()
                val adSourceName = adapterResponseInfo?.getAdSourceName() // e.g., "AppLovin", "Facebook", "AdMob", etc.
                val sourceId = responseInfo.getLoadedAdapterResponseInfo()?.getAdSourceInstanceId();
                val responseId = responseInfo.getResponseId()
                return AdData(adSourceName,responseId,sourceId)
             }
            return AdData()
        }
    }
}
