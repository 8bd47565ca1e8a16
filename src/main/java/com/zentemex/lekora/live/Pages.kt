/*
 * Draws the live app. A Page value held by the AppController picks one screen, and small building
 * blocks give every screen the same title, messages, fields, buttons, choice lists and rows.
 * LivePages reads the controller's page, error, notice, busy flag and loaded JSON, and each button
 * calls a controller method, which changes that state and so the screen shown. Form fields keep
 * their text in composable state, which is read when a button is pressed. Role strings decide
 * which actions appear: "agent", "homeowner" and "vendor", the last being the role the pro button
 * chooses.
 */
package com.zentemex.lekora.live

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.zentemex.lekora.NavigationBarItem
import com.zentemex.lekora.PickedContact
import com.zentemex.lekora.R
import com.zentemex.lekora.ServiceCategories
import com.zentemex.lekora.SoftGold
import com.zentemex.lekora.matchParentSize
import org.json.JSONObject

/**
 * Each value has its own branch in LivePages; only Home and Projects show the bottom bar.
 */
enum class Page { Role, Account, Waiting, Home, Projects, Project, Referral, CreateProject, EditProfile, AddPro, AddProManual, HomeownerAction, ProInviteReady, InviteAgent }

val Ink = Color(0xFF1C1C1E)
val Muted = Color(0xFF737377)
internal val Gold = Color(0xFFE9BA4D)

/** A titled, scrolling page with the error and notice above its content and an optional bottom bar. */
@Composable
internal fun Screen(title: String, error: String? = null, notice: String? = null, busy: Boolean = false, bar: (@Composable RowScope.() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    // The inner column takes the remaining height and scrolls, so the bottom bar stays fixed below
    // it.
    Column(Modifier.matchParentSize().background(Color.White)) {
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, color = Ink, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
            // Shown in this order, all above the page content: the error, then the notice, then
            // the busy line.
            error?.let { Text(it, color = Color(0xFFB3261E)) }
            notice?.let { Text(it, color = Muted) }
            if (busy) Text("Working…", color = Muted)
            content()
        }
        // Pages that pass no bar, such as sign-in and the detail pages, show no navigation.
        bar?.let { Row(Modifier.fillMaxWidth().background(SoftGold), content = it) }
    }
}

@Composable
internal fun field(label: String, initial: String = "", secret: Boolean = false): MutableState<String> {
    // Keyed on initial: when the starting value changes, for example when a loaded profile
    // arrives, the field restarts from it and drops any typing.
    val state = remember(initial) { mutableStateOf(initial) }
    OutlinedTextField(state.value, { state.value = it }, Modifier.fillMaxWidth(), label = { Text(label) },
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None)
    return state
}

@Composable
internal fun Act(text: String, onClick: () -> Unit) =
    Button(onClick, Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Gold, contentColor = Ink)) { Text(text) }

@Composable
internal fun Choice(options: List<String>, selected: String, onSelect: (String) -> Unit) = options.forEach { option ->
    Row(Modifier.fillMaxWidth().clickable { onSelect(option) }, verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected == option, { onSelect(option) }); Text(option, color = Ink)
    }
}

@Composable
internal fun Item(title: String, detail: String = "", onClick: (() -> Unit)? = null) {
    // Only rows given onClick respond to taps.
    Column(Modifier.fillMaxWidth().then(if (onClick == null) Modifier else Modifier.clickable(onClick = onClick)).padding(vertical = 6.dp)) {
        Text(title, color = Ink, fontWeight = FontWeight.SemiBold)
        if (detail.isNotBlank()) Text(detail, color = Muted, fontSize = 14.sp)
    }
    HorizontalDivider(color = com.zentemex.lekora.Line)
}

/** A checkbox row that adds its id to chosen, or takes it out again. */
@Composable
internal fun Pick(label: String, id: String, chosen: SnapshotStateList<String>) =
    Row(Modifier.fillMaxWidth().clickable { if (id in chosen) chosen.remove(id) else chosen.add(id) }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(id in chosen, null); Text(label, color = Ink)
    }

/** "Choose from contacts": the system contact picker, its pick read into a PickedContact. */
@Composable
internal fun PickContactButton(onPick: (PickedContact) -> Unit) {
    val context = LocalContext.current
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickContact()) { uri ->
        uri?.let { onPick(readContacts(context, it.lastPathSegment).values.firstOrNull() ?: PickedContact()) }
    }
    TextButton({ pick.launch(null) }) { Text("Choose from contacts") }
}

