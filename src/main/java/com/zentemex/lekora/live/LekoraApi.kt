package com.zentemex.lekora.live

import android.content.Context
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Entries that are not objects are skipped, so the list can be shorter than the array.
 */
fun objects(array: JSONArray): List<JSONObject> = (0 until array.length()).mapNotNull { array.optJSONObject(it) }

/** The signed-in session, kept in private shared preferences. */
class SessionVault(val context: Context) {
    private val prefs = context.getSharedPreferences("lekora-session", Context.MODE_PRIVATE)

    /**
     * Stored text that does not parse, or that lacks access, refresh or expires, yields null, as
     * if signed out.
     */
    fun load(): LekoraApi.Session? = prefs.getString("session", null)?.let { text ->
        runCatching { JSONObject(text).let { LekoraApi.Session(it.getString("access"), it.getString("refresh"), it.getLong("expires"), it.optString("email")) } }.getOrNull()
    }

    fun save(session: LekoraApi.Session?) {
        prefs.edit().apply {
            if (session == null) remove("session")
            else putString("session", JSONObject().put("access", session.accessToken).put("refresh", session.refreshToken).put("expires", session.expiresAt).put("email", session.email).toString())
        }.apply()
    }
}

/** Speaks to the backend: auth under /auth/v1, RPC and table reads under /rest/v1. */
class LekoraApi(private val vault: SessionVault) {
    data class Session(val accessToken: String, val refreshToken: String, val expiresAt: Long, val email: String)

    /**
     * The backend address is a string resource looked up by name; a trailing slash is trimmed so
     * that each path, which starts with '/', joins without doubling it.
     */
    private val base = vault.context.run { getString(resources.getIdentifier("backend_url", "string", packageName)) }.trimEnd('/')

    var session: Session? = vault.load()
        private set

    fun install(value: Session?) { session = value; vault.save(value) }

    /**
     * expires_in is in seconds and defaults to 3600: a reply of 3600 sets expiresAt to one hour
     * after now, in milliseconds.
     */
    private fun start(json: JSONObject) = Session(
        json.getString("access_token"), json.getString("refresh_token"),
        System.currentTimeMillis() + json.optLong("expires_in", 3600) * 1000,
        json.optJSONObject("user")?.optString("email").orEmpty()
    ).also(::install)

    private suspend fun call(method: String, path: String, body: Any? = null): Any? = withContext(Dispatchers.IO) {
        val connection = URL(base + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.setRequestProperty("Content-Type", "application/json")
            // Sent only when a session exists; auth calls made before sign-in go without it.
            session?.let { connection.setRequestProperty("Authorization", "Bearer ${it.accessToken}") }
            if (body != null) { connection.doOutput = true; connection.outputStream.use { it.write(body.toString().toByteArray()) } }
            val status = connection.responseCode
            val text = (if (status in 200..299) connection.inputStream else connection.errorStream)?.use { it.readBytes().decodeToString() }.orEmpty()
            // Empty text and a JSON null both give a null result; otherwise the value is whatever
            // JSON value the reply holds.
            val value = if (text.isBlank()) null else JSONTokener(text).nextValue().takeIf { it != JSONObject.NULL }
            if (status !in 200..299) {
                val error = value as? JSONObject
                // The first non-blank field among message, msg and error_description becomes the
                // exception's text; otherwise a generic text carries the status.
                val message = listOf("message", "msg", "error_description").firstNotNullOfOrNull { key -> error?.optString(key)?.takeIf { it.isNotBlank() } }
                throw ApiException(message ?: "The request failed ($status).", status)
            }
            value
        } finally { connection.disconnect() }
    }

    suspend fun signUp(email: String, password: String) { call("POST", "/auth/v1/signup", JSONObject().put("email", email).put("password", password)) }

    suspend fun resend(email: String) { call("POST", "/auth/v1/resend", JSONObject().put("type", "signup").put("email", email)) }

    suspend fun signIn(email: String, password: String) {
        start(call("POST", "/auth/v1/token?grant_type=password", JSONObject().put("email", email.trim().lowercase()).put("password", password)) as JSONObject)
    }

