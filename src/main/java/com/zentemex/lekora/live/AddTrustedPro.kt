/*
 * Adds a service provider to the signed-in agent's workspace vendor list and, if the provider is
 * not already onboarded, prepares an invitation link. The contact is first matched against
 * onboarded vendors. A vendor entry is then reused or created in a copy of the workspace payload,
 * saved with the workspace revision, and the workspace is reloaded. Matched providers end on the
 * home page and resume the pro queue. Others get a server-prepared invite link that is checked
 * against a client token before the ready page is shown.
 */
package com.zentemex.lekora.live

import android.net.Uri
import android.util.Base64
import androidx.lifecycle.lifecycleScope
import java.security.SecureRandom
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun AppController.performAddTrustedPro(
    business: String,
    contact: String,
    service: String,
    phone: String,
    email: String
) {
    // Because && binds tighter than ||, this fails only when phone and email are both blank, so
    // either one is enough.
    if (business.isBlank() || contact.isBlank() || service.isBlank() || phone.isBlank() && email.isBlank()) throw ApiException("Enter a business, contact, phone or email, and service.")
    val matched = api.rpcArray("match_onboarded_vendors", JSONObject().put("p_contacts", JSONArray().put(JSONObject().put("email", email.trim()).put("phone", phone.trim())))).optJSONObject(0)
    val workspace = agentWorkspace ?: api.workspace(api.user().getString("id"))
    // Re-parsing the serialized payload gives a separate copy, so the cached workspace stays
    // unchanged until the save succeeds.
    val payload = JSONObject(workspace.getJSONObject("payload").toString())
    val data = payload.getJSONObject("data")
    val vendors = data.optJSONArray("vendors") ?: JSONArray().also { data.put("vendors", it) }
    // A blank id or the literal text "null" counts as no match.
    val onboardingId = matched?.optString("vendor_id")?.takeIf { it.isNotBlank() && it != "null" }
    // Reuse a local vendor entry with the same email or phone before creating a new id
    val vendorId = onboardingId ?: (0 until vendors.length()).mapNotNull { vendors.optJSONObject(it) }.firstOrNull { email.isNotBlank() && it.optString("email").equals(email.trim(), true) || phone.isNotBlank() && it.optString("phone") == phone.trim() }?.optString("id") ?: UUID.randomUUID().toString()
    // When the id came from a local entry this is true, so nothing is saved and the workspace is
    // not reloaded.
    val exists = (0 until vendors.length()).any { vendors.optJSONObject(it)?.optString("id") == vendorId }
    if (!exists) {
        vendors.put(JSONObject()
            .put("id", vendorId)
            .put("business", matched?.optString("business_name")?.takeIf { it.isNotBlank() } ?: business.trim())
            .put("contact", matched?.optString("contact_name")?.takeIf { it.isNotBlank() } ?: contact.trim())
            .put("phone", matched?.optString("phone")?.takeIf { it.isNotBlank() } ?: phone.trim())
            .put("email", matched?.optString("email")?.takeIf { it.isNotBlank() } ?: email.trim())
            .put("website", matched?.optString("website").orEmpty())
            .put("service", matched?.optJSONArray("services")?.optString(0)?.takeIf { it.isNotBlank() } ?: service)
            .put("additionalServices", JSONArray())
            .put("photos", JSONArray())
            .put("onboardingStatus", if (onboardingId != null) "Approved" else "Ready to Invite")
            .put("invitationSentAt", JSONObject.NULL))
        // The save sends the revision the payload was read at and a fresh mutation id. The reload
        // then replaces agentWorkspace with the saved state.
        api.rpc("save_agent_workspace", JSONObject().put("p_payload", payload).put("p_revision", workspace.getLong("revision")).put("p_mutation_id", UUID.randomUUID().toString()))
        agentWorkspace = api.workspace(api.user().getString("id"))
    }
    if (onboardingId != null) {
        notice = "Trusted Pro added to your network."
        page = Page.Home
        // The queue continues in a separately launched coroutine after a 100 ms delay, so this
        // function returns first.
        if (proQueue.isNotEmpty()) activity.lifecycleScope.launch { delay(100); continueProQueue() }
        return
    }
    // Random client token; the returned invite link must carry it to be trusted
    val token = ByteArray(32).also(SecureRandom()::nextBytes).let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }
    val prepared = api.rpcObject(
        "prepare_vendor_invitation",
        JSONObject().put("p_vendor_id", vendorId).put("p_client_token", token).put("p_vendor", JSONObject().put("business_name", business.trim()).put("contact_name", contact.trim()).put("phone", phone.trim()).put("email", email.trim()).put("website", ""))
    )
    val inviteUrl = prepared.getString("invite_url")
    val inviteUri = Uri.parse(inviteUrl)
    // The 32 random bytes encode to 43 URL-safe characters. The link must use https and contain
    // exactly that token after "/vendor/?token=".
    if (inviteUri.scheme != "https" || !inviteUrl.contains("/vendor/?token=$token")) throw ApiException("The invitation link could not be verified.")
    // The ready page reads the entered contact values and the verified link from here.
    preparedProInvite = JSONObject().put("id", vendorId).put("phone", phone.trim()).put("email", email.trim()).put("business", business.trim()).put("url", inviteUrl)
    page = Page.ProInviteReady
}
