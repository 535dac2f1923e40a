/*
 * Checks DefaultNetworkSession.loadData against StubServer for the operator host. GET and POST
 * requests carry their headers and body out, and the response code and body come back as a
 * NetworkResponse. HTTP errors keep both their status and their body, while a host that cannot be
 * reached yields a bare 500.
 */
package com.zenlaren.network

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer
import java.net.URL

/** The UID2 SDK's network session against the UID2 operator stand-in. */
@RunWith(RobolectricTestRunner::class)
class DefaultNetworkSessionTest {
    private val operator = "https://operator-integ.uid.example"

    @Before
    fun startServer() = StubServer.start()

    /**
     * The newest matching request is used, so earlier requests to the same method and path do not
     * count.
     */
    private fun received(method: String, path: String) =
        StubServer.received().last { it.host == "operator-integ.uid.example" && it.method == method && it.path == path }

    @Test
    fun getAndPostGoOutAndTheirAnswersComeBack() {
        val session = DefaultNetworkSession()
        // The file put at this path is the exact body the GET must return.
        StubServer.putFile("operator-integ.uid.example", "/ops/healthcheck", "{\"status\":\"healthy\"}".toByteArray())

        val got = session.loadData(URL("$operator/ops/healthcheck"), NetworkRequest(NetworkRequestType.GET, mapOf("X-Client" to "game-1")))
        assertEquals(NetworkResponse(200, "{\"status\":\"healthy\"}"), got)
        val get = received("GET", "/ops/healthcheck")
        // Accept: application/json is present although the request did not set it; X-Client is
        // passed through as given.
        assertEquals(listOf("application/json"), get.headers["Accept"])
        assertEquals(listOf("game-1"), get.headers["X-Client"])

        val payload = "{\"email_hash\":\"tMmiiTI7IaAcPpQPFQ65uMVCWH8av9jw4cwf/F5HVRQ=\",\"subscription_id\":\"sub-1\",\"public_key\":\"pk-1\",\"timestamp\":1}"
        val posted = session.loadData(
            URL("$operator/v2/token/client-generate"),
            NetworkRequest(NetworkRequestType.POST, mapOf("Content-Type" to "application/json"), payload)
        )
        assertEquals(200, posted.code)
        assertEquals("success", JSONObject(posted.data).getString("status"))
        // Only the token's length of 64 characters is checked, not its value.
        assertEquals(64, JSONObject(posted.data).getJSONObject("body").getString("advertising_token").length)
        // The server must receive the POST payload unchanged.
        assertEquals(payload, received("POST", "/v2/token/client-generate").body)
    }

    @Test
    fun anHttpErrorKeepsItsStatusAndBodyAndAnIOExceptionIs500() {
        val session = DefaultNetworkSession()
        assertEquals(
            NetworkResponse(404, "Not found: operator-integ.uid.example/v2/none"),
            session.loadData(URL("$operator/v2/none"), NetworkRequest(NetworkRequestType.GET))
        )
        // The empty JSON body lacks email_hash, so the server answers 400 and the JSON reason is
        // kept as the data.
        assertEquals(
            NetworkResponse(400, "{\"status\":\"client_error\",\"message\":\"No value for email_hash\"}"),
            session.loadData(URL("$operator/v2/token/client-generate"), NetworkRequest(NetworkRequestType.POST, data = "{}"))
        )
        // A host that does not resolve: the IOException comes back as 500.
        assertEquals(
            NetworkResponse(500),
            session.loadData(URL("https://unknown.uid.example/v2/token/client-generate"), NetworkRequest(NetworkRequestType.POST, data = "{}"))
        )
    }
}