    /** True while a session is usable; an expired one is renewed, and one that can't be is dropped. */
    suspend fun refresh(): Boolean {
        val current = session ?: return false
        // A session with more than a minute left is kept as it is: one expiring 90 seconds from
        // now returns true without a request.
        if (current.expiresAt > System.currentTimeMillis() + 60_000) return true
        return try {
            start(call("POST", "/auth/v1/token?grant_type=refresh_token", JSONObject().put("refresh_token", current.refreshToken)) as JSONObject)
            true
        } catch (failure: ApiException) {
            // A 4xx answer clears the session and returns false; other failures propagate with the
            // session kept.
            if (failure.status in 400..499) { install(null); false } else throw failure
        }
    }

    suspend fun user(): JSONObject = call("GET", "/auth/v1/user") as JSONObject

    suspend fun signOut() {
        // A failed logout request is ignored; the local session is cleared regardless.
        runCatching { call("POST", "/auth/v1/logout") }
        install(null)
    }

    /**
     * Any answer that is not a string gives an empty role.
     */
    suspend fun role(): String = rpc("current_role") as? String ?: ""

    suspend fun redeemPendingHomeowner(code: String?) { code?.let { rpc("redeem_homeowner_invite", JSONObject().put("p_code", it)) } }

    suspend fun redeemAgent(code: String?) { code?.let { rpc("redeem_agent_invite", JSONObject().put("p_code", it)) } }

    suspend fun rpc(name: String, args: JSONObject = JSONObject()): Any? = call("POST", "/rest/v1/rpc/$name", args)

    suspend fun rpcArray(name: String, args: JSONObject = JSONObject()): JSONArray = rpc(name, args) as? JSONArray ?: JSONArray()

    /**
     * Unlike rpcArray, which falls back to an empty array, a missing object here is an error.
     */
    suspend fun rpcObject(name: String, args: JSONObject = JSONObject()): JSONObject =
        rpc(name, args) as? JSONObject ?: throw ApiException("The server sent no answer for $name.")

    /**
     * The user id is URL-encoded into the filter, and only the first matching row is used.
     */
    suspend fun workspace(userId: String): JSONObject =
        (call("GET", "/rest/v1/agent_workspaces?user_id=eq.${URLEncoder.encode(userId, "UTF-8")}&select=payload,revision") as JSONArray).optJSONObject(0)
            ?: throw ApiException("This account has no agent workspace.")

    suspend fun markInviteSent(inviteUrl: String) {
        rpcObject("mark_homeowner_invite_sent", JSONObject().put("p_token", Uri.parse(inviteUrl).getQueryParameter("token")))
    }

    companion object {
        /**
         * Matches the 8-4-4-4-12 hex layout; matches needs the whole id to fit, so any extra text
         * rejects the link.
         */
        private val uuid = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")

        /** The thread id of a quote link, lekora://quote?id=<uuid>; null for any other link. */
        fun quoteId(uri: Uri): String? =
            uri.takeIf { it.scheme == "lekora" && it.host == "quote" }?.getQueryParameter("id")?.takeIf { uuid.matches(it) }

        /** The session a lekora://auth confirmation link carries in its fragment, or null. */
        fun confirmation(uri: Uri): Session? {
            if (uri.scheme != "lekora" || uri.host != "auth") return null
            // The fields come from the fragment, or from the query when there is no fragment,
            // parsed as the query of a hierarchical URI so that getQueryParameter can read them.
            val fields = Uri.parse("https://local.invalid/?${uri.fragment ?: uri.query.orEmpty()}")
            val access = fields.getQueryParameter("access_token")?.takeIf { it.isNotBlank() } ?: return null
            val refresh = fields.getQueryParameter("refresh_token")?.takeIf { it.isNotBlank() } ?: return null
            // A missing or non-numeric expires_in counts as 3600 seconds; the email is left blank.
            val expires = fields.getQueryParameter("expires_in")?.toLongOrNull() ?: 3600
            return Session(access, refresh, System.currentTimeMillis() + expires * 1000, "")
        }
    }
}