@Composable
fun LivePages(controller: AppController, onDemo: () -> Unit) = with(controller) {
    // Profile goes through openProfile rather than show, unlike Home and Projects.
    val bar: @Composable RowScope.() -> Unit = {
        NavigationBarItem(page == Page.Home, { show(Page.Home) }, { Icon(Icons.Default.Home, null) }, { Text("Home") }, NavigationBarItemDefaults.colors())
        NavigationBarItem(page == Page.Projects, { show(Page.Projects) }, { Icon(Icons.AutoMirrored.Filled.List, null) }, { Text("Projects") }, NavigationBarItemDefaults.colors())
        NavigationBarItem(page == Page.EditProfile, { openProfile() }, { Icon(Icons.Default.Person, null) }, { Text("Profile") }, NavigationBarItemDefaults.colors())
    }
    when (page) {
        Page.Role -> Screen("Welcome", error, notice, busy) { RolePage(controller, onDemo) }
        // creating switches the same page between sign-up and sign-in; the email and password
        // fields sit above the switch, so their text carries over.
        Page.Account -> Screen(if (creating) "Create your account" else "Your account", error, notice, busy) {
            val email = field("Email", controller.email)
            val password = field("Password", secret = true)
            if (creating) {
                val confirmation = field("Confirm password", secret = true)
                val code = field("Invitation code", inviteCode)
                Act("Create account") { signUp(email.value, password.value, confirmation.value, code.value) }
                TextButton({ creating = false }) { Text("I have an account") }
            } else {
                Act("Sign in") { signIn(email.value, password.value) }
                TextButton({ creating = true }) { Text("Create account") }
            }
            TextButton({ back() }) { Text("Back") }
        }
        Page.Waiting -> Screen("Confirm your email", error, notice, busy) {
            // pendingEmail, set during sign-up, is preferred; otherwise the account email is
            // shown.
            Text("We sent a confirmation link to ${pendingEmail.ifBlank { email }}. Open it on this phone to continue.", color = Ink)
            Act("Resend") { resend() }
            TextButton({ back() }) { Text("Back") }
        }
        Page.Home -> Screen("Home", error, notice, busy, bar) { HomePage(controller) }
        Page.Projects -> Screen("Projects", error, notice, busy, bar) {
            if (projects.isEmpty()) Text("No projects yet.", color = Muted)
            // Each row shows the vendor's name, or the agent's when there is no vendor name.
            projects.forEach { Item("${it.optString("vendor_name").ifBlank { it.optString("agent_name") }} · ${it.optString("service")}", "${it.optString("status")} · ${it.optString("address")}") { openProject(it.getString("id")) } }
        }
        Page.Project -> Screen(selectedProject?.optString("service").orEmpty(), error, notice, busy) { ProjectPage(controller) }
        Page.Referral -> Screen("Referral", error, notice, busy) {
            // With no referral selected, an empty object makes every field read as empty.
            val item = selectedReferral ?: JSONObject()
            Item(item.optString("homeowner_name"), "${item.optString("service")} · ${item.optString("address")}\n${item.optString("details")}\nFrom ${item.optString("agent_name")}")
            Act("Accept") { respondReferral(true) }
            val reason = field("Reason to decline")
            // Decline sends the typed reason; Accept sends none.
            TextButton({ respondReferral(false, reason.value) }) { Text("Decline") }
            TextButton({ back() }) { Text("Back") }
        }
        // One form serves both actions; on this page only the title depends on
        // homeownerContactOnly.
        Page.HomeownerAction -> Screen(if (homeownerContactOnly) "Contact my agent" else "Start a project", error, notice, busy) {
            val address = field("Address", memberProfile?.optString("address").orEmpty())
            val service = remember { mutableStateOf(ServiceCategories.first()) }
            Choice(ServiceCategories, service.value) { service.value = it }
            val details = field("Details")
            // The agent id comes from the member profile and is empty when none is loaded.
            Act("Send") { startHomeownerAction(memberProfile?.optString("agent_id").orEmpty(), address.value, service.value, details.value) }
            TextButton({ back() }) { Text("Back") }
        }
        Page.EditProfile -> Screen("Profile", error, notice, busy) {
            // Agents edit their workspace payload: the name sits under payload.data.agentName,
            // while phone and brokerage sit at the payload's top level. Everyone else edits the
            // member profile.
            if (role == "agent") {
                val payload = agentWorkspace?.optJSONObject("payload")
                val name = field("Name", payload?.optJSONObject("data")?.optString("agentName").orEmpty())
                val phone = field("Phone", payload?.optString("phone").orEmpty())
                val brokerage = field("Brokerage", payload?.optString("brokerage").orEmpty())
                Act("Save") { saveAgentProfile(name.value, phone.value, brokerage.value, null) }
            } else {
                val name = field("Name", memberProfile?.optString("name").orEmpty())
                val phone = field("Phone", memberProfile?.optString("phone").orEmpty())
                val address = field("Address", memberProfile?.optString("address").orEmpty())
                Act("Save") { saveMemberProfile(JSONObject().put("name", name.value).put("phone", phone.value).put("address", address.value)) }
            }
            TextButton({ back() }) { Text("Back") }
        }
        Page.CreateProject -> Screen("Create project", error, notice, busy) { CreateProjectPage(controller) }
        Page.AddPro -> Screen("Add Trusted Pros", error, notice, busy) { AddProPage(controller) }
        Page.AddProManual -> Screen("Enter a pro", error, notice, busy) {
            val business = field("Business"); val contact = field("Contact name"); val phone = field("Phone"); val email = field("Email")
            // A picked contact without an organisation uses its name as the business.
            PickContactButton { business.value = it.business.ifBlank { it.name }; contact.value = it.name; phone.value = it.phone; email.value = it.email }
            // Starts empty, so no category is selected until one is chosen.
            val service = remember { mutableStateOf("") }
            Choice(ServiceCategories, service.value) { service.value = it }
            Act("Add pro") { addTrustedPro(business.value, contact.value, phone.value, email.value, service.value) }
            TextButton({ back() }) { Text("Back") }
        }
        Page.ProInviteReady -> Screen("Invite ${preparedProInvite?.optString("business").orEmpty()}", error, notice, busy) {
            Text(preparedProInvite?.optString("url").orEmpty(), color = Muted)
            Act("Send invitation") { sendProInvite() }
            TextButton({ continueProQueue() }) { Text("Next") }
        }
        Page.InviteAgent -> Screen("Invite an agent", error, notice, busy) {
            val name = field("Name"); val email = field("Email"); val phone = field("Phone"); val message = field("Message", "Join me on LEKORA.")
            Act("Create invitation") { createAgentInvite(name.value, email.value, phone.value, message.value) }
            // The share text and Send appear only once an invitation has been created.
            if (preparedAgentInvite != null) { Text(agentInviteShareText(), color = Ink); Act("Send") { sendAgentInvite() } }
            TextButton({ back() }) { Text("Back") }
        }
    }
}

