/*
 * Keeps the app's screen state in Compose-observable properties and turns user actions and
 * incoming links into calls on the API client in api. Most actions go through the private launch
 * wrapper, which runs one action at a time on the activity's lifecycle scope, toggles busy and
 * turns any exception into the error text. After sign-in, completeAccount redeems any pending
 * invitation and hands off to enterAccount, which reads the role, picks the first page and loads
 * data through refreshAll. refreshAll reloads the lists and, while a project is open, its
 * conversation through loadProject; startForeground repeats it six seconds after each run until
 * stopForeground cancels the loop. Invitation codes, agent tokens and a quote id from a link are
 * held until the account is ready, then cleared once used.
 */
package com.zentemex.lekora.live

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every coroutine here runs on this activity's lifecycle scope, so when that scope ends, polling,
 * refreshes and running actions stop with it.
 */
class AppController(internal val activity: ComponentActivity) {
    var page by mutableStateOf(Page.Role)
        internal set
    /**
     * Empty until enterAccount reads it from the server. refreshAll empties it again when the
     * session cannot be refreshed, and the foreground loop skips refreshing while it is blank.
     */
    var role by mutableStateOf(""); private set
    /**
     * completeAccount reads this to decide whether to redeem an agent invitation.
     */
    var selectedRole by mutableStateOf("agent"); private set
    var creating by mutableStateOf(false)
    var busy by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var notice by mutableStateOf<String?>(null)
        internal set
    var email by mutableStateOf("")
    var inviteCode by mutableStateOf("")
    /**
     * Replaced as a whole on every refreshAll with the rows of the quote_threads call.
     */
    var projects by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var notifications by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var referrals by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var selectedProject by mutableStateOf<JSONObject?>(null); private set
    var selectedReferral by mutableStateOf<JSONObject?>(null); private set
    var messages by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var timeline by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var estimate by mutableStateOf<JSONObject?>(null); private set
    var media by mutableStateOf<JSONObject?>(null); private set
    var memberProfile by mutableStateOf<JSONObject?>(null); private set
    var agentWorkspace by mutableStateOf<JSONObject?>(null)
        internal set
    var availablePros by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var agentName by mutableStateOf(""); private set
    var preparedInvite by mutableStateOf<JSONObject?>(null)
        internal set
    /**
     * Sent as the string "true" or "false" in p_contact by startHomeownerAction.
     */
    var homeownerContactOnly by mutableStateOf(false); private set
    var preparedProInvite by mutableStateOf<JSONObject?>(null)
        internal set
    /**
     * Holds the contacts still to be added after the first one; continueProQueue takes them from
     * the front.
     */
    var proQueue by mutableStateOf<List<ProContact>>(emptyList()); private set
    var preparedAgentInvite by mutableStateOf<JSONObject?>(null)
        internal set
    /**
     * Captured by openProfile so that back and both profile saves return to the page the profile
     * was opened from.
     */
    private var profileReturnPage = Page.Home

    /**
     * The confirmation poll signs in with these, and its loop runs only while pendingPassword is
     * non-null; completeAccount clears the password.
     */
    internal var pendingEmail = ""
    internal var pendingPassword: String? = null
    internal var agentInviteToken: String? = null
    internal val api = LekoraApi(SessionVault(activity))
    private var poll: Job? = null
    private var foreground: Job? = null
    /**
     * A quote id from a link, held until an account is ready. enterAccount opens it,
     * openProjectSuspend clears it only after a successful load, and signOut drops it.
     */
    private var pendingQuoteId: String? = null

    /**
     * A stored session is refreshed on creation, and the account is entered without a sign-in if
     * that works. This does not go through launch, so busy stays false, and a failure only sets
     * error while page stays on Role.
     */
    init {
        activity.lifecycleScope.launch {
            try {
                if (api.session != null && api.refresh()) {
                    email = api.session?.email.orEmpty()
                    enterAccount()
                }
            } catch (failure: Exception) {
                error = failure.message
            }
        }
    }

    fun clearMessage() { error = null; notice = null }

    /**
     * creating is reset here, so a caller that needs it true must set it after this call, as the
     * join link does.
     */
    fun chooseRole(value: String) {
        clearMessage()
        selectedRole = value
        creating = false
        page = Page.Account
    }

