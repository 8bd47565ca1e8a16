/*
 * Covers the homeowner and pro side of a project prepared by the seeded agent. Before each test,
 * project() matches the onboarded pro and prepares an invite, keeping the invite and the vendor
 * id. homeowner() signs up, confirms and redeems that invite, and records the resulting thread id;
 * requested, accepted and say then move the thread forward from the Backend side, so each test
 * starts the app at the state it needs. The thread field is only set by homeowner(), so it has to
 * run before any helper that reads thread.
 */
package com.zentemex.lekora

import androidx.test.core.app.ApplicationProvider
import com.zentemex.lekora.live.LekoraApi
import com.zentemex.lekora.live.SessionVault
import com.zentemex.lekora.stub.Backend
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

class HomeownerProTest : Harness() {
    private val kirby = "kirby@home.example"
    private val ace = "ace@pros.example"
    /**
     * Holds the prepare_homeowner_invite answer; the tests read its id, code and invite_url.
     */
    private lateinit var invite: JSONObject
    private lateinit var aceId: String
    /**
     * Set only in homeowner(), from the first thread the redeemed account can see.
     */
    private lateinit var thread: String

    private fun rpc(name: String, args: JSONObject, token: String) = call("/rest/v1/rpc/$name", args, token)
    private fun threads(token: String) = rpc("quote_threads", JSONObject(), token) as JSONArray
    private fun conversation(token: String) = rpc("quote_conversation", JSONObject().put("p_quote", thread), token) as JSONArray

    /** The seeded agent prepares a project for T. Kirby with Ace Plumbing. */
    @Before fun project() {
        val agent = token(Backend.AGENT_EMAIL)
        // The pro's vendor id comes from the email match, so it is the same vendor listed on the
        // invite.
        aceId = (rpc("match_onboarded_vendors", JSONObject().put("p_contacts", JSONArray().put(JSONObject().put("email", ace))), agent) as JSONArray).getJSONObject(0).getString("vendor_id")
        invite = rpc("prepare_homeowner_invite", JSONObject().put("p_homeowner", "T. Kirby").put("p_phone", "(972) 555-0123").put("p_address", "2847 Cedar Hollow Drive")
            .put("p_service", "Plumbing").put("p_details", "Kitchen sink").put("p_vendors", JSONArray().put(aceId)), agent) as JSONObject
    }

    /** T. Kirby's account, made and redeemed through the stand-in; returns its access token. */
    private fun homeowner(): String {
        call("/auth/v1/signup", JSONObject().put("email", kirby).put("password", "secret1"))
        // Following the mailed link confirms the account; the redirect it answers with is not
        // needed here.
        call(mailLink(kirby).removePrefix("http://127.0.0.1:${Backend.PORT}"))
        // Redeeming the invite code must create the thread before threads() is read, or
        // getJSONObject(0) fails.
        return token(kirby, "secret1").also { rpc("redeem_homeowner_invite", JSONObject().put("p_code", invite.getString("code")), it); thread = threads(it).getJSONObject(0).getString("id") }
    }
    private fun requested(home: String) = rpc("request_homeowner_quote", JSONObject().put("p_invite", invite.getString("id")).put("p_vendor", aceId), home)
    /**
     * Requests the quote as the homeowner, then accepts as the pro with an empty reason.
     */
    private fun accepted(home: String) { requested(home); rpc("respond_pro_referral", JSONObject().put("p_quote", thread).put("p_accept", true).put("p_reason", ""), token(ace)) }
    /**
     * A new UUID for each message, so repeated calls never share an id.
     */
    private fun say(text: String) = rpc("send_quote_message", JSONObject().put("p_quote", thread).put("p_id", java.util.UUID.randomUUID().toString()).put("p_body", text), token(ace))
    private fun openThread(who: String, email: String, password: String = Backend.PASSWORD) {
        launch(); signIn(who, email, password); tap("Projects"); tap("Ace Plumbing · Plumbing"); see("Homeowner: T. Kirby"); gone("Working…")
    }

    @Test fun homeownerLinkLeadsToANewAccountWithTheProjectThreads() {
        // Starts the app from the homeowner invite link, so sign-up follows that link.
        launch(invite.getString("invite_url"))
        tap("Create account")
        type("Email" to kirby, "Password" to "secret1", "Confirm password" to "secret1"); tap("Create account")
        open(call(mailLink(kirby).removePrefix("http://127.0.0.1:${Backend.PORT}")) as String)
        see("Start a project")
        tap("Projects"); see("Ace Plumbing · Plumbing")
    }

    @Test fun quoteLinkReceivedBeforeSignInOpensAfterIt() {
        homeowner()
        // The quote link arrives before any session exists; the thread must still open once
        // sign-in finishes.
        launch("lekora://quote?id=$thread")
        signIn("I'm a homeowner", kirby, "secret1")
        see("Homeowner: T. Kirby")
    }

    @Test fun requestedQuoteReachesTheProWhoAcceptsAndTheThreadOpens() {
        val home = homeowner()
        openThread("I'm a homeowner", kirby, "secret1")
        tap("Request a quote"); see("Quote requested")
        tap("Back"); tap("Home"); tap("Sign out")
        signIn("I'm a pro", ace)
        see("New referral")
        tap("Referral: T. Kirby"); tap("Accept")
        see("accepted · 2847 Cedar Hollow Drive")
        // The homeowner's thread row reads accepted after the pro accepts in the app.
        assertEquals("accepted", threads(home).getJSONObject(0).getString("status"))
    }

