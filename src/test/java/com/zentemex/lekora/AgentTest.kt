/*
 * Drives the agent side of the app end to end: each test either prepares data on the local Backend
 * over HTTP or drives the Compose screens, then checks the result both on screen and in the
 * workspace rows the Backend stores. Helpers sign in as the seeded agent for every backend call
 * and read the agent's workspace payload, whose data.vendors array holds the pros the app saved.
 * FakeContacts stands in for the phone's contacts provider once a test registers it under the
 * contacts authority, so the pro queue and the contact picker read its rows. Tests that seed the
 * workspace must do so before signInAgent, since the app reads it on sign-in.
 */
package com.zentemex.lekora

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Data
import com.zentemex.lekora.stub.Backend
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The phone's contacts as the contacts provider serves them: contact id, name, kind of data, value. */
class FakeContacts : ContentProvider() {
    /**
     * Each row lists its values in the cursor's column order: contact id, display name, MIME type,
     * DATA1. Contact 1 has an organization row and a phone row, contact 2 only an email and
     * contact 3 only a phone, so each contact tests a different mix of missing details.
     */
    private val rows = listOf(
        arrayOf("1", "Pat Roofer", Organization.CONTENT_ITEM_TYPE, "Pat's Roofing"), arrayOf("1", "Pat Roofer", Phone.CONTENT_ITEM_TYPE, "(972) 555-0177"),
        arrayOf("2", "Sam Lee", Email.CONTENT_ITEM_TYPE, "bright@pros.example"),
        arrayOf("3", "Jo Client", Phone.CONTENT_ITEM_TYPE, "(972) 555-0188")
    )
    override fun onCreate() = true
    /**
     * Only the first selection argument is honoured: with no arguments every row comes back,
     * otherwise only rows whose contact id equals args[0]. The URI, projection, selection text and
     * sort order are ignored, so row order is always list order.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(Data.CONTACT_ID, Data.DISPLAY_NAME, Data.MIMETYPE, Data.DATA1)).apply { rows.filter { args == null || it[0] == args[0] }.forEach(::addRow) }
    /**
     * The provider is read-only: inserts yield no URI and deletes or updates report zero rows
     * changed.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

class AgentTest : Harness() {
    /**
     * Fetches a new access token through the password grant on every call, so each backend call
     * signs the seeded agent in again.
     */
    private fun agent() = token(Backend.AGENT_EMAIL)
    /**
     * The token default is evaluated per call, so an rpc call without a token also triggers a
     * fresh agent sign-in.
     */
    private fun rpc(name: String, args: JSONObject = JSONObject(), token: String = agent()) = call("/rest/v1/rpc/$name", args, token)
    /**
     * Looks up the agent's user id, then the workspace row with that user_id. getJSONObject(0)
     * throws if the agent has no workspace row.
     */
    private fun workspace(): JSONObject {
        val id = (call("/auth/v1/user", token = agent()) as JSONObject).getString("id")
        return (call("/rest/v1/agent_workspaces?user_id=eq.$id&select=payload,revision", token = agent()) as JSONArray).getJSONObject(0)
    }
    /**
     * Turns payload.data.vendors into a list in stored order, which later assertions rely on when
     * they use single(), last() or the whole sequence.
     */
    private fun vendors() = workspace().getJSONObject("payload").getJSONObject("data").getJSONArray("vendors").let { a -> List(a.length()) { a.getJSONObject(it) } }

    /**
     * Starts a fresh activity with no link, so the role page is the first screen.
     */
    private fun signInAgent() { launch(); signIn("I'm an agent", Backend.AGENT_EMAIL) }

