/*
 * Exercises demo mode, which keeps its projects and pros in the lekora-demo shared preferences
 * under the key data and loads them through AppState. Some tests drive the demo screens and then
 * read a new AppState to check what was saved. Others build AppState directly to check that saving
 * and loading round-trip, and how unknown or stale input is handled. DemoCategoriesTest runs the
 * category dialog in its own class, because a closed dialog leaves later tests in that JVM unable
 * to go idle.
 */
package com.zentemex.lekora

import android.content.Context
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class DemoTest : Harness() {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * The raw stored JSON, or null before anything was saved, so tests can compare the exact bytes
     * written.
     */
    private val stored get() = context.getSharedPreferences("lekora-demo", Context.MODE_PRIVATE).getString("data", null)

    @Test fun demoOpensOnTheDemoData() {
        demo()
        see("In Progress"); tap("Pros"); see("Glenn Powel Plumbing")
        tap("Leave the demo"); see("I'm an agent")
    }

    @Test fun addedProjectShowsFirstAndKeepsItsMessageAndStatus() {
        demo()
        tap("New project"); type("Client" to "A. New", "Address" to "1 Elm St"); tap("HVAC"); tap("Ace Plumbing"); tap("Add project")
        // The first row containing the separator must be the new project, showing only its title
        // and the status Pending, so new projects are listed first.
        rule.onAllNodesWithText(" · ", substring = true)[0].assertTextEquals("A. New · HVAC", "Pending")
        tap("A. New · HVAC"); type("Message" to "Call on Monday"); tap("Send"); tap("Started")
        see("Call on Monday"); see("In Progress")
        // A new AppState reloads from preferences, so this checks the saved copy rather than the
        // screen. The single() call also requires that exactly one message was stored.
        AppState(context).projects.first().let { assertEquals(Triple("A. New", ProjectStatus.Started, "Call on Monday"), Triple(it.client, it.status, it.messages.single().text)) }
    }

    @Test fun resetBringsBackTheDemoSet() {
        demo()
        // No service is tapped, so the project falls back to Plumbing.
        tap("New project"); type("Client" to "A. New"); tap("Add project"); see("A. New · Plumbing")
        tap("Profile"); tap("Reset the demo"); tap("Projects")
        // Reset must drop the added project and bring back the seeded rows.
        gone("A. New"); see("K. Taylor · General Contracting")
    }

    @Test fun savedStateLoadsBackWhole() {
        val first = AppState(context)
        first.addVendor(Vendor(business = "Bolt Electric", categories = mutableListOf("Electrical"), primary = "Electrical"))
        first.addProject(Project(client = "A. New", messages = mutableListOf(ChatMessage(sender = "Dana", text = "Hi"))))
        // A second AppState on the same context must load exactly what the first one saved; the
        // lists are compared element by element with equals.
        val second = AppState(context)
        assertEquals(first.vendors.toList() to first.projects.toList(), second.vendors.toList() to second.projects.toList())
    }

    @Test fun unknownStatusLoadsAsSentAndUnknownUpdatesSaveNothing() {
        // Writes a project whose status no ProjectStatus value matches. commit() is synchronous,
        // so the write is on disk before AppState reads it.
        val data = JSONObject().put("projects", org.json.JSONArray().put(JSONObject().put("id", "p1").put("status", "Lost")))
        context.getSharedPreferences("lekora-demo", Context.MODE_PRIVATE).edit().putString("data", data.toString()).commit()
        val state = AppState(context)
        assertEquals(ProjectStatus.Sent, state.projects.single().status)
        val before = stored
        // Updating a project that is not in the list must not rewrite the stored string.
        state.updateProject(Project(client = "nobody"))
        assertEquals(before, stored)
    }
}

/** Apart from the others: a closed Compose dialog under Robolectric leaves later tests in its JVM never idle. */
class DemoCategoriesTest : Harness() {
    /**
     * Roofing is tapped twice, so it ends up unselected. The first category picked, Electrical,
     * stays primary and is expected first, both in the row text and in the stored list.
     */
    @Test fun proWithCategoriesKeepsItsPrimaryAndASecondTapRemovesOne() {
        demo()
        tap("Pros"); tap("Add pro"); type("Business" to "Bolt Electric")
        tap("Categories: none"); tap("Electrical"); tap("HVAC"); tap("Roofing"); tap("Roofing"); tap("Done")
        tap("Save pro")
        see("Electrical · ")
        AppState(ApplicationProvider.getApplicationContext()).vendors.last().let { assertEquals(listOf("Electrical", "HVAC") to "Electrical", it.categories to it.primary) }
    }
}
