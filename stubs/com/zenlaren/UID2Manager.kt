// Stand-in for the UID2 SDK's manager (com.zenlaren.UID2Manager). Called members only; state is kept in memory.
// generateIdentity POSTs {"email_hash","subscription_id","public_key","timestamp"} as JSON to
// <serverUrl>/v2/token/client-generate through the SDK's DefaultNetworkSession and reads
// {"status":"success"|"optout","body":{"advertising_token","refresh_token","identity_expires","refresh_expires"}};
// callbacks run on the main thread.
package com.zenlaren

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zenlaren.data.IdentityRequest
import com.zenlaren.data.IdentityStatus
import com.zenlaren.data.UID2Identity
import com.zenlaren.network.DefaultNetworkSession
import com.zenlaren.network.NetworkRequest
import com.zenlaren.network.NetworkRequestType
import com.zenlaren.network.NetworkSession
import org.json.JSONObject
import java.io.IOException
import java.net.URL
import kotlin.concurrent.thread

class UID2Manager private constructor(
    private val serverUrl: String,
    private val session: NetworkSession,
) {
    sealed class GenerateIdentityResult {
        object Success : GenerateIdentityResult()
        data class Error(val ex: Throwable) : GenerateIdentityResult()
    }

    private val lock = Any()
    private var initialized = false
    private var onInitialized: (() -> Unit)? = null

    var currentIdentity: UID2Identity? = null
        private set

    var currentIdentityStatus: IdentityStatus = IdentityStatus.NO_IDENTITY
        private set

    /** The advertising token of the current identity while it is established and not expired. */
    val advertisingToken: String?
        get() {
            val identity = currentIdentity ?: return null
            if (currentIdentityStatus != IdentityStatus.ESTABLISHED) return null
            if (isExpired(identity.identityExpires)) {
                currentIdentityStatus = IdentityStatus.EXPIRED
                return null
            }
            return identity.advertisingToken
        }

    fun setOnInitialized(listener: (() -> Unit)?) {
        val runNow = synchronized(lock) {
            onInitialized = listener
            initialized
        }
        if (runNow && listener != null) {
            postMain { listener() }
        }
    }

    /**
     * Nothing in this stub ever refreshes the identity, whereas the UID2 SDK renews it with the
     * refresh token before it expires.
     */
    fun setIdentity(identity: UID2Identity) {
        currentIdentity = identity
        currentIdentityStatus = if (isExpired(identity.refreshExpires)) IdentityStatus.EXPIRED else IdentityStatus.ESTABLISHED
    }

    fun generateIdentity(
        identityRequest: IdentityRequest,
        subscriptionId: String,
        publicKey: String,
        onResult: (GenerateIdentityResult) -> Unit,
    ) {
        thread(name = "uid2-generate-identity") {
            val result = try {
                requestIdentity(identityRequest, subscriptionId, publicKey)
                GenerateIdentityResult.Success
            } catch (e: Exception) {
                GenerateIdentityResult.Error(e)
            }
            postMain { onResult(result) }
        }
    }

    /**
     * This stub posts the hashed email as plain JSON, whereas the UID2 SDK encrypts the
     * client-generate request before sending it.
     */
    private fun requestIdentity(identityRequest: IdentityRequest, subscriptionId: String, publicKey: String) {
        val payload = JSONObject()
            .put(
                when (identityRequest) {
                    is IdentityRequest.EmailHash -> "email_hash"
                },
                identityRequest.value,
            )
            .put("subscription_id", subscriptionId)
            .put("public_key", publicKey)
            .put("timestamp", System.currentTimeMillis())
        val response = session.loadData(
            URL(serverUrl.trimEnd('/') + "/v2/token/client-generate"),
            NetworkRequest(NetworkRequestType.POST, mapOf("Content-Type" to "application/json"), payload.toString()),
        )
        if (!NetworkSession.isSuccess(response.code)) {
            throw IOException("client-generate failed: HTTP ${response.code} ${response.data}")
        }
        val reply = JSONObject(response.data)
        when (val status = reply.optString("status")) {
            "success" -> {
                val body = reply.getJSONObject("body")
                setIdentity(
                    UID2Identity(
                        advertisingToken = body.getString("advertising_token"),
                        refreshToken = body.optString("refresh_token"),
                        identityExpires = body.optLong("identity_expires"),
                        refreshExpires = body.optLong("refresh_expires"),
                    )
                )
            }
            "optout" -> {
                currentIdentity = null
                currentIdentityStatus = IdentityStatus.OPT_OUT
            }
            else -> throw IOException("client-generate answered status '$status'")
        }
    }

    private fun markInitialized() {
        val listener = synchronized(lock) {
            initialized = true
            onInitialized
        }
        listener?.invoke()
    }

    companion object {
        @Volatile
        private var instance: UID2Manager? = null

        @JvmStatic
        @Throws(InitializationException::class)
        fun init(context: Context, serverUrl: String) {
            val manager = synchronized(this) {
                if (instance != null) {
                    throw InitializationException("UID2Manager is already initialized")
                }
                UID2Manager(serverUrl, DefaultNetworkSession()).also { instance = it }
            }
            postMain { manager.markInitialized() }
        }

        @JvmStatic
        fun getInstance(): UID2Manager =
            instance ?: throw IllegalStateException("UID2Manager.init has not been called")

        private fun isExpired(expiresAtMillis: Long): Boolean =
            expiresAtMillis > 0 && expiresAtMillis <= System.currentTimeMillis()

        private fun postMain(block: () -> Unit) {
            Handler(Looper.getMainLooper()).post(block)
        }
    }
}
