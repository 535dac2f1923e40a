/*
 * Exercises the ad SDK's plugin pieces against StubServer. It covers the redirect-token
 * clickthrough, playback event posting, the volume observer that skips a skippable ad, and the
 * routing of errors to the host. The host callback interface is a dynamic proxy that records each
 * call in calls, so assertions can compare exact call sequences. setUp registers the proxy and
 * stops any ad, and tearDown resets the static volume threshold, because both kinds of state
 * persist across tests in the same process.
 */
package com.evtavio.sdk.plugin

import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.provider.Settings
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.evtavio.sdk.data.requests.EventDevice
import com.evtavio.sdk.data.requests.Session
import com.evtavio.sdk.enums.BannerSize
import com.evtavio.sdk.enums.LanguageType
import com.evtavio.sdk.enums.Placement
import com.evtavio.sdk.plugin.volumeManager.AndroidEvtavioApi
import com.evtavio.sdk.utils.Util
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubserver.StubServer
import java.lang.reflect.Proxy

/** The EvtaVio SDK pieces against the EvtaVio server stand-in. */
@RunWith(RobolectricTestRunner::class)
class EvtavioSdkTest {
    private lateinit var activity: Activity
    private val calls = mutableListOf<String>()

    /** The host's AdsCallBack: each call as "name" or "name:text". */
    private val host = Proxy.newProxyInstance(AdsCallBack::class.java.classLoader, arrayOf(AdsCallBack::class.java)) { _, method, args ->
        calls += method.name + (args?.singleOrNull()?.let { if (it is String) ":$it" else "" } ?: "")
        null
    } as AdsCallBack

    @Before
    fun setUp() {
        StubServer.start()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Each call builds a new EvtavioPlugin, so the callbacks and ad state these tests depend
        // on live outside any one instance.
        EvtavioPlugin().initCallbacks(host)
        // A fresh process: no ad or request left by an earlier test.
        EvtavioPlugin().stopAd()
        // Stopping an ad may itself call the host, so the list is cleared afterwards to start each
        // test empty.
        calls.clear()
    }

    @After
    fun tearDown() {
        // Zero undoes the 0.3 threshold that the volume test sets.
        Util.volumeThresholdForCurrentAd = 0f
    }

    /**
     * Only the API key varies between tests, and it is empty in the error test to provoke a 401.
     */
    private fun init(apiKey: String) = EvtavioPlugin().init(apiKey, "app-1", activity, true, LanguageType.JAVA)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun play() {
        EvtavioPlugin().getRequestAndPlayAd(
            activity, TextView(activity), TextView(activity), TextView(activity), ProgressBar(activity), TextView(activity),
            ImageView(activity), ImageView(activity), Placement.SKIPPABLE, BannerSize.MEDIUM_RECTANGLE
        )
        idle()
        // The recorded calls are the failure message, showing what the host got if playback never
        // started.
        assertTrue(calls.toString(), calls.contains("onAdPlaybackStarted"))
    }

