/*
 * AdUnit keeps the runtime state of one mediated ad unit: its identity from the constructor,
 * lifecycle timestamps, request, retry and view counters, load flags, revenue and price floor and
 * ceiling data. Each private field has a public getter or setter, and an internal Kotlin property
 * forwards to the same pair, so both paths read and write one backing field. A request starts with
 * updateDataBeforeRequest, which bumps counters and calls the historical client; on a non-retry
 * request it also fills the request ids from that client's day data. The time-since getters
 * measure from MediationUtil.currentTimestamp and return -1 while a stamp is still 0.
 * setDynamicBidTrackingData splits an '@'-separated string into the floor, ceiling and
 * user-average fields.
 */
package `in`.mellavo.admon.model.adUnitModel

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import java.util.Locale
import kotlinx.serialization.Serializable

@Serializable
abstract class AdUnit {
    /**
     * The name identifies the unit to the historical client in updateDataBeforeRequest and
     * setRequestIDs, and resetGamePlacement matches on it.
     */
    private var _name: String = ""
    /**
     * resetGamePlacement branches on this type code and acts only on 1, 3 and 4.
     */
    private var _mediationAdType: Int = 0
    private var _gamePlacement: Int = 0
    private var _adUnitId: String = ""
    private var _trackAdType: String = ""
    /**
     * Units built with the no-argument constructor keep source 1.
     */
    private var _mediationSource: Int = 1
    /**
     * A timestamp of 0 means the event has not been stamped yet, and the matching time-since
     * getter returns -1.
     */
    private var _requestTimeStamp: Long = 0
    /**
     * Only updateDataBeforeRequest sets this, on a retry request, and only resetRetryCount clears
     * it.
     */
    private var _retryTimeStamp: Long = 0
    private var _loadTimeStamp: Long = 0
    private var _viewTimeStamp: Long = 0
    /**
     * This stamp has a setter but no getter; it is read only through
     * getAdTimeSinceGameViewRequest.
     */
    private var _gameViewRequestTimeStamp: Long = 0
    private var _revenueReceivedTimeStamp: Long = 0
    private var _clickTimeStamp: Long = 0
    private var _closeTimeStamp: Long = 0
    private var _retryCount: Int = 0
    private var _requestCount: Int = 0
    /**
     * Holds the value of _retryCount copied at the start of the latest request.
     */
    private var _retryCountAtRequest: Int = 0
    private var _viewCount: Int = 0
    private var _gameViewRequestCount: Int = 0
    /**
     * Stays -1 until setLoadBucketIndex is called; the loadBucketIndex property exposes it.
     */
    private var _reloadBucketCapIndex: Int = -1
    private var _reloadBucketRetryCount: Int = 0
    /**
     * Stays -1 until setPreloadAdCountAtRequest is called; preloadAdCountAtRequest exposes it.
     */
    private var _admobPreloadedAdAtRequest: Int = -1
    /**
     * Both request ids are copied from day data in setRequestIDs and fall back to 0 when no data
     * exists.
     */
    private var _adTypeRequestId: Int = 0
    private var _adUnitRequestId: Int = 0
    private var _loadInProgress: Boolean = false
    private var _loaded: Boolean = false
    private var _revenue: Double = 0.0
    /**
     * Floor and ceiling prices are kept as strings; "0.0" matches the values written by setNoFloor
     * and setNoCeil.
     */
    private var _cpmCeil: String = "0.0"
    private var _cpmFloor: String = "0.0"
    private var _creativeId: String = ""
    private var _adReviewCreativeId: String = ""
    private var _loadedNetwork: String = ""
    private var _waterFallName: String = ""
    private var _networkPlacement: String = ""
    /**
     * Raw '@'-separated string; setDynamicBidTrackingData splits it into the five fields below.
     */
    private var _dynamicBidTrackingData: String = ""
    private var _userAvgCpm: String = "0.0"
    private var _cpmCeilMultiplier: String = "0.0"
    private var _cpmFloorMultiplier: String = "0.0"
    private var _multiplierType: String = "other_multiplier"
    private var _ceilType: String = "no_ceil"
    private var _floorType: String = "no_floor"
    /**
     * Starts at 1.0 and changes only through setShowMultiplier; the showMultiplier property is
     * read-only.
     */
    private var _showMultiplier: Double = 1.0