    fun show(page: Page) {
        clearMessage()
        // The prepared agent invitation is dropped only when arriving on InviteAgent from another
        // page; showing it again keeps the invitation.
        if (page == Page.InviteAgent && this.page != Page.InviteAgent) preparedAgentInvite = null
        this.page = page
    }

    fun openProfile() {
        profileReturnPage = page
        show(Page.EditProfile)
    }

    fun back() {
        clearMessage()
        // Pages not listed, Home included, fall back to Home, so back on Home stays on Home.
        page = when (page) {
            Page.Project, Page.Referral -> Page.Projects
            Page.CreateProject -> Page.Home
            Page.EditProfile -> profileReturnPage
            Page.AddProManual -> Page.AddPro
            Page.HomeownerAction, Page.AddPro,
            Page.ProInviteReady, Page.InviteAgent -> Page.Home
            Page.Account -> Page.Role
            else -> Page.Home
        }
    }

    /**
     * A call made while another action is running is dropped, not queued. An exception without a
     * message shows the fallback text, and finally resets busy even when the block fails.
     */
    private fun launch(block: suspend () -> Unit) {
        if (busy) return
        activity.lifecycleScope.launch {
            busy = true
            clearMessage()
            try { block() } catch (failure: Exception) {
                error = failure.message ?: "Please try again."
            } finally { busy = false }
        }
    }

    fun signIn(email: String, password: String) = launch {
        api.signIn(email, password)
        this.email = email.trim().lowercase()
        completeAccount()
    }

    fun signUp(email: String, password: String, confirmation: String, code: String) = launch(
        signUpAction(email = email, password = password, confirmation = confirmation, code = code, controller = this)
    )

    fun resend() = launch {
        // Falls back to the current email when no sign-up email is pending.
        api.resend(pendingEmail.ifBlank { email })
        notice = "If confirmation is still needed, a new email is on the way."
    }

    /**
     * Each pass tries a full sign-in, and any exception counts as not confirmed yet. Leaving
     * Waiting or clearing pendingPassword ends the loop at its next check, and a new call cancels
     * the previous loop first.
     */
    internal fun startConfirmationPoll() {
        poll?.cancel()
        poll = activity.lifecycleScope.launch {
            while (page == Page.Waiting && pendingPassword != null) {
                try {
                    api.signIn(pendingEmail, pendingPassword!!)
                    completeAccount()
                    return@launch
                } catch (_: Exception) {
                    // Not confirmed yet; retry after the delay.
                }
                delay(3_000)
            }
        }
    }

    /**
     * Branches are tried in order: homeowner, join, pro, a quote link recognised by
     * LekoraApi.quoteId, then auth. Each earlier branch returns, so a link runs at most one of
     * them.
     */
    fun handleLink(uri: Uri?) {
        if (uri == null) return
        if (uri.scheme == "lekora" && uri.host == "homeowner") {
            // A token of any length other than 43 is ignored, leaving inviteCode unchanged and the
            // link without effect.
            val token = uri.getQueryParameter("token")?.takeIf { it.length == 43 }
            token?.let {
                inviteCode = it
                // When already signed in as a homeowner the token is redeemed at once. Otherwise
                // it waits in inviteCode while the homeowner sign-in opens, and completeAccount or
                // enterAccount redeems it later.
                if (api.session != null && role == "homeowner") launch {
                    api.redeemPendingHomeowner(it)
                    inviteCode = ""
                    refreshAll()
                    page = Page.Projects
                } else chooseRole("homeowner")
            }
            return
        }
        if (uri.scheme == "lekora" && uri.host == "join") {
            agentInviteToken = uri.getQueryParameter("token")?.takeIf { it.length == 43 }
            // The code is cleaned to at most eight letters or digits, e.g. "ab-12 cd34xyz" becomes
            // "AB12CD34".
            inviteCode = uri.getQueryParameter("code")
                ?.uppercase()
                ?.filter(Char::isLetterOrDigit)
                ?.take(8)
                .orEmpty()
            if (api.session != null && role == "agent") launch {
                // The 43-character token takes precedence over the short code.
                api.redeemAgent(agentInviteToken ?: inviteCode)
                agentInviteToken = null
                inviteCode = ""
                refreshAll()
                page = Page.Home
            } else {
                chooseRole("agent")
                creating = true
            }
            return
        }
        if (uri.scheme == "lekora" && uri.host == "pro") {
            if (api.session != null && role == "vendor") page = Page.Home else chooseRole("vendor")
            return
        }
        // Opened at once when a session exists; otherwise the id waits for enterAccount.
        val quote = LekoraApi.quoteId(uri)
        if (quote != null) {
            pendingQuoteId = quote
            if (api.session != null) activity.lifecycleScope.launch { openProject(quote) }
            return
        }
        if (uri.scheme == "lekora" && uri.host == "auth") {
            // The fragment or query is appended to a fixed URL only so getQueryParameter can read
            // an error key from it.
            val link = uri.fragment ?: uri.query.orEmpty()
            if (Uri.parse("https://local.invalid/?$link").getQueryParameter("error") != null) {
                error = "This confirmation link expired. Request a new email."
                return
            }
            // When no session can be built from the link but sign-up credentials are pending, the
            // confirmation poll is restarted instead.
            val session = LekoraApi.confirmation(uri)
            if (session != null) activity.lifecycleScope.launch {
                try {
                    api.install(session)
                    email = api.user().optString("email", pendingEmail)
                    completeAccount()
                } catch (failure: Exception) {
                    error = failure.message
                }
            } else if (pendingPassword != null) {
                startConfirmationPoll()
            }
        }
    }