@Composable
private fun RolePage(controller: AppController, onDemo: () -> Unit) {
    Image(painterResource(R.drawable.lekora_brand_logo), "LEKORA", Modifier.fillMaxWidth())
    Act("I'm an agent") { controller.chooseRole("agent") }
    Act("I'm a homeowner") { controller.chooseRole("homeowner") }
    // The pro button chooses "vendor", the role string the other pages test for pros.
    Act("I'm a pro") { controller.chooseRole("vendor") }
    TextButton(onDemo) { Text("Explore the demo") }
}

@Composable
private fun HomePage(c: AppController) {
    Image(painterResource(R.drawable.lekora_header_logo), "LEKORA header")
    Text(c.email, color = Muted)
    // Vendors see their loaded referrals as rows; any other role gets no role actions, while
    // notifications and sign-out show for every role.
    when (c.role) {
        "agent" -> { Act("Create project", c::loadAgentPros); Act("Add Trusted Pros") { c.show(Page.AddPro) }; Act("Invite an agent") { c.show(Page.InviteAgent) } }
        "homeowner" -> { Act("Start a project") { c.showHomeownerAction(false) }; Act("Contact my agent") { c.showHomeownerAction(true) } }
        "vendor" -> c.referrals.forEach { Item("Referral: ${it.optString("homeowner_name")}", "${it.optString("service")} · ${it.optString("address")}") { c.openReferral(it) } }
    }
    // Unread notifications get a trailing dot after the title.
    c.notifications.forEach { Item(it.optString("title") + if (it.optBoolean("read")) "" else " •", it.optString("body")) { c.openNotification(it) } }
    TextButton(c::signOut) { Text("Sign out") }
}

