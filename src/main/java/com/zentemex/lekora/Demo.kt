/*
 * Runs a practice workspace that keeps its data on the device in an AppState, with sections for
 * projects, pros and a profile. Three pieces of composable state pick what shows: tab names the
 * section, form opens that section's entry form, and openId opens one project's detail. Each form
 * builds a Project or Vendor from its fields and hands it to the AppState, which supplies the
 * lists shown. The profile section saves to that state or resets it.
 */
package com.zentemex.lekora

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.zentemex.lekora.live.Act
import com.zentemex.lekora.live.Choice
import com.zentemex.lekora.live.Item
import com.zentemex.lekora.live.Pick
import com.zentemex.lekora.live.Screen
import com.zentemex.lekora.live.field

/** The demo workspace kept on the device: one AppState, with Projects, Pros and Profile tabs. */
@Composable
fun DemoWorkspace(onLeave: () -> Unit) {
    val context = LocalContext.current
    val state = remember { AppState(context) }
    var tab by remember { mutableStateOf("Projects") }
    var form by remember { mutableStateOf(false) }
    var openId by remember { mutableStateOf<String?>(null) }
    // Switching tabs also closes any form and open project, so a new tab always starts at its main
    // view.
    val go = { next: String -> tab = next; form = false; openId = null }
    // Looked up on every recomposition, so an id that matches no project yields null and the list
    // shows instead.
    val open = state.projects.firstOrNull { it.id == openId }
    // In a form the title drops the plural: "Projects" becomes "New project" and "Pros" becomes
    // "New pro".
    Screen(if (form) "New ${tab.lowercase().trimEnd('s')}" else open?.title ?: tab, bar = {
        NavigationBarItem(tab == "Projects", { go("Projects") }, { Icon(Icons.AutoMirrored.Filled.List, null) }, { Text("Projects") }, NavigationBarItemDefaults.colors())
        NavigationBarItem(tab == "Pros", { go("Pros") }, { Icon(Icons.Default.Star, null) }, { Text("Pros") }, NavigationBarItemDefaults.colors())
        NavigationBarItem(tab == "Profile", { go("Profile") }, { Icon(Icons.Default.Person, null) }, { Text("Profile") }, NavigationBarItemDefaults.colors())
    }) {
        TextButton(onLeave) { Text("Leave the demo") }
        when {
            // The form is checked before the open project, so a form and a project detail never
            // show together.
            tab == "Projects" && form -> {
                val client = field("Client"); val phone = field("Phone"); val address = field("Address"); val details = field("Details")
                val service = remember { mutableStateOf(ServiceCategories.first()) }
                Choice(ServiceCategories, service.value) { service.value = it }
                val chosen = remember { mutableStateListOf<String>() }
                state.vendors.forEach { Pick(it.business, it.id, chosen) }
                Act("Add project") {
                    // The chosen ids are copied into a plain list before the form closes and its
                    // remembered state is dropped.
                    state.addProject(Project(client = client.value, phone = phone.value, address = address.value, details = details.value, service = service.value, vendorIds = chosen.toMutableList()))
                    form = false
                }
            }
            tab == "Projects" && open != null -> {
                Item(open.status.label, "${open.address} · ${open.phone}\n${open.details}")
                open.messages.forEach { Item(it.sender, it.text) }
                val text = field("Message")
                Act("Send") {
                    // A blank message is not sent, but the field is cleared either way; a sent one
                    // is appended to a new message list on a copy of the project.
                    if (text.value.isNotBlank()) state.updateProject(open.copy(messages = (open.messages + ChatMessage(sender = state.agentName, text = text.value.trim())).toMutableList()))
                    text.value = ""
                }
                // Statuses are offered by enum name and mapped back with valueOf, so every option
                // is a valid ProjectStatus.
                Choice(ProjectStatus.entries.map { it.name }, open.status.name) { state.updateProject(open.copy(status = ProjectStatus.valueOf(it))) }
                TextButton({ openId = null }) { Text("Back") }
            }
            tab == "Projects" -> {
                Act("New project") { form = true }
                state.projects.forEach { p -> Item(p.title, p.status.label) { openId = p.id } }
            }
            tab == "Pros" && form -> {
                val business = field("Business"); val contact = field("Contact"); val phone = field("Phone"); val email = field("Email"); val website = field("Website")
                val categories = remember { mutableStateListOf<String>() }
                val primary = remember { mutableStateOf<String?>(null) }
                var choosing by remember { mutableStateOf(false) }
                // The label lists the chosen categories, or "none" while the list is empty.
                Act("Categories: ${categories.joinToString().ifBlank { "none" }}") { choosing = true }
                // The dialog builds one row function from the category list and the two states,
                // then calls it for each category index.
                if (choosing) AlertDialog({ choosing = false }, { TextButton({ choosing = false }) { Text("Done") } }, text = {
                    val row = VendorFlowDialogItem(ServiceCategories, categories, primary)
                    LazyColumn { items(ServiceCategories.size) { row(this, it) } }
                })
                Act("Save pro") {
                    // With no primary category chosen, the vendor gets an empty primary.
                    state.addVendor(Vendor(business = business.value, contact = contact.value, phone = phone.value, email = email.value, website = website.value, categories = categories.toMutableList(), primary = primary.value.orEmpty()))
                    form = false
                }
            }
            tab == "Pros" -> {
                Act("Add pro") { form = true }
                state.vendors.forEach { Item(it.business, "${it.primary} · ${it.contact} · ${it.phone}") }
            }
            else -> {
                // field is keyed on its initial value, so these fields restart from the stored
                // profile whenever it changes.
                val name = field("Name", state.agentName); val email = field("Email", state.agentEmail)
                // The fields are written into the state before saveProfile is called.
                Act("Save profile") { state.agentName = name.value; state.agentEmail = email.value; state.saveProfile() }
                Act("Reset the demo") { state.reset() }
            }
        }
    }
}