    @Test
    fun clickthroughOpensTheBrowserOnTheFetchedRedirectToken() = runBlocking<Unit> {
        init("key-1")
        RedirectTokenClickthrough().openRedirectClickthrough(ControllerInternalNetwork(), "ad-7", activity)

        // The newest request to that path is taken, since earlier requests may already be
        // recorded.
        val asked = StubServer.received().last { it.path == "/v2/ads/ad-7/redirect-token" }
        assertEquals("key-1", asked.headers["x-api-key"]!![0])
        // The expected URL uses a second fetch's token, so this assertion holds only if the server
        // returns the same token for ad-7 each time.
        val token = FetchRedirectToken().fetchRedirectToken("ad-7").body()!!.redirectToken!!
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://api.evtavio.example/v2/ads/ad-7/clickthrough?redirect_token=$token", browser.dataString)
        // Launched from an Activity, the browser intent carries no FLAG_ACTIVITY_NEW_TASK.
        assertEquals(0, browser.flags and Intent.FLAG_ACTIVITY_NEW_TASK)

        // From a context that is not an Activity the browser gets a task of its own.
        RedirectTokenClickthrough().openRedirectClickthrough(ControllerInternalNetwork(), "ad-7", activity.application)
        assertTrue(shadowOf(activity.application).nextStartedActivity.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun playbackEventsReachTheServerWithTheBodyTheCodeBuilds() = runBlocking<Unit> {
        init("key-1")
        // The body serialises field names in snake_case, and the volume 0.5f appears as 0.5.
        val response = SendPlaybackEvents().sendPlaybackEvents("ad-7", Session("s-1", "app-1"), "impression", EventDevice("android", "15", 0.5f))

        assertEquals(201, response.code())
        val sent = StubServer.received().last { it.path == "/v2/ads/ad-7/events" }
        assertEquals("key-1", sent.headers["x-api-key"]!![0])
        assertEquals(
            "{\"session\":{\"session_id\":\"s-1\",\"app_id\":\"app-1\"},\"event_type\":\"impression\","
                + "\"device\":{\"platform\":\"android\",\"os_version\":\"15\",\"volume\":0.5}}",
            sent.body
        )
    }

    @Test
    fun volumeLoweredBelowTheAdsThresholdSkipsTheSkippableAd() {
        init("key-1")
        play()
        // The threshold is raised only after playback has started, and tearDown resets it.
        Util.volumeThresholdForCurrentAd = 0.3f
        val audio = activity.getSystemService(AudioManager::class.java)!!

        // Android tells the settings observers of each volume change.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        activity.contentResolver.notifyChange(Settings.System.CONTENT_URI, null)
        idle()
        // Going by the assertions, volume 7 stays above the 0.3 threshold and 2 falls below it.
        assertFalse(calls.contains("onAdPlaybackSkipped"))

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0)
        activity.contentResolver.notifyChange(Settings.System.CONTENT_URI, null)
        idle()
        // The skip must be the most recent host call.
        assertEquals("onAdPlaybackSkipped", calls.last())
    }

    @Test
    fun aVolumeChangeBeforeAnyAdViewIsAddedIsIgnored() {
        // With Util.list empty, no ad view is registered when the observer starts.
        Util.list.clear()
        AndroidEvtavioApi().start(activity.applicationContext)

        activity.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_MUSIC, 11, 0)
        activity.contentResolver.notifyChange(Settings.System.CONTENT_URI, null)
        idle()
        // The observer fires, but with no view registered nothing reaches the host.
        assertEquals(emptyList<String>(), calls)
    }

    @Test
    fun errorsReachTheHostByTheirKind() = runBlocking<Unit> {
        // Without an API key the server answers 401: no browser, the host gets the error.
        init("")
        RedirectTokenClickthrough().openRedirectClickthrough(ControllerInternalNetwork(), "ad-7", activity)
        assertNull(shadowOf(activity).nextStartedActivity)
        // The host receives the server's reason phrase after "error:".
        assertEquals(listOf("error:Unauthorized"), calls)

        // The ad API's status codes fail the ad request by name; other codes are ignored.
        calls.clear()
        // 204 counts as a failure, meaning no ad. Six codes give five calls, in input order,
        // because 500 maps to none.
        for (code in listOf(429, 204, 401, 400, 404, 500)) ErrorManager().handleAdErrors(code, "from the server")
        idle()
        assertEquals(
            listOf("FREQUENCY_CAP_REACHED", "NO_AD_AVAILABLE", "INCORRECT_API", "INVALID_REQUEST_BODY", "AD_NOT_FOUND")
                .map { "onAdRequestFailed:$it" },
            calls
        )

        // Other errors are logged with their message, or by code alone.
        ErrorManager().handleErrors(404, "Not Found")
        ErrorManager().handleErrors(500, null)
        // A null message logs the code alone; takeLast(2) skips earlier lines under the same tag.
        assertEquals(listOf("404 - Not Found", "500"), ShadowLog.getLogsForTag(Util.ERROR_LOG).map { it.msg }.takeLast(2))
    }
}