    @Test fun projectForAHomeownerWithTwoProsIsTextedAndMarkedSent() {
        // Matching by email returns one row per onboarded vendor, carrying vendor_id and
        // business_name.
        val matched = rpc("match_onboarded_vendors", JSONObject().put("p_contacts", JSONArray().put(JSONObject().put("email", "ace@pros.example")).put(JSONObject().put("email", "green@pros.example")))) as JSONArray
        val pros = JSONArray(List(matched.length()) { matched.getJSONObject(it).let { m -> JSONObject().put("id", m.getString("vendor_id")).put("business", m.getString("business_name")).put("service", "Plumbing") } })
        // Seeds the workspace at revision 0 before the app starts, so the two matched pros can be
        // chosen under Plumbing; mutation id m1 just labels this write.
        rpc("save_agent_workspace", JSONObject().put("p_payload", JSONObject().put("data", JSONObject().put("agentName", "Dana Reyes").put("vendors", pros))).put("p_revision", 0).put("p_mutation_id", "m1"))
        signInAgent()
        tap("Create project")
        type("Homeowner" to "T. Kirby", "Phone" to "(972) 555-0123", "Address" to "2847 Cedar Hollow Drive")
        tap("Plumbing"); tap("Ace Plumbing · Plumbing"); tap("Green Yard · Plumbing"); tap("Prepare invitation")
        tap("Text the invitation")
        // The SMS intent is the next one the activity started; !! fails the test if nothing was
        // started.
        val sms = started()!!
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        assertTrue(sms.getStringExtra("sms_body")!!.contains("https://lekora.example/homeowner/?token="))
        tap("I sent it")
        see("invited · 2847 Cedar Hollow Drive"); see("Green Yard · Plumbing")
        // Exactly one invite must exist on the Backend, and tapping the sent button must have
        // stamped its sentAt.
        assertTrue(Backend.invites.single().sentAt.isNotBlank())
    }

    @Test fun proByHandIsApprovedWhenOnboardedElseGetsAnInviteLink() {
        signInAgent()
        tap("Add Trusted Pros"); tap("Enter a pro by hand")
        // The email is typed in upper case yet must still match the onboarded pro, so matching has
        // to ignore case. The assertion below also expects the stored business to be the onboarded
        // name, not the short name typed here.
        type("Business" to "Ace", "Contact name" to "Alex", "Email" to "ACE@pros.example"); tap("Plumbing"); tap("Add pro")
        see("Trusted Pro added to your network.")
        assertEquals("Approved" to "Ace Plumbing", vendors().single().let { it.getString("onboardingStatus") to it.getString("business") })
        tap("Add Trusted Pros"); tap("Enter a pro by hand")
        // A phone-only pro matches no onboarded account, so instead of approval the app shows a
        // vendor invite link.
        type("Business" to "Pat's Roofing", "Contact name" to "Pat", "Phone" to "(972) 555-0177"); tap("Roofing"); tap("Add pro")
        see("https://lekora.example/vendor/?token=")
        tap("Send invitation")
        // The send intent targets the phone exactly as typed, with its punctuation kept.
        assertEquals("smsto:(972) 555-0177", started()!!.dataString)
        assertEquals("Ready to Invite", vendors().last().getString("onboardingStatus"))
    }

    @Test fun contactsEachGivenACategoryGoThroughTheQueue() {
        // Registers FakeContacts for the contacts authority, and grants the read permission so the
        // queue can read the rows without a permission prompt.
        Robolectric.setupContentProvider(FakeContacts::class.java, ContactsContract.AUTHORITY)
        shadowOf(androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.READ_CONTACTS)
        signInAgent()
        tap("Add Trusted Pros")
        // Contact 1 is expected to appear by its organization value and contact 2 by its display
        // name.
        see("Pat's Roofing"); see("Sam Lee")
        // tap clicks the first node with this prompt, so the second tap reaches the next contact
        // only if the first no longer shows the prompt once it has a category.
        tap("Choose a category to select this contact"); tap("Roofing")
        tap("Choose a category to select this contact"); tap("Electrical")
        tap("Add 2 pros")
        // The phone-only contact has no onboarded match, so the queue stops on an invite step for
        // it before moving on.
        see("Invite Pat's Roofing")
        tap("Next")
        see("Trusted Pro added to your network.")
        // Statuses follow the queue order: the invited contact first, then the one whose email
        // matches an onboarded pro.
        assertEquals(listOf("Ready to Invite", "Approved"), vendors().map { it.getString("onboardingStatus") })
    }