    @Test fun messagesAndTheEstimateReachTheOtherSide() {
        val home = homeowner(); accepted(home)
        openThread("I'm a pro", ace)
        type("Message" to "Hello from Ace"); tap("Send"); see("Hello from Ace")
        type("Amount" to "250", "Scope of work" to "Replace the sink", "Timing" to "Next week"); tap("Send estimate")
        // The amount 250 is shown as $250.
        see("Estimate: $250")
        tap("Back"); tap("Home"); tap("Sign out")
        openThread("I'm a homeowner", kirby, "secret1")
        see("Hello from Ace"); see("Estimate: $250"); see("Estimate sent: $250")
        // Opening the thread as the homeowner leaves no unread messages.
        assertEquals(0, threads(home).getJSONObject(0).getInt("unread"))
        type("Message" to "Thanks"); tap("Send"); see("Thanks")
        // Read with the pro's token, the entry at index 1 must be the homeowner's reply, so it
        // reached the other side.
        assertEquals("Thanks", conversation(token(ace)).getJSONObject(1).getString("body"))
    }

    @Test fun declinedReferralGoesBackToProjects() {
        requested(homeowner())
        launch(); signIn("I'm a pro", ace)
        tap("Referral: T. Kirby"); type("Reason to decline" to "Booked up"); tap("Decline")
        // Declining the only referral leaves the pro with no projects.
        see("No projects yet.")
    }

    @Test fun homeownerRequestToTheAgentOpensAsAThreadTheAgentSees() {
        homeowner()
        launch(); signIn("I'm a homeowner", kirby, "secret1")
        tap("Contact my agent"); tap("Roofing"); type("Details" to "Leak over the garage"); tap("Send")
        see("contact · 2847 Cedar Hollow Drive")
        // The agent must find a thread carrying the typed details; the order of threads is not
        // assumed.
        assertTrue(threads(token(Backend.AGENT_EMAIL)).let { a -> (0 until a.length()).any { a.getJSONObject(it).getString("details") == "Leak over the garage" } })
    }

    @Test fun notificationOpensItsThread() {
        val home = homeowner(); accepted(home); say("Hi from Ace")
        launch(); signIn("I'm a homeowner", kirby, "secret1")
        tap("New message from Ace Plumbing •")
        see("Homeowner: T. Kirby")
        // Tapping the notification must also mark it read on the Backend.
        assertTrue((rpc("project_notifications", JSONObject(), home) as JSONArray).getJSONObject(0).getBoolean("read"))
    }

    @Test fun foregroundLoopPicksUpAMessageSentMeanwhile() {
        accepted(homeowner())
        openThread("I'm a homeowner", kirby, "secret1")
        say("Sent meanwhile")
        // Runs six seconds of main-looper time, so the app's foreground loop can fetch the message
        // with no user action.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS)
        see("Sent meanwhile")
    }

    @Test fun memberProfileIsSavedAndShownAgain() {
        homeowner()
        launch(); signIn("I'm a homeowner", kirby, "secret1")
        tap("Profile"); type("Phone" to "(972) 555-0999"); tap("Save")
        see("Profile saved.")
        tap("Profile"); see("(972) 555-0999")
    }

    @Test fun badEstimatesAndBlankMessagesAreRefused() {
        accepted(homeowner())
        openThread("I'm a pro", ace)
        // Each triple is an amount, a scope and the expected message: zero, non-numeric and
        // blank-scope estimates are each refused with their own text.
        for ((amount, scope, message) in listOf(Triple("0", "Sink", "Enter an amount and scope of work."), Triple("abc", "Sink", "Enter a valid amount."), Triple("100", "", "Enter an amount and scope of work."))) {
            type("Amount" to amount, "Scope of work" to scope); tap("Send estimate"); see(message)
        }
        type("Message" to "   "); tap("Send")
        // A message of only spaces must not be sent, so the conversation stays empty.
        assertEquals(0, conversation(token(ace)).length())
    }

    @Test fun callerOutsideAThreadIsRefused() {
        homeowner()
        // This pro is not on the thread, so the Backend refuses the call with a message.
        val refused = rpc("quote_conversation", JSONObject().put("p_quote", thread), token("bright@pros.example")) as JSONObject
        assertEquals("You are not part of this project.", refused.getString("message"))
        launch(); signIn("I'm a pro", "bright@pros.example")
        open("lekora://quote?id=$thread")
        see("This project is unavailable to your account.")
    }

    /**
     * Stores a session whose access token is unusable, so restoring it depends entirely on the
     * refresh token passed in.
     */
    private fun savedSession(refreshToken: String) = SessionVault(ApplicationProvider.getApplicationContext()).apply { save(LekoraApi.Session("expired", refreshToken, 0, kirby)) }

    @Test fun savedSessionIsRestored() {
        homeowner()
        // Passes a real refresh token from a password sign-in.
        savedSession((call("/auth/v1/token?grant_type=password", JSONObject().put("email", kirby).put("password", "secret1")) as JSONObject).getString("refresh_token"))
        launch(); see("Sign out")
    }

    @Test fun sessionThatCanNoLongerBeRefreshedReturnsToRole() {
        val vault = savedSession("dead")
        launch()
        // An unrefreshable session must be cleared from the vault before the role page appears.
        rule.waitUntil(10_000) { vault.load() == null }
        see("I'm a homeowner")
    }
}
