/*
 * Keeps the agent profile, vendors and projects in Compose snapshot state so screens recompose on
 * change, and mirrors all of it to private SharedPreferences as one JSON string. On construction
 * it tries to load that string, and if none exists or parsing fails it seeds demo data instead.
 * Each mutating method changes memory first and then rewrites the whole JSON, so callers need no
 * separate save step, except after assigning the profile fields.
 */
package com.zentemex.lekora

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class AppState(private val context: Context) {
    private val prefs = context.getSharedPreferences("lekora-demo", Context.MODE_PRIVATE)

    var agentName by mutableStateOf("Dana Reyes")
    var agentEmail by mutableStateOf("dana@example.com")
    val vendors = mutableStateListOf<Vendor>()
    val projects = mutableStateListOf<Project>()

    /**
     * A false result from load covers both missing data and any parse error, and reset then
     * overwrites whatever load had partly filled.
     */
    init { if (!load()) reset() }

    fun addVendor(vendor: Vendor) { vendors.add(vendor); save() }
    /**
     * Inserting at index 0 keeps the newest project first.
     */
    fun addProject(project: Project) { projects.add(0, project); save() }

    /**
     * Matches by id only; when no project has that id, nothing is added and nothing is saved.
     */
    fun updateProject(project: Project) {
        val index = projects.indexOfFirst { it.id == project.id }
        if (index >= 0) {
            projects[index] = project
            save()
        }
    }

    /**
     * Assigning agentName or agentEmail does not persist by itself, so this call is what writes
     * profile edits.
     */
    fun saveProfile() = save()

    fun reset() {
        agentName = "Dana Reyes"
        agentEmail = "dana@example.com"
        vendors.clear()
        // Projects reference vendors by id, so the first demo project stores demo[0].id rather
        // than the vendor object.
        val demo = listOf("DesignPro Plumbing","Ace Plumbing","Glenn Powel Plumbing","ClearWater Plumbing").map {
            Vendor(business = it, contact = "Alex Morgan", phone = "(972) 555-1234", categories = mutableListOf("Plumbing"), primary = "Plumbing")
        }
        vendors.addAll(demo)
        projects.clear()
        projects.add(
            Project(
                client = "T. Kirby",
                phone = "(972) 555-0123",
                address = "2847 Cedar Hollow Drive, Dallas, TX",
                details = "Kitchen sink and garbage disposal installation.",
                service = "Plumbing",
                vendorIds = mutableListOf(demo[0].id),
                status = ProjectStatus.Started,
                messages = mutableListOf(ChatMessage(sender = demo[0].business, text = "Thanks for the connection! Ready to discuss the kitchen project."))
            )
        )
        projects.add(Project(client = "K. Taylor", phone = "(972) 555-0142", address = "6152 Mockingbird Ridge Lane, Dallas, TX", details = "Kitchen remodel consultation.", service = "General Contracting"))
        projects.add(Project(client = "S. Robinson", phone = "(972) 555-0163", address = "3618 Preston Grove Court, Dallas, TX", details = "Backyard fence repair.", service = "Landscaping & Lawn Care", status = ProjectStatus.Closed))
        // Saving here means the seeded data is what load finds on the next start.
        save()
    }

    /**
     * Serializes the entire state every time rather than a diff, and apply writes it
     * asynchronously; load reads back exactly these keys.
     */
    private fun save() {
        val root = JSONObject().put("agentName", agentName).put("agentEmail", agentEmail)
        val v = JSONArray(); vendors.forEach { x -> v.put(JSONObject().put("id", x.id).put("business", x.business).put("contact", x.contact).put("phone", x.phone).put("email", x.email).put("website", x.website).put("primary", x.primary).put("categories", JSONArray(x.categories)).put("photos", JSONArray(x.photos))) }
        val p = JSONArray(); projects.forEach { x -> val msgs = JSONArray(); x.messages.forEach { m -> msgs.put(JSONObject().put("id", m.id).put("sender", m.sender).put("text", m.text)) }
            p.put(JSONObject().put("id", x.id).put("client", x.client).put("phone", x.phone).put("address", x.address).put("details", x.details).put("service", x.service).put("vendorIds", JSONArray(x.vendorIds)).put("photos", JSONArray(x.photos)).put("status", x.status.name).put("messages", msgs))
        }
        root.put("vendors", v).put("projects", p)
        prefs.edit().putString("data", root.toString()).apply()
    }

    private fun load(): Boolean {
        return runCatching {
            // runCatching is inline, so this return exits load itself with false, not just the
            // lambda.
            val text = prefs.getString("data", null) ?: return false
            val root = JSONObject(text)
            agentName = root.optString("agentName", "Dana Reyes")
            agentEmail = root.optString("agentEmail", "dana@example.com")
            vendors.clear()
            // A vendor without an id makes getString throw, which fails the whole load and
            // triggers the demo reset.
            root.optJSONArray("vendors")?.let { a -> for (i in 0 until a.length()) a.getJSONObject(i).let { x ->
                vendors.add(Vendor(x.getString("id"), x.optString("business"), x.optString("contact"), x.optString("phone"), x.optString("email"), x.optString("website"), strings(x.optJSONArray("categories")), x.optString("primary"), strings(x.optJSONArray("photos"))))
            } }
            projects.clear()
            root.optJSONArray("projects")?.let { a -> for (i in 0 until a.length()) a.getJSONObject(i).let { x ->
                val msgs = mutableListOf<ChatMessage>()
                // Messages stored without an id get a new random one on every load.
                x.optJSONArray("messages")?.let { ma -> for (j in 0 until ma.length()) ma.getJSONObject(j).let { m -> msgs.add(ChatMessage(m.optString("id", UUID.randomUUID().toString()), m.optString("sender"), m.optString("text"))) } }
                // Unknown status names fall back to Sent
                projects.add(Project(x.getString("id"), x.optString("client"), x.optString("phone"), x.optString("address"), x.optString("details"), x.optString("service"), strings(x.optJSONArray("vendorIds")), strings(x.optJSONArray("photos")), runCatching { ProjectStatus.valueOf(x.optString("status", "Sent")) }.getOrDefault(ProjectStatus.Sent), msgs))
            } }
            true
        }.getOrDefault(false)
    }
}