    /**
     * Leaves every field at its declared default, so the name and id are empty and the source is
     * 1.
     */
    constructor()

    constructor(
        name: String,
        mediationAdType: Int,
        gamePlacement: Int,
        adUnitId: String,
        trackAdType: String,
        mediationSource: Int
    ) {
        _name = name
        _mediationAdType = mediationAdType
        _gamePlacement = gamePlacement
        _adUnitId = adUnitId
        _trackAdType = trackAdType
        _mediationSource = mediationSource
    }

    /**
     * These properties have no backing fields, so they store no state of their own. A val here can
     * still change through its public setter or inc method.
     */
    internal var adReviewCreativeId: String get() = getAdReviewCreativeId(); set(value) = setAdReviewCreativeId(value)
    internal val adTimeSinceGameViewRequest: Long get() = getAdTimeSinceGameViewRequest()
    internal val adTimeSinceLoad: Long get() = getAdTimeSinceLoad()
    internal val adTimeSinceRequest: Long get() = getAdTimeSinceRequest()
    internal val adTimeSinceView: Long get() = getAdTimeSinceView()
    internal val adTypeRequestId: Int get() = getAdTypeRequestId()
    internal var adUnitId: String get() = getAdUnitId(); set(value) = setAdUnitId(value)
    internal val adUnitRequestId: Int get() = getAdUnitRequestId()
    internal var ceilType: String get() = getCeilType(); set(value) = setCeilType(value)
    internal val cpm: Double get() = getCpm()
    internal var cpmCeil: String get() = getCpmCeil(); set(value) = setCpmCeil(value)
    internal var cpmCeilMultiplier: String get() = getCpmCeilMultiplier(); set(value) = setCpmCeilMultiplier(value)
    internal var cpmFloor: String get() = getCpmFloor(); set(value) = setCpmFloor(value)
    internal var cpmFloorMultiplier: String get() = getCpmFloorMultiplier(); set(value) = setCpmFloorMultiplier(value)
    internal var creativeId: String get() = getCreativeId(); set(value) = setCreativeId(value)
    internal var floorType: String get() = getFloorType(); set(value) = setFloorType(value)
    internal var gamePlacement: Int get() = getGamePlacement(); set(value) = setGamePlacement(value)
    internal val gameViewRequestCount: Int get() = getGameViewRequestCount()
    /**
     * Forwards to _reloadBucketCapIndex.
     */
    internal var loadBucketIndex: Int get() = getLoadBucketIndex(); set(value) = setLoadBucketIndex(value)
    internal var loadInProgress: Boolean get() = getLoadInProgress(); set(value) = setLoadInProgress(value)
    internal val loadTimeStamp: Long get() = getLoadTimeStamp()
    internal var loaded: Boolean get() = getLoaded(); set(value) = setLoaded(value)
    internal var loadedNetwork: String get() = getLoadedNetwork(); set(value) = setLoadedNetwork(value)
    internal val mediationAdType: Int get() = getMediationAdType()
    internal val mediationSource: Int get() = getMediationSource()
    internal var multiplierType: String get() = getMultiplierType(); set(value) = setMultiplierType(value)
    internal val name: String get() = getName()
    internal var networkPlacement: String get() = getNetworkPlacement(); set(value) = setNetworkPlacement(value)
    /**
     * Forwards to _admobPreloadedAdAtRequest.
     */
    internal var preloadAdCountAtRequest: Int get() = getPreloadAdCountAtRequest(); set(value) = setPreloadAdCountAtRequest(value)
    internal val reloadBucketRetryCount: Int get() = getReloadBucketRetryCount()
    internal val requestTimeStamp: Long get() = getRequestTimeStamp()
    internal val requestCount: Int get() = getRequestCount()
    internal val retryCount: Int get() = getRetryCount()
    internal var revenue: Double get() = getRevenue(); set(value) = setRevenue(value)
    internal val showMultiplier: Double get() = getShowMultiplier()
    internal val trackAdType: String get() = getTrackAdType()
    /**
     * Forwards to _userAvgCpm.
     */
    internal var userAvgCpmAtRequest: String get() = getUserAvgCpmAtRequest(); set(value) = setUserAvgCpmAtRequest(value)
    internal val viewCount: Int get() = getViewCount()
    internal val viewTimeStamp: Long get() = getViewTimeStamp()
    internal var waterFallName: String get() = getWaterFallName(); set(value) = setWaterFallName(value)

