/*
 * Answers the mediation's config questions the way the game side would, with fixed values for game
 * 10 and a few public fields a test fills in before starting. Runtime strings and experiment
 * variants come from the two maps, which give an empty string and variant 0 for unset keys. Every
 * featureXxx method asks on() whether its short name was added to features. The four ad-type
 * switches and most user facts are constant, and the two callbacks logException and trackCounter
 * do nothing.
 */
package in.mellavo.admon.unity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** The game's side of the config, as Unity's AndroidJavaProxy answers it: game 10 (wp), values a test sets. */
public class GameConfigProxy implements UnityAdmonConfigProxy {
    /**
     * Runtime values by key, such as the post-bid variant strings; a key never put reads back as
     * an empty string through getRuntime.
     */
    public final Map<String, String> runtime = new HashMap<>();
    /**
     * Experiment variants by key; getExperimentVariant gives 0 for any key not put, so an
     * experiment is off unless a test sets it, e.g. admon_postbid to 1.
     */
    public final Map<String, Integer> experiments = new HashMap<>();
    /** Names of the feature switches (featureXxx) that are on. */
    public final Set<String> features = new HashSet<>();
    /**
     * Returned as is by hasConsent, as testMode is by testMode(); a test sets them before
     * starting.
     */
    public boolean consent = true;
    public boolean testMode = false;
    /** Unique for every execution, as the game's is: tells this run's tracking apart from other sandboxes'. */
    private final String syncId = "sync-" + UUID.randomUUID();

    /**
     * Exact, case-sensitive membership test: featurePostBidEnabled is true only after
     * features.add("PostBid"), and a misspelt name silently leaves the feature off.
     */
    private boolean on(String name) { return features.contains(name); }

    /**
     * Ad types are enabled unconditionally, so no test can turn one off through this proxy.
     */
    @Override public boolean mediationAppOpenEnabled() { return true; }
    @Override public boolean mediationBannerEnabled() { return true; }
    @Override public boolean mediationInterstitialEnabled() { return true; }
    @Override public boolean mediationRewardedVideoEnabled() { return true; }
    @Override public boolean mediationBannerPlacementAtTop() { return false; }
    @Override public int bannerTopMargin() { return -1; }
    /**
     * getOrDefault means an unset experiment reads as 0; a test that puts admon_inter_max to 1
     * gets 1 here.
     */
    @Override public int getExperimentVariant(String key) { return experiments.getOrDefault(key, 0); }
    @Override public String getRuntime(String key) { return runtime.getOrDefault(key, ""); }
    /**
     * Exceptions the mediation reports are dropped, so they never fail a test through this path.
     */
    @Override public void logException(Exception e) { }
    @Override public boolean hasConsent() { return consent; }
    @Override public int gameId() { return 10; }
    /**
     * The same random value for the whole life of this proxy, and a different one on every run.
     */
    @Override public String syncId() { return syncId; }
    @Override public String trackingId() { return "track-1"; }
    @Override public String userHashParams() { return "{\"uh\":\"hash-1\"}"; }
    @Override public long installTimestamp() { return 1_700_000_000L; }
    @Override public long purchaseTimestamp() { return 0; }
    @Override public boolean isSubscriber() { return false; }
    @Override public double totalIAPAmount() { return 0; }
    /**
     * A fixed balance of 250, whatever the test does.
     */
    @Override public int walletBalance() { return 250; }
    @Override public String applicationId() { return "com.fenrera.wordpal"; }
    @Override public String countryCode() { return "US"; }
    @Override public boolean testMode() { return testMode; }
    @Override public boolean isUserNoAdsBuyer() { return false; }
    @Override public boolean amazonBuild() { return false; }
    @Override public boolean dtBuild() { return false; }
    @Override public int dtBuildNumber() { return 0; }
    @Override public String userEmail() { return ""; }
    @Override public boolean getGameStatusToShowAppOpen() { return true; }
    @Override public String[] getAudioTriggerScreens() { return new String[0]; }
    @Override public String[] getAudioContinueScreens() { return new String[0]; }
    @Override public String[] getAudioDiscontinuePopups() { return new String[0]; }
    @Override public String installSource() { return "com.android.vending"; }
    @Override public int getVideoLimit() { return 10; }
    @Override public boolean canShowXPromoAds() { return false; }
    /**
     * Each feature switch from here on maps to its name with the feature prefix and any Enabled
     * suffix removed, e.g. featureMultiMediationEnabled to MultiMediation and featureForceClose to
     * ForceClose.
     */
    @Override public boolean featureAdSurfacingBannerEnabled() { return on("AdSurfacingBanner"); }
    @Override public boolean featureAdSurfacingInterstitialEnabled() { return on("AdSurfacingInterstitial"); }
    @Override public boolean featureAdSurfacingVideoEnabled() { return on("AdSurfacingVideo"); }
    @Override public boolean featureAppOpenEnabled() { return on("AppOpen"); }
    @Override public boolean featureAudioAdsEnabled() { return on("AudioAds"); }
    @Override public boolean featureConfirmedClickEnabled() { return on("ConfirmedClick"); }
    @Override public boolean featureCustomAdapterEnabled() { return on("CustomAdapter"); }
    @Override public boolean featureDTBuildEnabled() { return on("DTBuild"); }
    @Override public boolean featureEarlyCohortEnabled() { return on("EarlyCohort"); }
    @Override public boolean featureForceClose() { return on("ForceClose"); }
    @Override public boolean featureITCachingV3Enabled() { return on("ITCachingV3"); }
    @Override public boolean featureLimitedAdTypesInit() { return on("LimitedAdTypesInit"); }
    @Override public boolean featureMemoryTrackingEnabled() { return on("MemoryTracking"); }
    @Override public boolean featureMultipleBannerCachingEnabled() { return on("MultipleBannerCaching"); }
    @Override public boolean featureMultiMediationEnabled() { return on("MultiMediation"); }
    @Override public boolean featureNoAdsPricingEnabled() { return on("NoAdsPricing"); }
    @Override public boolean featurePriceCeilingBannerEnabled() { return on("PriceCeilingBanner"); }
    @Override public boolean featurePostBidEnabled() { return on("PostBid"); }
    @Override public boolean featureReducedRewardedVideoEnabled() { return on("ReducedRewardedVideo"); }
    @Override public boolean featureRVAfterReward() { return on("RVAfterReward"); }
    @Override public boolean featureRVCachingEnabled() { return on("RVCaching"); }
    @Override public boolean featureRVCoolDownPayersEnabled() { return on("RVCoolDownPayers"); }
    @Override public boolean featureSelectiveInitEnabled() { return on("SelectiveInit"); }
    @Override public boolean featureSoundTracking() { return on("SoundTracking"); }
    @Override public boolean featureUIDIntegration() { return on("UIDIntegration"); }
    @Override public boolean featureWordMasterWithAdsEnabled() { return on("WordMasterWithAds"); }
    /**
     * Counter tracking from the mediation is discarded.
     */
    @Override public void trackCounter(String k, String p, String c, String o, String f, String g, String s) { }
}