    /**
     * inviteCode is passed on for homeowners only at length 12 or 43; other lengths send null. For
     * agents the token is preferred, then a code of exactly 8 characters. E.g. "AB12CD34" sends
     * null to the homeowner call and the code to the agent call. Both fields are then cleared.
     */
    internal suspend fun completeAccount() {
        val pendingCode = inviteCode
        api.redeemPendingHomeowner(pendingCode.takeIf { it.length == 12 || it.length == 43 })
        if (selectedRole == "agent") {
            api.redeemAgent(agentInviteToken ?: inviteCode.takeIf { it.length == 8 })
        }
        agentInviteToken = null
        inviteCode = ""
        pendingPassword = null
        // Cancels the confirmation poll, which matters when this runs from a deep link while the
        // poll is still looping. The poll itself, which calls this too, is not cancelled.
        poll?.takeIf { it !== currentCoroutineContext()[Job] }?.cancel()
        enterAccount()
    }

    /**
     * On the path from completeAccount the invite fields are already cleared, so the two
     * redemptions below only take effect when this is called from init.
     */
    private suspend fun enterAccount() {
        role = api.role()
        if (role == "homeowner" && inviteCode.length == 43) {
            api.redeemPendingHomeowner(inviteCode)
            inviteCode = ""
        }
        if (role == "agent" && agentInviteToken != null) {
            api.redeemAgent(agentInviteToken)
            agentInviteToken = null
            inviteCode = ""
        }
        // Each of the three known roles lands on Home, refreshes, then opens a pending quote; any
        // other role stays on Account with an error.
        when (role) {
            "homeowner" -> {
                page = Page.Home
                refreshAll()
                pendingQuoteId?.let { openProjectSuspend(it) }
            }
            "vendor" -> { page = Page.Home; refreshAll(); pendingQuoteId?.let { openProjectSuspend(it) } }
            "agent" -> { page = Page.Home; refreshAll(); pendingQuoteId?.let { openProjectSuspend(it) } }
            else -> { page = Page.Account; error = "This account still needs an invitation or onboarding." }
        }
    }

    /**
     * Clears account data and returns to Role; email, inviteCode and the pending sign-up fields
     * are left as they are.
     */
    fun signOut() = launch {
        api.signOut()
        role = ""; projects = emptyList(); referrals = emptyList(); notifications = emptyList()
        selectedProject = null; selectedReferral = null; pendingQuoteId = null
        messages = emptyList(); timeline = emptyList(); estimate = null; media = null
        memberProfile = null; agentWorkspace = null; preparedProInvite = null; page = Page.Role
        preparedInvite = null; preparedAgentInvite = null; availablePros = emptyList(); agentName = ""; proQueue = emptyList()
    }