@Composable
private fun ProjectPage(c: AppController) {
    // With no project selected, the page reads an empty object and every field shows as empty.
    val project = c.selectedProject ?: JSONObject()
    Item(project.optString("vendor_name").ifBlank { project.optString("agent_name") }, "${project.optString("status")} · ${project.optString("address")}\n${project.optString("details")}\nHomeowner: ${project.optString("homeowner_name")}")
    c.timeline.forEach { Text(it.optString("text"), color = Muted) }
    // The first $ is a literal dollar sign placed before the amount.
    c.estimate?.let { Item("Estimate: $${it.optString("amount")}", "${it.optString("scope")} · ${it.optString("timing")}") }
    // The photo count shows only when the media has at least one photo.
    c.media?.optJSONArray("photos")?.takeIf { it.length() > 0 }?.let { Text("${it.length()} photos", color = Muted) }
    c.messages.forEach { Item(it.optString("sender_name"), it.optString("body")) }
    val body = field("Message")
    // The field is cleared right after sendMessage is called, whatever the result.
    Act("Send") { c.sendMessage(body.value); body.value = "" }
    // Only a homeowner on a project that has a vendor but no referral yet may request a quote.
    if (c.role == "homeowner" && project.optString("referral_id").isBlank() && project.optString("vendor_id").isNotBlank()) Act("Request a quote", c::requestQuote)
    // Vendors can send an estimate only while the status is accepted or estimated.
    if (c.role == "vendor" && project.optString("status") in setOf("accepted", "estimated")) {
        val amount = field("Amount"); val scope = field("Scope of work"); val timing = field("Timing")
        Act("Send estimate") { c.sendEstimate(amount.value, scope.value, timing.value) }
    }
    TextButton(c::back) { Text("Back") }
}

@Composable
private fun CreateProjectPage(c: AppController) {
    val homeowner = field("Homeowner"); val phone = field("Phone"); val address = field("Address")
    // A picked contact fills in the homeowner's name, phone and address; its business is not used
    // here.
    PickContactButton { homeowner.value = it.name; phone.value = it.phone; address.value = it.address }
    val service = remember { mutableStateOf("") }
    Choice(ServiceCategories, service.value) { service.value = it }
    val details = field("Details")
    val chosen = remember { mutableStateListOf<String>() }
    // Each available pro becomes a checkbox keyed by its id; the chosen ids go to prepareProject
    // as a set.
    c.availablePros.forEach { Pick("${it.optString("business")} · ${it.optString("service")}", it.optString("id"), chosen) }
    Act("Prepare invitation") { c.prepareProject(homeowner.value, phone.value, address.value, service.value, details.value, chosen.toSet()) }
    // The code and the send buttons appear once a prepared invitation is stored on the controller.
    if (c.preparedInvite != null) {
        Text("Invitation code: ${c.preparedInvite?.optString("code")}", color = Ink)
        Act("Text the invitation", c::sendPreparedInvite)
        Act("I sent it", c::confirmInviteSent)
    }
    TextButton(c::back) { Text("Back") }
}

@Composable
private fun AddProPage(c: AppController) {
    val context = LocalContext.current
    // Starts from the current permission, so an app that already has it skips the request.
    var granted by remember { mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    var contacts by remember { mutableStateOf<List<ProContact>>(emptyList()) }
    // Keyed on granted: without permission the effect asks once. A grant flips granted and reruns
    // the effect to load the contacts, while a denial leaves the key unchanged, so no second
    // request is made while the page stays.
    LaunchedEffect(granted) { if (granted) contacts = ProContactsLoader(context)() else ask.launch(Manifest.permission.READ_CONTACTS) }
    // services maps a contact id to its chosen category; selected holds the ids to add.
    val services = remember { mutableStateMapOf<String, String>() }
    val selected = remember { mutableStateListOf<String>() }
    val categoryFor = remember { mutableStateOf<ProContact?>(null) }
    if (!granted) Text("Allow access to contacts to add pros from your phone.", color = Muted)
    contacts.forEach { AddProContactRow(services[it.id].orEmpty(), it, selected, categoryFor) }
    categoryFor.value?.let { candidate ->
        AlertDialog({ categoryFor.value = null }, { TextButton({ categoryFor.value = null }) { Text("Cancel") } }, title = { Text("Category for ${candidate.business}") }, text = {
            Column { ServiceCategories.forEach { Item(it) { services[candidate.id] = it; if (candidate.id !in selected) selected.add(candidate.id); categoryFor.value = null } } }
        })
    }
    // Only selected contacts are sent, each carrying its category, or an empty one if none was
    // picked.
    Act("Add ${selected.size} pros") { c.addTrustedPros(contacts.filter { it.id in selected }.map { it.copy(service = services[it.id].orEmpty()) }) }
    TextButton({ c.show(Page.AddProManual) }) { Text("Enter a pro by hand") }
    TextButton(c::back) { Text("Back") }
}