    fun getName(): String {
        return _name
    }

    fun getMediationAdType(): Int {
        return _mediationAdType
    }

    fun getGamePlacement(): Int {
        return _gamePlacement
    }

    fun setGamePlacement(value: Int) {
        this._gamePlacement = value
    }

    /**
     * Sets the placement from the type code. For type 1, the name "INTERSTITIAL" or any name
     * containing lowercase "interstitial" gives 1, and "RV_BACKFILL" gives 3. Other type-1 names
     * keep their placement. Types 3 and 4 map to the same number, and every other type is left
     * unchanged.
     */
    fun resetGamePlacement() {
        when (getMediationAdType()) {
            // The substring test is case-sensitive, so "INTERSTITIAL_2" matches neither test and
            // keeps its placement, while "rewarded_interstitial" gets 1.
            1 -> if (getName() == "INTERSTITIAL" || getName()
                    .contains("INTERSTITIAL".lowercase(Locale.ROOT))
            ) {
                setGamePlacement(1)
            } else if (getName() == "RV_BACKFILL") {
                setGamePlacement(3)
            }

            3 -> setGamePlacement(3)
            4 -> setGamePlacement(4)
        }
    }

    fun getAdUnitId(): String {
        return _adUnitId
    }

    fun setAdUnitId(value: String) {
        this._adUnitId = value
    }

    fun getTrackAdType(): String {
        return _trackAdType
    }

    fun getMediationSource(): Int {
        return _mediationSource
    }

    fun getRequestTimeStamp(): Long {
        return _requestTimeStamp
    }

    /**
     * Each timestamp setter takes no argument and records the current time.
     */
    fun setRequestTimeStamp() {
        _requestTimeStamp = MediationUtil.currentTimestamp
    }

    fun getLoadTimeStamp(): Long {
        return _loadTimeStamp
    }

    fun setLoadTimeStamp() {
        _loadTimeStamp = MediationUtil.currentTimestamp
    }

    fun getViewTimeStamp(): Long {
        return _viewTimeStamp
    }

    fun setViewTimeStamp() {
        _viewTimeStamp = MediationUtil.currentTimestamp
    }

    fun setGameViewRequestTimeStamp() {
        _gameViewRequestTimeStamp = MediationUtil.currentTimestamp
    }

    fun getRevenueReceivedTimeStamp(): Long {
        return _revenueReceivedTimeStamp
    }

    fun setRevenueReceivedTimeStamp() {
        _revenueReceivedTimeStamp = MediationUtil.currentTimestamp
    }

    fun getClickTimeStamp(): Long {
        return _clickTimeStamp
    }

    fun setClickTimeStamp() {
        _clickTimeStamp = MediationUtil.currentTimestamp
    }


    fun getCloseTimeStamp(): Long {
        return _closeTimeStamp
    }

    fun setCloseTimeStamp() {
        _closeTimeStamp = MediationUtil.currentTimestamp
    }

    fun getRetryCount(): Int {
        return _retryCount
    }

    /**
     * Clearing the retry stamp as well makes getAdTimeSinceRetry return -1 until the next retry
     * request.
     */
    fun resetRetryCount() {
        _retryCount = 0;
        _retryTimeStamp = 0;
    }

    fun incRetryCount() {
        _retryCount++
    }

    fun getRequestCount(): Int {
        return _requestCount
    }

    fun incRequestCount() {
        _requestCount++
    }

    fun getRetryCountAtRequest(): Int {
        return _retryCountAtRequest
    }

    fun getViewCount(): Int {
        return _viewCount
    }

