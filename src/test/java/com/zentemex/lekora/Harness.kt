package com.zentemex.lekora

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.zentemex.lekora.stub.Backend
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** Starts MainActivity under Robolectric against the stand-in backend, and drives its pages by their texts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h3000dp")
abstract class Harness {
    /**
     * An empty rule, because the activity comes from Robolectric rather than from the rule; the
     * rule only attaches to the composition that activity creates.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Set only by launch, so touching it before launch throws.
     */
    lateinit var app: ActivityController<MainActivity>

    @Before fun backend() = Backend.start()

    /**
     * A null link still sends a VIEW intent, just with no data.
     */
    fun launch(link: String? = null) {
        app = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, link?.let(Uri::parse))).setup()
        // Moves the Compose test clock forward 12,100 ms, so anything timed on that clock within
        // that span has run before the first lookup.
        rule.mainClock.advanceTimeBy(12_100)
    }

    /**
     * Delivers the link to the running activity instead of relaunching it, then waits for the UI
     * to settle.
     */
    fun open(link: String) { app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link))); rule.waitForIdle() }

    /**
     * Matches substrings, and throws a timeout after 10 seconds if no node matches.
     */
    fun see(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    fun gone(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    /**
     * Waits for the text, then for any busy label to clear, so the click does not land on a busy
     * screen. The click itself matches the text exactly, so a text that see finds only as a
     * substring cannot be tapped.
     */
    fun tap(text: String) { see(text); gone("Working…"); rule.onAllNodesWithText(text).onFirst().performClick(); rule.waitForIdle() }

    /**
     * Replaces the whole content of the first field with each label, field by field in argument
     * order.
     */
    fun type(vararg fields: Pair<String, String>) = fields.forEach { (label, value) -> see(label); rule.onAllNodesWithText(label).onFirst().performTextReplacement(value) }

    fun signIn(role: String, email: String, password: String = Backend.PASSWORD) {
        // Returns only once the home page shows Sign out and loading has finished.
        tap(role); type("Email" to email, "Password" to password); tap("Sign in"); see("Sign out"); gone("Working…")
    }

    fun demo() { launch(); tap("Explore the demo"); see("T. Kirby · Plumbing") }

    /** The intent the app handed to another app (SMS, mail, share), or null. */
    fun started(): Intent? = shadowOf(app.get()).nextStartedActivity

    /** Calls the stand-in directly, as another device would; returns the parsed answer. */
    fun call(path: String, body: JSONObject? = null, token: String? = null): Any? {
        val connection = URL("http://127.0.0.1:${Backend.PORT}$path").openConnection() as HttpURLConnection
        // Redirects are not followed, so a 303 can be read: the method returns its Location as a
        // String instead of parsed JSON.
        connection.instanceFollowRedirects = false
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        // Setting doOutput and writing a body makes HttpURLConnection send a POST; without a body
        // the request is a GET.
        body?.let { connection.doOutput = true; connection.outputStream.use { out -> out.write(it.toString().toByteArray()) } }
        if (connection.responseCode == 303) return connection.getHeaderField("Location")
        // Error responses are read from the error stream, so refusal bodies parse like successes
        // and tests can read their message.
        val text = (if (connection.responseCode < 300) connection.inputStream else connection.errorStream).use { it.readBytes().decodeToString() }
        // A blank body yields null; otherwise the value is a JSONObject, a JSONArray or a plain
        // JSON value, which callers cast.
        return if (text.isBlank()) null else JSONTokener(text).nextValue()
    }

    fun token(email: String, password: String = Backend.PASSWORD) =
        (call("/auth/v1/token?grant_type=password", JSONObject().put("email", email).put("password", password)) as JSONObject).getString("access_token")

    /** Signs up through the stand-in's auth and returns the confirmation link from its outbox. */
    fun mailLink(email: String) = ((call("/stub/outbox?email=$email") as org.json.JSONArray).getJSONObject(0)).getString("link")
}