    fun startForeground() {
        foreground?.cancel()
        foreground = activity.lifecycleScope.launch {
            while (true) {
                if (role.isNotBlank()) {
                    // runCatching keeps one failed refresh from ending the loop.
                    runCatching { refreshAll() }
                }
                delay(6_000)
            }
        }
    }

    fun stopForeground() { foreground?.cancel(); foreground = null }

    fun refresh() = launch { refreshAll() }

    internal suspend fun refreshAll() {
        // A failed session refresh empties role and returns to Role without loading anything.
        if (!api.refresh()) { role = ""; page = Page.Role; return }
        projects = objects(api.rpcArray("quote_threads"))
        if (role != "agent") {
            // The profile or workspace is fetched only while null; a failed fetch leaves it null,
            // so the next refresh tries again.
            if (memberProfile == null) memberProfile = runCatching {
                api.rpc("member_profile") as? JSONObject
            }.getOrNull()
        } else if (agentWorkspace == null) {
            agentWorkspace = runCatching { api.workspace(api.user().getString("id")) }.getOrNull()
        }
        // The open project is swapped for its fresh copy by id; if it is missing from the new list
        // the old object is kept.
        selectedProject?.optString("id")?.let { id -> selectedProject = projects.firstOrNull { it.optString("id") == id } ?: selectedProject }
        notifications = objects(api.rpcArray("project_notifications"))
        if (role == "vendor") referrals = objects(api.rpcArray("pro_referral_invites"))
        // The open project's details are reloaded only while its page is shown.
        if (page == Page.Project) selectedProject?.optString("id")?.let { loadProject(it) }
    }

    fun openProject(id: String) = launch { openProjectSuspend(id) }

    /**
     * Looks in the cached list first, then fetches the list again, and throws when the id is in
     * neither. pendingQuoteId is set first and cleared only after loading, so a failure leaves it
     * pending for the next enterAccount.
     */
    internal suspend fun openProjectSuspend(id: String) {
        pendingQuoteId = id
        val local = projects.firstOrNull { it.optString("id") == id }
            ?: objects(api.rpcArray("quote_threads")).firstOrNull { it.optString("id") == id }
            ?: throw ApiException("This project is unavailable to your account.")
        selectedProject = local
        page = Page.Project
        loadProject(id)
        pendingQuoteId = null
    }

    /**
     * The timeline is reloaded only when the project has a referral id; otherwise the previous
     * timeline stays. Every message not flagged is_mine is marked read, e.g. two such messages
     * send their two ids as a JSON array string.
     */
    private suspend fun loadProject(id: String) {
        messages = objects(api.rpcArray("quote_conversation", JSONObject().put("p_quote", id)))
        estimate = api.rpc("quote_estimate", JSONObject().put("p_quote", id)) as? JSONObject
        media = api.rpc("quote_project_media", JSONObject().put("p_quote", id)) as? JSONObject
        val referral = selectedProject?.optString("referral_id").orEmpty()
        if (referral.isNotBlank()) timeline = objects(api.rpcArray("project_timeline", JSONObject().put("p_referral", referral)))
        val unread = JSONArray()
        messages.forEach { if (!it.optBoolean("is_mine")) unread.put(it.optString("id")) }
        if (unread.length() > 0) api.rpc("mark_quote_messages_read", JSONObject().put("p_quote", id).put("p_ids", unread.toString()))
    }

    fun showHomeownerAction(contactOnly: Boolean) {
        homeownerContactOnly = contactOnly
        page = Page.HomeownerAction
    }

    /**
     * The first contact is added now and the rest are queued for continueProQueue.
     */
    fun addTrustedPros(pros: List<ProContact>) {
        if (pros.isEmpty()) return
        proQueue = pros.drop(1)
        pros.first().let {
            addTrustedPro(it.business, it.contact, it.phone, it.email, it.service)
        }
    }

    /**
     * Once the queue is empty, the prepared invite is cleared, Home is shown and data is
     * refreshed.
     */
    fun continueProQueue() {
        val next = proQueue.firstOrNull()
        if (next == null) {
            preparedProInvite = null
            show(Page.Home)
            refresh()
            return
        }
        proQueue = proQueue.drop(1)
        preparedProInvite = null
        addTrustedPro(next.business, next.contact, next.phone, next.email, next.service)
    }