    fun incViewCount() {
        _viewCount++
    }

    fun getGameViewRequestCount(): Int {
        return _gameViewRequestCount
    }

    fun incGameViewRequestCount() {
        _gameViewRequestCount++
    }

    fun getLoadBucketIndex(): Int {
        return _reloadBucketCapIndex
    }

    fun setLoadBucketIndex(index: Int) {
        _reloadBucketCapIndex = index
    }

    fun resetReloadBucketRetryCount() {
        _reloadBucketRetryCount = 0
    }

    fun incReloadBucketRetryCount() {
        _reloadBucketRetryCount++
    }

    fun getReloadBucketRetryCount(): Int {
        return _reloadBucketRetryCount
    }

    fun getPreloadAdCountAtRequest(): Int {
        return _admobPreloadedAdAtRequest
    }

    fun setPreloadAdCountAtRequest(adCount: Int) {
        _admobPreloadedAdAtRequest = adCount
    }

    /**
     * Looks up unit day data by name and type day data by game placement. The placement must
     * therefore be final before this runs, or the type id comes from the wrong bucket.
     */
    fun setRequestIDs() {
        val adUnitDayData = AdmonMediation.instance.featureController.historicalClient.getAdUnitDayData(
            getName()
        )
        // A missing day record gives 0 rather than keeping the previous id.
        _adUnitRequestId = adUnitDayData?.requestCount ?: 0

        val adTypeDayData = AdmonMediation.instance.featureController.historicalClient.getAdTypeDayData(
            getGamePlacement()
        )
        _adTypeRequestId = adTypeDayData?.requestCount ?: 0
    }

    fun getAdTypeRequestId(): Int {
        return _adTypeRequestId
    }

    fun getAdUnitRequestId(): Int {
        return _adUnitRequestId
    }

    fun getLoadInProgress(): Boolean {
        return _loadInProgress
    }

    fun setLoadInProgress(value: Boolean) {
        this._loadInProgress = value
    }

    fun getLoaded(): Boolean {
        return _loaded
    }

    fun setLoaded(value: Boolean) {
        // Every change to the load flag is logged with the unit name, including repeated writes of
        // the same value.
        Logger.d("MultiMediation:", "adUnitLoaded: $_name:: $value")
        this._loaded = value
    }

    fun getRevenue(): Double {
        return _revenue
    }

    fun setRevenue(value: Double) {
        this._revenue = value
    }

    /**
     * Scales revenue by 1000; for example, revenue 0.0025 gives a CPM of 2.5.
     */
    fun getCpm(): Double {
        return _revenue * 1000
    }

    fun getCpmFloor(): String {
        return _cpmFloor
    }

    fun setCpmFloor(value: String) {
        this._cpmFloor = value
    }

    fun getCpmCeil(): String {
        return _cpmCeil
    }

    fun setCpmCeil(value: String) {
        this._cpmCeil = value
    }

    fun getCreativeId(): String {
        return _creativeId
    }

    fun setCreativeId(value: String) {
        this._creativeId = value
    }

    fun getAdReviewCreativeId(): String {
        return _adReviewCreativeId
    }

    fun setAdReviewCreativeId(value: String) {
        this._adReviewCreativeId = value
    }

    fun getLoadedNetwork(): String {
        return _loadedNetwork
    }

    fun setLoadedNetwork(value: String) {
        this._loadedNetwork = value
    }

    fun getWaterFallName(): String {
        return _waterFallName
    }

    fun setWaterFallName(value: String) {
        this._waterFallName = value
    }

    fun getNetworkPlacement(): String {
        return _networkPlacement
    }

    fun setNetworkPlacement(value: String) {
        this._networkPlacement = value
    }

    fun getDynamicBidTrackingData(): String {
        return _dynamicBidTrackingData;
    }

    // from trackdata, extract others
    fun setDynamicBidTrackingData(value: String) {
        _dynamicBidTrackingData = value;

        val fields = value.split("@");
        // With fewer than five fields, only the raw string is stored and the earlier parsed values
        // stay. An empty string splits into one field, and fields after the fifth are ignored.
        if (fields.size >= 5) {
            setUserAvgCpmAtRequest(fields[0]);
            setFloorType(fields[1])
            setCpmFloorMultiplier(fields[2])
            setCeilType(fields[3])
            setCpmCeilMultiplier(fields[4])
        }
    }