    @Test fun invitedAgentSignsUpThroughTheJoinLinkAndBecomesAnAgent() {
        signInAgent()
        tap("Invite an agent")
        type("Name" to "Lee", "Email" to "lee@agents.example"); tap("Create invitation")
        see("Invitation code:")
        tap("Send")
        // The share intent's text carries both the join link and the invitation code.
        val text = started()!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // Takes everything after the code label as the code, so the code must be the last thing in
        // the text.
        val code = text.substringAfter("Invitation code: ").trim()
        assertTrue(text.contains("lekora://join?token=") && text.contains("code=$code"))
        tap("Back"); tap("Sign out"); see("I'm an agent")
        // Feeds the join link to the running activity as a new intent, as though another app had
        // opened it.
        open(Regex("lekora://join\\S+").find(text)!!.value)
        type("Email" to "lee@agents.example", "Password" to "secret1", "Confirm password" to "secret1"); tap("Create account")
        see("Confirm your email")
        // Confirming on the Backend answers with a redirect; call returns its Location, and
        // opening that in the app signs the new agent in.
        open(call(mailLink("lee@agents.example").removePrefix("http://127.0.0.1:${Backend.PORT}")) as String)
        see("Create project")
    }

    @Test fun agentProfileIsSavedToTheWorkspace() {
        signInAgent()
        tap("Profile")
        type("Phone" to "(972) 555-0000", "Brokerage" to "Reyes Realty"); tap("Save")
        see("Profile saved.")
        assertEquals("Reyes Realty", workspace().getJSONObject("payload").getString("brokerage"))
    }

    @Test fun missingFieldsAreRefusedWithTheirMessages() {
        signInAgent()
        // Each empty form must show its own message; the Back taps return to the agent home before
        // the next form.
        tap("Create project"); tap("Prepare invitation"); see("Enter the homeowner, phone, address and service."); tap("Back")
        tap("Add Trusted Pros"); tap("Enter a pro by hand"); tap("Add pro"); see("Enter a business, contact, phone or email, and service."); tap("Back"); tap("Back")
        tap("Invite an agent"); tap("Create invitation"); see("Enter a name and a phone or email.")
    }

    @Test fun staleWorkspaceRevisionIsRefusedAndShown() {
        signInAgent()
        // Writing the current payload at revision 0 under another mutation id moves the stored
        // revision on, the way a save from another device would.
        rpc("save_agent_workspace", JSONObject().put("p_payload", workspace().getJSONObject("payload")).put("p_revision", 0).put("p_mutation_id", "elsewhere"))
        // A second write at the old revision 0 is refused, and the refusal body carries the
        // message.
        val refused = rpc("save_agent_workspace", JSONObject().put("p_payload", JSONObject()).put("p_revision", 0).put("p_mutation_id", "stale")) as JSONObject
        assertEquals("The workspace changed. Reload and try again.", refused.getString("message"))
        tap("Profile"); tap("Save")
        // The app still holds the revision it read at sign-in, so its own save is refused with the
        // same message.
        see("The workspace changed. Reload and try again.")
    }

    @Test fun pickedContactWithMissingDetailsFillsWhatItHas() {
        Robolectric.setupContentProvider(FakeContacts::class.java, ContactsContract.AUTHORITY)
        signInAgent()
        tap("Create project"); tap("Choose from contacts")
        // Takes the picker intent the app started for a result, and answers it with contact 3's
        // URI.
        val pick = shadowOf(app.get()).nextStartedActivityForResult
        shadowOf(app.get()).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.android.contacts/contacts/3")))
        see("Jo Client"); see("(972) 555-0188")
        // Contact 3 has no address, so preparing the invitation is still refused.
        tap("Prepare invitation"); see("Enter the homeowner, phone, address and service.")
    }
}
