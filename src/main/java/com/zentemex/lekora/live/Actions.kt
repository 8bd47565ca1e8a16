/*
 * Builds the suspend blocks that AppController runs for jobs with their own checks. Where a block
 * checks its input, it throws ApiException with a message for the user before any request is made,
 * then calls the API and leaves its result on the controller. Sign-up stores the trimmed,
 * lowercased email and the trimmed invite code before the request, and only after it succeeds
 * moves to the Waiting page and starts polling for confirmation. Opening a notification marks it
 * read, then opens a referral when its kind is "referral" and its quote id is found among the
 * loaded or freshly fetched referrals; otherwise it opens the project thread.
 */
package com.zentemex.lekora.live

import org.json.JSONArray
import org.json.JSONObject

/** The suspend blocks AppController hands to launch, one for each job that has its own rules. */
internal fun signUpAction(email: String, password: String, confirmation: String, code: String, controller: AppController): suspend () -> Unit = {
    if (email.isBlank()) throw ApiException("Enter your email address.")
    if (password != confirmation) throw ApiException("The passwords do not match.")
    controller.inviteCode = code.trim()
    controller.pendingEmail = email.trim().lowercase()
    controller.pendingPassword = password
    controller.email = controller.pendingEmail
    controller.api.signUp(controller.pendingEmail, password)
    controller.page = Page.Waiting
    controller.startConfirmationPoll()
}

/**
 * Adds nothing of its own: it only defers the call to performAddTrustedPro until the block runs.
 */
internal fun addTrustedProAction(business: String, contact: String, service: String, phone: String, email: String, controller: AppController): suspend () -> Unit = {
    controller.performAddTrustedPro(business, contact, service, phone, email)
}

/**
 * && binds tighter than ||, so the check fails on a blank name or when email and phone are both
 * blank; a name with only a phone passes.
 */
internal fun createAgentInviteAction(name: String, email: String, phone: String, message: String, controller: AppController): suspend () -> Unit = {
    if (name.isBlank() || email.isBlank() && phone.isBlank()) throw ApiException("Enter a name and a phone or email.")
    val created = controller.api.rpcObject("create_agent_invite", JSONObject().put("p_name", name.trim()).put("p_email", email.trim()).put("p_phone", phone.trim()).put("p_message", message.trim()))
    controller.preparedAgentInvite = JSONObject().put("name", name.trim()).put("email", email.trim()).put("phone", phone.trim())
        .put("message", message.trim()).put("code", created.getString("code")).put("url", created.getString("url"))
}

/** Marks the notification read, then opens its referral (for a pro's new referral) or its thread. */
internal fun openNotificationAction(item: JSONObject, controller: AppController): suspend () -> Unit = {
    controller.api.rpc("mark_notification_read", JSONObject().put("p_id", item.getString("id")))
    val quote = item.getString("quote_id")
    // A referral still waiting for an answer opens as a referral; anything else opens its thread.
    val referral = if (item.optString("kind") != "referral") null
        else controller.referrals.firstOrNull { it.optString("id") == quote }
            ?: objects(controller.api.rpcArray("pro_referral_invites")).firstOrNull { it.optString("id") == quote }
    if (referral != null) controller.openReferral(referral) else controller.openProjectSuspend(quote)
}

/**
 * Details may be blank and the service is sent untrimmed; the chosen vendor ids go as a JSON
 * array, and the server's answer becomes preparedInvite.
 */
internal fun prepareProjectAction(homeowner: String, phone: String, address: String, service: String, details: String, controller: AppController, selectedVendorIds: Set<String>): suspend () -> Unit = {
    if (listOf(homeowner, phone, address, service).any { it.isBlank() }) throw ApiException("Enter the homeowner, phone, address and service.")
    controller.preparedInvite = controller.api.rpcObject(
        "prepare_homeowner_invite",
        JSONObject().put("p_homeowner", homeowner.trim()).put("p_phone", phone.trim()).put("p_address", address.trim())
            .put("p_service", service).put("p_details", details.trim()).put("p_vendors", JSONArray(selectedVendorIds.toList()))
    )
}