    fun addTrustedPro(business: String, contact: String, phone: String, email: String, service: String) {
        // addTrustedProAction takes service before phone and email, so the argument order differs
        // from this method's parameters.
        launch { addTrustedProAction(business, contact, service, phone, email, this@AppController)() }
    }

    /**
     * A blank phone sends by email with EXTRA_TEXT; otherwise an SMS with sms_body.
     */
    fun sendProInvite() {
        val invite = preparedProInvite ?: return
        val phone = invite.optString("phone")
        val message = "I’m building my personal Trusted Pro network on LEKORA and would like to invite ${invite.optString("business")}. Join here: ${invite.optString("url")}"
        val intent = Intent(
            Intent.ACTION_SENDTO,
            if (phone.isBlank()) Uri.parse("mailto:${invite.optString("email")}") else Uri.parse("smsto:$phone")
        ).putExtra(if (phone.isBlank()) Intent.EXTRA_TEXT else "sms_body", message)
        try {
            activity.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            error = "No text-message app is available. Copy the invitation link instead."
        }
    }

    fun createAgentInvite(name: String, email: String, phone: String, message: String) =
        launch(createAgentInviteAction(name, email, phone, message, this))

    /**
     * Prefers SMS when a phone is present, else email; without an app for that intent, a
     * plain-text chooser opens instead.
     */
    fun sendAgentInvite() {
        val invite = preparedAgentInvite ?: return
        val phone = invite.optString("phone")
        val mailAddress = invite.optString("email")
        val body = agentInviteShareText()
        val intent = if (phone.isNotBlank()) {
            Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${Uri.encode(phone)}"))
                .putExtra("sms_body", body)
        } else {
            Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${Uri.encode(mailAddress)}"))
                .putExtra(Intent.EXTRA_SUBJECT, "Your invitation to LEKORA")
                .putExtra(Intent.EXTRA_TEXT, body)
        }
        try {
            activity.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            val share = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, body)
            activity.startActivity(Intent.createChooser(share, "Share invitation"))
        }
    }

    /**
     * Returns an empty string with no prepared invitation; otherwise the url gets the code
     * appended as a query parameter and the code is repeated on its own line.
     */
    fun agentInviteShareText(): String {
        val invite = preparedAgentInvite ?: return ""
        val code = invite.optString("code")
        val url = Uri.parse(invite.optString("url"))
            .buildUpon()
            .appendQueryParameter("code", code)
            .build()
            .toString()
        return "Hi ${invite.optString("name")}, ${invite.optString("message")}\n\nJoin LEKORA: $url\nInvitation code: $code"
    }

    fun startHomeownerAction(agentId: String, address: String, service: String, details: String) {
        launch {
            // A fresh UUID is the new row's id. The refresh afterwards lets openProjectSuspend
            // find the row in the cached list.
            val created = api.rpcObject(
                "start_homeowner_action",
                JSONObject()
                    .put("p_id", UUID.randomUUID().toString())
                    .put("p_agent", agentId)
                    .put("p_address", address.trim())
                    .put("p_service", service)
                    .put("p_details", details.trim())
                    .put("p_contact", homeownerContactOnly.toString())
            )
            refreshAll()
            openProjectSuspend(created.getString("id"))
        }
    }

    fun saveMemberProfile(details: JSONObject) {
        launch {
            // A response that is not a JSON object is treated as a failed save.
            val saved = api.rpc("save_member_profile", JSONObject().put("p_details", details.toString())) as? JSONObject
                ?: throw ApiException("The profile could not be saved.")
            memberProfile = saved
            notice = "Profile saved."
            page = profileReturnPage
        }
    }

    fun saveAgentProfile(name: String, phone: String, brokerage: String, photo: String?) {
        launch {
            val latest = agentWorkspace ?: api.workspace(api.user().getString("id"))
            // The payload is copied through its string form so the cached agentWorkspace is not
            // changed if saving fails. The name goes under data, while phone and brokerage sit at
            // the payload's top level.
            val payload = JSONObject(latest.getJSONObject("payload").toString())
            payload.getJSONObject("data").put("agentName", name.trim())
            payload.put("phone", phone.trim()).put("brokerage", brokerage.trim())
            photo?.let { payload.put("profilePhoto", it) }
            api.rpc(
                "save_agent_workspace",
                JSONObject()
                    .put("p_payload", payload)
                    .put("p_revision", latest.getLong("revision"))
                    .put("p_mutation_id", UUID.randomUUID().toString())
            )
            // The workspace is read again after saving so the cached copy carries the new
            // revision.
            agentWorkspace = api.workspace(api.user().getString("id"))
            notice = "Profile saved."
            page = profileReturnPage
        }
    }

    fun sendMessage(body: String) = launch {
        // Without an open project this fails, but a blank body returns quietly.
        val id = selectedProject?.optString("id") ?: throw ApiException("Open a project first.")
        if (body.trim().isEmpty()) return@launch
        api.rpcObject("send_quote_message", JSONObject().put("p_quote", id).put("p_id", UUID.randomUUID().toString()).put("p_body", body.trim()))
        loadProject(id)
    }

    fun requestQuote() = launch {
        val project = selectedProject ?: throw ApiException("Project unavailable.")
        // getString throws when the project lacks invite_id or vendor_id, which launch shows as
        // the error.
        api.rpcObject("request_homeowner_quote", JSONObject().put("p_invite", project.getString("invite_id")).put("p_vendor", project.getString("vendor_id")))
        refreshAll()
    }

    fun sendEstimate(amount: String, scope: String, timing: String) = launch {
        val id = selectedProject?.getString("id") ?: throw ApiException("Project unavailable.")
        // "abc" fails parsing, while "0" or "-5" fail the positive check below with a different
        // message.
        val parsedAmount = amount.toBigDecimalOrNull() ?: throw ApiException("Enter a valid amount.")
        if (parsedAmount <= BigDecimal.ZERO || scope.trim().isEmpty()) throw ApiException("Enter an amount and scope of work.")
        api.rpcObject("send_quote_estimate", JSONObject().put("p_quote", id).put("p_amount", parsedAmount).put("p_scope", scope.trim()).put("p_timing", timing.trim()))
        loadProject(id)
        refreshAll()
    }

    fun openReferral(item: JSONObject) { selectedReferral = item; page = Page.Referral }

    fun respondReferral(accept: Boolean, reason: String = "") = launch {
        val item = selectedReferral ?: throw ApiException("Referral unavailable.")
        val id = item.getString("id")
        // The reason is capped at 500 characters; an accepted referral opens as the project with
        // the same id.
        api.rpcObject("respond_pro_referral", JSONObject().put("p_quote", id).put("p_accept", accept).put("p_reason", reason.take(500)))
        refreshAll()
        if (accept) openProjectSuspend(id) else page = Page.Projects
    }

    fun openNotification(item: JSONObject) = launch(openNotificationAction(item, this))

    fun loadAgentPros() = launch {
        val userId = api.user().getString("id")
        val workspace = api.workspace(userId)
        // Missing workspace fields yield an empty name and an empty list.
        val payload = workspace.optJSONObject("payload")?.optJSONObject("data")
        agentName = payload?.optString("agentName").orEmpty()
        availablePros = payload?.optJSONArray("vendors")?.let { objects(it) }.orEmpty()
        page = Page.CreateProject
    }

    fun prepareProject(homeowner: String, phone: String, address: String, service: String, details: String, selectedVendorIds: Set<String>) =
        launch(prepareProjectAction(homeowner, phone, address, service, details, this, selectedVendorIds))

    fun sendPreparedInvite() {
        val invite = preparedInvite ?: return
        val url = invite.optString("web_url")
        if (url.isBlank()) { error = "Invitation link unavailable."; return }
        // An smsto address with no number leaves the recipient to the user.
        val smsIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"))
            .putExtra("sms_body", "I started a LEKORA project for you. Open your invitation: $url")
        try {
            activity.startActivity(smsIntent)
        } catch (_: ActivityNotFoundException) {
            error = "No text-message app is available on this device. Open LEKORA on a phone to send the invitation."
        }
    }

    fun confirmInviteSent() = launch {
        val invite = preparedInvite ?: throw ApiException("Prepare an invitation first.")
        // The invitation is marked sent through invite_url, a different key from the web_url used
        // for the text.
        api.markInviteSent(invite.getString("invite_url"))
        preparedInvite = null
        page = Page.Projects
        refreshAll()
    }
}
