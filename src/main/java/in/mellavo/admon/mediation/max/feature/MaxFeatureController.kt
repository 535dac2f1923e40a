/*
 * Coordinates the MAX mediation feature modules behind one controller. On initialize it restores
 * stored banner feature state from a single JSON entry in primitive settings, then starts each
 * sub-feature, some only when their config flag is on. Eligibility checks and feature accessors
 * pass through to the DT build, early cohort, banner, interstitial and app-open helpers.
 * Impressions are routed by placement type. On app pause, the banner and app-open controllers are
 * notified, and then banner state is written back asynchronously, with a mutex around the store
 * write.
 */
package `in`.mellavo.admon.mediation.max.feature

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.DataBaseHelper
import `in`.mellavo.admon.mediation.max.feature.appOpen.MaxAppOpenFeatureController
import `in`.mellavo.admon.mediation.max.feature.appOpen.surfacing.SurfacingAppOpen
import `in`.mellavo.admon.mediation.max.feature.banner.MaxBannerFeatureController
import `in`.mellavo.admon.mediation.max.feature.banner.confirmedClick.ConfirmedClickController
import `in`.mellavo.admon.mediation.max.feature.banner.multipleBanners.MultipleBanner
import `in`.mellavo.admon.mediation.max.feature.banner.priceCeilingBanner.PriceCeilingBanner
import `in`.mellavo.admon.mediation.max.feature.dtBuild.DTBuild
import `in`.mellavo.admon.mediation.max.feature.earlyCohort.EarlyCohort
import `in`.mellavo.admon.mediation.max.feature.interstitial.MaxInterstitialFeatureController
import `in`.mellavo.admon.mediation.max.feature.interstitial.itCachingV3.ITCachingV3
import `in`.mellavo.admon.mediation.max.feature.selectiveInit.SelectiveInit
import `in`.mellavo.admon.model.FeatureControllerInterface
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