    fun getUserAvgCpmAtRequest(): String {
        return _userAvgCpm;
    }

    fun setUserAvgCpmAtRequest(average: String) {
        this._userAvgCpm = average;
    }

    fun getCpmCeilMultiplier(): String {
        return _cpmCeilMultiplier;
    }

    fun setCpmCeilMultiplier(value: String) {
        this._cpmCeilMultiplier = value;
    }

    fun getCpmFloorMultiplier(): String {
        return _cpmFloorMultiplier;
    }

    fun setCpmFloorMultiplier(value: String) {
        this._cpmFloorMultiplier = value;
    }

    fun getFloorType(): String {
        return _floorType;
    }

    fun setFloorType(type: String) {
        this._floorType = type;
    }

    fun getMultiplierType(): String {
        return _multiplierType;
    }

    fun setMultiplierType(type: String) {
        this._multiplierType = type;
    }

    fun getCeilType(): String {
        return _ceilType;
    }

    fun setCeilType(type: String) {
        this._ceilType = type;
    }

    fun getShowMultiplier(): Double {
        return _showMultiplier;
    }

    fun setShowMultiplier(multiplierValue: Double) {
        _showMultiplier = multiplierValue;
    }

    /**
     * Call this before each load request. The request counter and the retry snapshot update on
     * every path, and the historical client's onAdRequest is called for every request.
     */
    fun updateDataBeforeRequest(requestReason: String) {
        incRequestCount()
        _retryCountAtRequest = _retryCount
        AdmonMediation.instance.featureController.historicalClient.onAdRequest(getName())
        // A first or fresh request adds to the historical request count and then reads the request
        // ids, so the ids reflect the counts as they stand after that increment.
        if ("retry_request" != requestReason) {
            AdmonMediation.instance.featureController.historicalClient.incRequestCount(
                getName(),
                getGamePlacement()
            )
            setRequestIDs()
        } else {
            // A retry skips the historical increment and the id refresh and only stamps the retry
            // time.
            _retryTimeStamp = MediationUtil.currentTimestamp;
        }
    }

    /**
     * Elapsed time is in the units of MediationUtil.currentTimestamp; -1 means no request has been
     * stamped yet.
     */
    fun getAdTimeSinceRequest(): Long {
        if (_requestTimeStamp == 0L) return -1
        return MediationUtil.currentTimestamp - _requestTimeStamp
    }

    fun getAdTimeSinceRetry(): Long {
        if (_retryTimeStamp == 0L) return -1
        return MediationUtil.currentTimestamp - _retryTimeStamp
    }

    fun getAdTimeSinceLoad(): Long {
        if (_loadTimeStamp == 0L) return -1
        return MediationUtil.currentTimestamp - _loadTimeStamp
    }

    fun getAdTimeSinceView(): Long {
        if (_viewTimeStamp == 0L) return -1
        return MediationUtil.currentTimestamp - _viewTimeStamp
    }

    fun getAdTimeSinceGameViewRequest(): Long {
        if (_gameViewRequestTimeStamp == 0L) return -1
        return MediationUtil.currentTimestamp - _gameViewRequestTimeStamp
    }

    /**
     * Clears the floor type, multiplier and price back to their defaults and stores the user's
     * historic CPM as plain decimal text, without exponent notation.
     */
    fun setNoFloor(userHistoricCpm: Double) {
        setFloorType("no_floor");
        setCpmFloorMultiplier("0.0")
        setCpmFloor("0.0");
        setUserAvgCpmAtRequest(MediationUtil.toNonScientificString(userHistoricCpm));
    }

    /**
     * Mirrors setNoFloor for the ceiling but leaves the user average untouched.
     */
    fun setNoCeil() {
        setCeilType("no_ceil");
        setCpmCeilMultiplier("0.0")
        setCpmCeil("0.0");
    }
}
