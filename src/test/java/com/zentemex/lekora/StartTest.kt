/*
 * Covers the app's start: the role page, sign-up with its confirmation link, sign-in and sign-out,
 * and the errors shown on each path. signUpAndConfirm runs sign-up in the app and confirms on the
 * Backend, returning the redirect so a test can either open it or let the waiting page find the
 * confirmation by polling. The last test calls LekoraApi's link parsers directly, with no UI.
 */
package com.zentemex.lekora

import android.net.Uri
import android.os.Looper
import com.zentemex.lekora.live.LekoraApi
import com.zentemex.lekora.stub.Backend
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : Harness() {
    @Test fun launchReachesTheRolePage() {
        launch()
        see("I'm an agent"); see("I'm a homeowner"); see("I'm a pro")
    }

    @Test fun newAccountIsConfirmedByItsLinkAndStillNeedsAnInvitation() {
        // Opening the confirmation redirect signs the account in, but with no invitation it is
        // held at the onboarding message.
        open(signUpAndConfirm("new@home.example"))
        see("This account still needs an invitation or onboarding.")
    }

    @Test fun accountConfirmedElsewhereIsEnteredByTheWaitingPagesPoll() {
        signUpAndConfirm("poll@home.example")
        // The link is never opened here; three seconds of looper time let the waiting page's poll
        // notice the confirmation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        see("This account still needs an invitation or onboarding.")
    }

    /** Signs up from the app's start, confirms the mailed link on the stand-in, and returns the link it redirects to. */
    private fun signUpAndConfirm(email: String): String {
        launch()
        tap("I'm a homeowner"); tap("Create account")
        type("Email" to email, "Password" to "secret1", "Confirm password" to "secret1")
        tap("Create account")
        see("Confirm your email")
        // Confirming answers with a 303, so call returns the app link to open.
        return call(mailLink(email).removePrefix("http://127.0.0.1:${Backend.PORT}")) as String
    }

    @Test fun agentSignsInToHomeAndOut() {
        launch()
        signIn("I'm an agent", Backend.AGENT_EMAIL)
        see("Create project")
        tap("Sign out")
        see("I'm an agent")
    }

    @Test fun wrongPasswordAndMismatchedConfirmationShowTheirMessages() {
        launch()
        tap("I'm an agent"); type("Email" to Backend.AGENT_EMAIL, "Password" to "wrong-password"); tap("Sign in")
        see("Invalid login credentials")
        // Tapping Create account here only leaves sign-in; the mismatched confirmation is refused
        // on the sign-up page.
        tap("Create account"); type("Confirm password" to "other"); tap("Create account")
        see("The passwords do not match.")
    }

    @Test fun usedConfirmationLinkShowsItHasExpired() {
        call("/auth/v1/signup", org.json.JSONObject().put("email", "late@home.example").put("password", "secret1"))
        val link = mailLink("late@home.example").removePrefix("http://127.0.0.1:${Backend.PORT}")
        // The first call uses up the link, so the second answers with a redirect that reports it
        // expired.
        call(link)
        launch(call(link) as String)
        see("This confirmation link expired. Request a new email.")
    }

    @Test fun linksAreReadOnlyWhenWellFormed() {
        // A session is read only from an auth link whose fragment carries tokens; an error
        // fragment or another host yields null.
        val session = LekoraApi.confirmation(Uri.parse("lekora://auth#access_token=a1&refresh_token=r1&expires_in=3600&token_type=bearer&type=signup"))
        assertEquals("a1" to "r1", session?.accessToken to session?.refreshToken)
        assertNull(LekoraApi.confirmation(Uri.parse("lekora://auth#error=access_denied")))
        assertNull(LekoraApi.confirmation(Uri.parse("lekora://pro#access_token=a1&refresh_token=r1")))
        val id = "0f8fad5b-d9cb-469f-a165-70867728950e"
        // A quote id is accepted only in UUID form and only from a quote link.
        assertEquals(id, LekoraApi.quoteId(Uri.parse("lekora://quote?id=$id")))
        assertNull(LekoraApi.quoteId(Uri.parse("lekora://quote?id=not-an-id")))
        assertNull(LekoraApi.quoteId(Uri.parse("https://lekora.example/other?id=$id")))
    }
}