class MaxFeatureController
    : FeatureControllerInterface {
    private val dtBuild: DTBuild = DTBuild()
    private val earlyCohort: EarlyCohort = EarlyCohort()
    val selectiveInit: SelectiveInit = SelectiveInit()
    private val maxBannerFeatureController: MaxBannerFeatureController =
        MaxBannerFeatureController()
    private val maxInterstitialFeatureController: MaxInterstitialFeatureController =
        MaxInterstitialFeatureController()
    private val maxAppOpenFeatureController: MaxAppOpenFeatureController =
        MaxAppOpenFeatureController()

    // Guards only the putString call, so concurrent saveData coroutines write the store key one at
    // a time; building each snapshot happens outside the lock.
    private val saveDataLock = Mutex()

    override suspend fun initialize() {
        Logger.d(
            "Mediation: Max: Feature:",
            "MaxFeatureController: initialize"
        )

        // Stored data is loaded before any sub-feature is initialized, so the banner controller
        // already holds restored values when its initialize runs.
        loadData()

        // DT build, early cohort, selective init and app open start only when their config flags
        // are on, while the banner and interstitial controllers are always initialized.
        if (AdmonMediation.getInstance().admonConfig.featureDTBuildEnabled()) {
            dtBuild.initialize()
        }

        if (AdmonMediation.getInstance().admonConfig.featureEarlyCohortEnabled()) {
            earlyCohort.initialize()
        }

        if (AdmonMediation.getInstance().admonConfig.featureSelectiveInitEnabled()) {
            selectiveInit.initialize()
        }

        maxBannerFeatureController.initialize()
        maxInterstitialFeatureController.initialize()

        if (AdmonMediation.getInstance().admonConfig.mediationAppOpenEnabled()) {
            maxAppOpenFeatureController.initialize()
        }
    }

    private fun loadData() {
        val primitiveStore = DataBaseHelper.getInstance().primitiveSettings


        // All feature state lives under this one key as a flat JSON object, in the shape saveData
        // writes; a missing key skips loading entirely.
        val json = primitiveStore.getStringOrNull("ADMON_FEATURES_DATA_STORE")

        if (json != null) {
            val jsonObject = Json.parseToJsonElement(json).jsonObject
            // The banner controller is the only consumer of the stored object, matching saveData,
            // which collects data only from the banner controller.
            maxBannerFeatureController.loadData(jsonObject)
        }
    }

    fun saveData() {
        // The first lambda does the work and logs its own exceptions; the trailing lambda receives
        // a throwable from the launcher and logs it the same way.
        ExecutorUtil.launchDefault({
            try {
                val primitiveStore = DataBaseHelper.getInstance().primitiveSettings
                // The banner controller fills an empty map with string pairs, and each value is
                // stored as a JSON string primitive, so the stored object stays flat for loadData
                // to parse.
                val saveData = maxBannerFeatureController.saveData(mutableMapOf<String, String>())

                val json = buildJsonObject {
                    saveData.forEach { (key, value) -> put(key, JsonPrimitive(value)) }
                }.toString()

                saveDataLock.withLock {
                    primitiveStore.putString("ADMON_FEATURES_DATA_STORE", json)
                }

            } catch (e: Exception) {
                Logger.e(
                    "Feature:",
                    "Exception while saving the data", e
                )
            }
        }) {
            Logger.e(
                "Feature:",
                "Exception while saving the data", it
            )
        }
    }

    override fun getBaseDefaultEligibility(variant: Int, buildNum: Int): Boolean {
        // All three conditions must hold. For example, variant 0, buildNum 120 and app build 118
        // give true. Variant 0 with buildNum 118 gives false, because the app build is not lower,
        // and buildNum 0 always gives false.
        return ((variant == 0) && (buildNum > 0) && (buildNum > AdmonMediation.getInstance().applicationData.buildNumber))
    }

    override fun getEarlyCohortBannerEligibility(variant: Int): Boolean {
        return earlyCohort.getBannerEligibility(variant)
    }

    override fun getEarlyCohortInterstitialEligibility(variant: Int): Boolean {
        return earlyCohort.getInterstitialEligibility(variant)
    }

    override fun getEarlyCohortVideoEligibility(variant: Int): Boolean {
        return earlyCohort.getVideoEligibility(variant)
    }

    override fun getDTBuildBannerEligibility(variant: Int): Boolean {
        return dtBuild.getBannerEligibility(variant)
    }

    override fun getDTBuildInterstitialEligibility(variant: Int): Boolean {
        return dtBuild.getInterstitialEligibility(variant)
    }

    override fun getDTBuildVideoEligibility(variant: Int): Boolean {
        return dtBuild.getVideoEligibility(variant)
    }

    // This and the following feature accessors read through to the sub-controllers on every access
    // rather than caching a reference.
    val confirmedClick: ConfirmedClickController get() = maxBannerFeatureController.confirmedClick

    override val ITCachingV3Eligibility: Boolean get() {
        return maxInterstitialFeatureController.itCachingV3.isFeatureEnabled()
    }

    override val ITCachingV3MaxAdUnitCount: Int get() {
        return maxInterstitialFeatureController.itCachingV3.maxInterstitialAdUnits
    }

    val itCachingV3: ITCachingV3 get() = maxInterstitialFeatureController.itCachingV3

    override val multipleBannerEligibility: Boolean get() {
        return maxBannerFeatureController.multipleBanner.isFeatureEnabled()
    }
    override val multipleBannerMaxAdUnitCount: Int get() {
        return maxBannerFeatureController.multipleBanner.maxBannerAdUnits
    }

    val multipleBanner: MultipleBanner get() = maxBannerFeatureController.multipleBanner
    // Returns the same object as the multipleBanner property, for internal callers.
    internal fun getMultipleBanner() = multipleBanner

    override val priceCeilingBannerEligibility: Boolean get() {
        return maxBannerFeatureController.priceCeilingBanner.isFeatureEnabled
    }

    val priceCeilingBanner: PriceCeilingBanner get() = maxBannerFeatureController.priceCeilingBanner

    val surfacingAppOpen: SurfacingAppOpen get() = maxAppOpenFeatureController.surfacingAppOpen

    fun onImpressionReceived(placementType: Int, cpm: Double) {
        // Type 1 notifies the interstitial controller without using cpm, type 2 passes cpm to the
        // banner controller, and any value outside 1 to 4 is logged as an error.
        when (placementType) {
            1 -> {
                maxInterstitialFeatureController.onInterstitialImpressionReceived()
            }

            2 -> {
                maxBannerFeatureController.onBannerImpressionReceived(cpm)
            }

            // Placement types 3 and 4 need no feature handling.
            3, 4 -> {

            }

            else -> {
                Logger.e(
                    "Feature:",
                    "MaxFeatureController: Placement Type not matched any case in onImpressionReceived."
                )
            }

        }
    }

    fun onPuzzleClear() {
        maxAppOpenFeatureController.onPuzzleClear()
    }

    override fun appPause() {
        maxBannerFeatureController.appPause()
        maxAppOpenFeatureController.appPause()
        // Saving comes after the banner and app-open pause handlers have run, so the snapshot is
        // taken after the banner controller's pause call; the write itself finishes later on a
        // background coroutine.
        saveData()
    }

    override fun appResume() {
        // Resume only notifies the app-open controller; stored data is not reloaded here, only in
        // initialize.
        maxAppOpenFeatureController.appResume()
    }
}
