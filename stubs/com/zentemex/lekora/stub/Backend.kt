// Stand-in for LEKORA's backend and its sign-in service (not the real service): a small HTTP server on
// 127.0.0.1:54321 (JDK com.sun.net.httpserver + org.json) with its state in memory, speaking the calls of
// ../shared/BACKEND.md: auth under /auth/v1 with a mail outbox at /stub/outbox, RPCs under /rest/v1/rpc.
package com.zentemex.lekora.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object Backend {
    const val PORT = 54321
    const val AGENT_EMAIL = "agent@lekora.example"
    const val PASSWORD = "password1"

    class Fail(val status: Int, message: String) : Exception(message)
    class User(val id: String, val email: String, val password: String, var confirmed: Boolean, var role: String = "", var name: String = "") {
        var phone = ""; var address = ""; var agentId = ""
    }
    class Pro(val id: String, val business: String, val contact: String, val phone: String, val email: String, val services: List<String>)
    class Invite(val id: String, val token: String, val code: String, val agentId: String, val homeowner: String, val phone: String, val address: String) {
        var homeownerId = ""; var sentAt = ""
    }
    class Thread(val id: String, val inviteId: String, val vendorId: String, val vendorName: String, val agentId: String, var homeownerId: String,
                 val homeownerName: String, val address: String, val service: String, val details: String, var status: String) {
        var referralId = ""; var reason = ""
        val messages = mutableListOf<JSONObject>(); val readBy = mutableMapOf<String, MutableSet<String>>()
        val estimates = mutableListOf<JSONObject>(); val timeline = JSONArray(); val photos = JSONArray()
    }
    class Workspace(var payload: JSONObject, var revision: Long = 0) { val mutations = mutableSetOf<String>() }

    private val random = SecureRandom()
    private var server: HttpServer? = null
    private val users = mutableMapOf<String, User>()            // by email
    private val access = mutableMapOf<String, String>()         // access token -> user id
    private val refresh = mutableMapOf<String, String>()        // refresh token -> user id
    private val verify = mutableMapOf<String, String>()         // verify token -> email
    private val outbox = mutableListOf<JSONObject>()
    private val pros = mutableListOf<Pro>()
    private val vendorInvites = mutableMapOf<String, JSONObject>()
    internal val invites = mutableListOf<Invite>()
    private val agentInvites = mutableMapOf<String, JSONObject>()
    private val threads = mutableListOf<Thread>()
    private val workspaces = mutableMapOf<String, Workspace>()
    private val notifications = mutableListOf<JSONObject>()

    /** Starts the server once and lays the seed anew: one agent and three onboarded pros, each with an account. */
    @Synchronized
    fun start() {
        listOf(users, access, refresh, verify, vendorInvites, agentInvites, workspaces).forEach { it.clear() }
        listOf(outbox, pros, invites, threads, notifications).forEach { it.clear() }
        account(AGENT_EMAIL, true).apply { role = "agent"; name = "Dana Reyes" }
        pros += Pro(id(), "Ace Plumbing", "Alex Morgan", "(972) 555-0101", "ace@pros.example", listOf("Plumbing"))
        pros += Pro(id(), "Bright Electric", "Sam Lee", "(972) 555-0102", "bright@pros.example", listOf("Electrical"))
        pros += Pro(id(), "Green Yard", "Kim Ortiz", "(972) 555-0103", "green@pros.example", listOf("Landscaping & Lawn Care"))
        pros.forEach { account(it.email, true).name = it.business }
        if (server == null) server = HttpServer.create(InetSocketAddress("127.0.0.1", PORT), 0).apply { createContext("/") { handle(it) }; start() }
    }

    private fun id() = UUID.randomUUID().toString()
    private fun now() = Instant.now().toString()
    private fun token(length: Int, chars: String = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_") = String(CharArray(length) { chars[random.nextInt(chars.length)] })
    private fun fail(status: Int, message: String): Nothing = throw Fail(status, message)
    private fun account(email: String, confirmed: Boolean, password: String = PASSWORD) = User(id(), email, password, confirmed).also { users[email] = it }

    private fun handle(exchange: HttpExchange) {
        var status = 200
        var location: String? = null
        val answer: Any? = try {
            synchronized(this) {
                val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
                    .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
                val text = exchange.requestBody.readBytes().decodeToString()
                val body = if (text.isBlank()) JSONObject() else JSONObject(text)
                val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                // Access tokens here are random strings kept in memory, and they never expire,
                // even though each session reports expires_in 3600. A service that enforces the
                // expiry it reports would refuse such a token once that time has passed.
                val user = bearer?.let { access[it] }?.let { id -> users.values.first { it.id == id } }
                val path = exchange.requestURI.path
                when {
                    path == "/auth/v1/verify" -> { status = 303; location = verifyLink(query); null }
                    // Logout answers 204 whether or not a bearer token is present, and it drops
                    // only the presented access token. That user's refresh tokens stay usable in
                    // this stub.
                    path == "/auth/v1/logout" -> { status = 204; access.remove(bearer); null }
                    path.startsWith("/auth/v1/") || path == "/stub/outbox" -> auth(path.substringAfterLast("/"), query, body, user)
                    user == null -> fail(401, "Sign in first.")
                    path == "/rest/v1/agent_workspaces" -> JSONArray().apply {
                        // Only the filter user_id=eq.<caller's id> is understood here, and any
                        // other query parameter is ignored, select and other filters included.
                        // Every other case yields an empty array, whereas a PostgREST-style
                        // endpoint applies each filter and select it is given.
                        if (user.role == "agent" && query["user_id"] == "eq.${user.id}") workspace(user).let { put(JSONObject().put("payload", it.payload).put("revision", it.revision)) }
                    }
                    path.startsWith("/rest/v1/rpc/") -> rpc(path.removePrefix("/rest/v1/rpc/"), body, user)
                    else -> fail(404, "No such call.")
                }
            }
        } catch (failure: Fail) {
            // Errors carry only a message field. PostgREST error bodies also carry code, details
            // and hint, so a client that reads those fields gets nothing from this stub.
            status = failure.status; JSONObject().put("message", failure.message)
        } catch (failure: Exception) {
            status = 400; JSONObject().put("message", failure.message ?: "Bad request.")
        }
        location?.let { exchange.responseHeaders.add("Location", it) }
        val bytes = if (status == 204 || status == 303) ByteArray(0) else (if (answer is String) JSONObject.quote(answer) else (answer ?: JSONObject.NULL).toString()).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun session(user: User): JSONObject {
        val accessToken = token(40); val refreshToken = token(40)
        access[accessToken] = user.id; refresh[refreshToken] = user.id
        return JSONObject().put("access_token", accessToken).put("refresh_token", refreshToken).put("expires_in", 3600)
            .put("token_type", "bearer").put("user", JSONObject().put("id", user.id).put("email", user.email))
    }

    private fun mail(email: String) {
        val code = token(32).also { verify[it] = email }
        outbox += JSONObject().put("email", email).put("sent_at", now())
            .put("link", "http://127.0.0.1:$PORT/auth/v1/verify?token=$code&type=signup&redirect_to=lekora://auth")
    }

    private fun verifyLink(query: Map<String, String>): String {
        val redirect = query["redirect_to"] ?: "lekora://auth"
        val user = query["token"]?.let { verify.remove(it) }?.let { users[it] }
            ?: return "$redirect#error=access_denied&error_code=otp_expired&error_description=" + URLEncoder.encode("Email link is invalid or has expired", "UTF-8")
        user.confirmed = true
        val session = session(user)
        return "$redirect#access_token=${session.getString("access_token")}&refresh_token=${session.getString("refresh_token")}&expires_in=3600&token_type=bearer&type=signup"
    }

    private fun auth(call: String, query: Map<String, String>, body: JSONObject, user: User?): Any? {
        val email = body.optString("email").trim().lowercase()
        return when (call) {
            "signup" -> {
                if (email in users) fail(422, "User already registered")
                if (body.optString("password").length < 6) fail(422, "Password should be at least 6 characters.")
                val created = account(email, false, body.getString("password")); mail(email)
                JSONObject().put("id", created.id).put("email", email)
            }
            "resend" -> { users[email]?.takeIf { !it.confirmed }?.let { mail(email) }; JSONObject() }
            "token" -> if (query["grant_type"] == "refresh_token") {
                session(refresh.remove(body.optString("refresh_token"))?.let { id -> users.values.first { it.id == id } } ?: fail(400, "Invalid Refresh Token"))
            } else {
                val found = users[email]?.takeIf { it.password == body.optString("password") } ?: fail(400, "Invalid login credentials")
                if (!found.confirmed) fail(400, "Email not confirmed")
                session(found)
            }
            "user" -> user?.let { JSONObject().put("id", it.id).put("email", it.email) } ?: fail(401, "Sign in first.")
            "outbox" -> JSONArray(outbox.filter { it.getString("email") == query["email"] }.map { JSONObject().put("link", it.getString("link")).put("sent_at", it.getString("sent_at")) })
            else -> fail(404, "No such call.")
        }
    }

    private fun vendorOf(user: User) = pros.firstOrNull { it.email.equals(user.email, true) }
    private fun role(user: User) = user.role.ifBlank { if (vendorOf(user) != null) "vendor" else "" }
    private fun needRole(user: User, role: String) { if (role(user) != role) fail(403, "Only a $role may do this.") }
    private fun agent(id: String) = users.values.firstOrNull { it.id == id }
    private fun workspace(user: User) = workspaces.getOrPut(user.id) {
        Workspace(JSONObject().put("data", JSONObject().put("agentName", user.name).put("vendors", JSONArray())).put("phone", "").put("brokerage", "").put("profilePhoto", ""))
    }

    private fun sees(user: User, t: Thread) = user.id == t.agentId || user.id == t.homeownerId ||
        vendorOf(user)?.id == t.vendorId && t.status in setOf("accepted", "estimated")
    private fun thread(user: User, id: String) = (threads.firstOrNull { it.id == id } ?: fail(404, "Project not found."))
        .also { if (!sees(user, it)) fail(403, "You are not part of this project.") }
    private fun ofVendor(user: User, id: String) = (threads.firstOrNull { it.id == id } ?: fail(404, "Project not found."))
        .also { if (vendorOf(user)?.id != it.vendorId) fail(403, "This referral is for another pro.") }

    private fun notify(userId: String?, kind: String, t: Thread, title: String, body: String) {
        if (!userId.isNullOrBlank()) notifications.add(0, JSONObject().put("id", id()).put("user", userId).put("kind", kind).put("quote_id", t.id)
            .put("title", title).put("body", body).put("read", false).put("created_at", now()))
    }
    private fun vendorUser(t: Thread) = pros.firstOrNull { it.id == t.vendorId }?.let { users[it.email]?.id }
    private fun event(t: Thread, text: String) { t.timeline.put(JSONObject().put("at", now()).put("text", text)) }
    private fun name(user: User) = user.name.ifBlank { user.email }

    private fun json(t: Thread, user: User) = JSONObject().put("id", t.id).put("invite_id", t.inviteId).put("vendor_id", t.vendorId)
        .put("vendor_name", t.vendorName).put("referral_id", t.referralId).put("homeowner_name", t.homeownerName)
        .put("agent_name", agent(t.agentId)?.let(::name).orEmpty()).put("address", t.address).put("service", t.service)
        .put("details", t.details).put("status", t.status)
        .put("unread", t.messages.count { it.getString("sender") != user.id && user.id !in t.readBy[it.getString("id")].orEmpty() })

    private fun rpc(call: String, a: JSONObject, user: User): Any? = when (call) {
        "current_role" -> role(user)
        "redeem_homeowner_invite" -> {
            val code = a.getString("p_code")
            val invite = invites.firstOrNull { it.code == code || it.token == code } ?: fail(404, "Invitation not found.")
            invite.homeownerId = user.id
            threads.filter { it.inviteId == invite.id }.forEach { it.homeownerId = user.id }
            if (user.role.isBlank()) user.role = "homeowner"
            user.agentId = invite.agentId; user.name = user.name.ifBlank { invite.homeowner }
            user.phone = user.phone.ifBlank { invite.phone }; user.address = user.address.ifBlank { invite.address }
            JSONObject().put("id", invite.id)
        }
        "redeem_agent_invite" -> {
            val code = a.getString("p_code")
            val invite = agentInvites.values.firstOrNull { (it.getString("code") == code || it.getString("token") == code) && !it.has("used") }
                ?: fail(404, "Invitation not found or already used.")
            invite.put("used", user.id); user.role = "agent"; user.name = user.name.ifBlank { invite.getString("name") }
            JSONObject().put("id", invite.getString("id"))
        }
        "save_agent_workspace" -> {
            needRole(user, "agent")
            val ws = workspace(user)
            val mutation = a.getString("p_mutation_id")
            if (mutation !in ws.mutations) {
                if (a.getLong("p_revision") != ws.revision) fail(409, "The workspace changed. Reload and try again.")
                ws.payload = a.getJSONObject("p_payload"); ws.revision++; ws.mutations += mutation
                user.name = ws.payload.optJSONObject("data")?.optString("agentName").orEmpty().ifBlank { user.name }
            }
            JSONObject().put("revision", ws.revision)
        }
        "match_onboarded_vendors" -> JSONArray().apply {
            val contacts = objects(a.getJSONArray("p_contacts"))
            pros.filter { p -> contacts.any { c ->
                val phone = c.optString("phone").filter(Char::isDigit)
                c.optString("email").isNotBlank() && c.optString("email").equals(p.email, true) || phone.isNotEmpty() && phone == p.phone.filter(Char::isDigit)
            } }.forEach { p ->
                put(JSONObject().put("vendor_id", p.id).put("business_name", p.business).put("contact_name", p.contact).put("phone", p.phone)
                    .put("email", p.email).put("website", "").put("services", JSONArray(p.services)))
            }
        }
        "prepare_vendor_invitation" -> {
            needRole(user, "agent")
            vendorInvites[a.getString("p_vendor_id")] = a.getJSONObject("p_vendor").put("agent", user.id).put("token", a.getString("p_client_token"))
            JSONObject().put("invite_url", "https://lekora.example/vendor/?token=" + a.getString("p_client_token"))
        }
        "prepare_homeowner_invite" -> {
            needRole(user, "agent")
            val invite = Invite(id(), token(43), token(12, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"), user.id, a.getString("p_homeowner"), a.optString("p_phone"), a.getString("p_address"))
            invites += invite
            val vendors = objects(workspace(user).payload.getJSONObject("data").optJSONArray("vendors") ?: JSONArray())
            a.getJSONArray("p_vendors").let { ids -> (0 until ids.length()).map { ids.getString(it) } }.forEach { vendor ->
                val vendorName = pros.firstOrNull { it.id == vendor }?.business ?: vendorInvites[vendor]?.optString("business_name")
                    ?: vendors.firstOrNull { it.optString("id") == vendor }?.optString("business") ?: "Pro"
                threads += Thread(id(), invite.id, vendor, vendorName, user.id, "", invite.homeowner, invite.address, a.getString("p_service"), a.optString("p_details"), "invited")
            }
            JSONObject().put("id", invite.id).put("code", invite.code).put("invite_url", "lekora://homeowner?token=${invite.token}")
                .put("web_url", "https://lekora.example/homeowner/?token=${invite.token}")
        }
        "mark_homeowner_invite_sent" -> {
            val invite = invites.firstOrNull { it.token == a.optString("p_token") && it.agentId == user.id } ?: fail(404, "Invitation not found.")
            invite.sentAt = now()
            JSONObject().put("id", invite.id).put("sent_at", invite.sentAt)
        }
        "create_agent_invite" -> {
            needRole(user, "agent")
            val invite = JSONObject().put("id", id()).put("code", token(8, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789")).put("token", token(43))
                .put("name", a.optString("p_name")).put("email", a.optString("p_email")).put("phone", a.optString("p_phone")).put("message", a.optString("p_message"))
            agentInvites[invite.getString("id")] = invite
            JSONObject().put("id", invite.getString("id")).put("code", invite.getString("code")).put("url", "lekora://join?token=" + invite.getString("token"))
        }
        "quote_threads" -> JSONArray(threads.filter { sees(user, it) }.map { json(it, user) })
        "request_homeowner_quote" -> {
            needRole(user, "homeowner")
            val t = threads.firstOrNull { it.inviteId == a.getString("p_invite") && it.vendorId == a.getString("p_vendor") && it.homeownerId == user.id }
                ?: fail(404, "Project not found.")
            if (t.referralId.isBlank()) {
                t.status = "requested"; t.referralId = id(); event(t, "Quote requested")
                notify(vendorUser(t), "referral", t, "New referral", "${t.homeownerName} · ${t.service}")
            }
            json(t, user)
        }
        "pro_referral_invites" -> JSONArray(threads.filter { it.vendorId == vendorOf(user)?.id && it.status == "requested" }.map {
            JSONObject().put("id", it.id).put("homeowner_name", it.homeownerName).put("address", it.address).put("service", it.service)
                .put("details", it.details).put("agent_name", agent(it.agentId)?.let(::name).orEmpty())
        })
        "respond_pro_referral" -> {
            val t = ofVendor(user, a.getString("p_quote"))
            if (t.status != "requested") fail(409, "This referral was already answered.")
            val accepted = a.getBoolean("p_accept")
            t.status = if (accepted) "accepted" else "declined"; t.reason = a.optString("p_reason")
            event(t, if (accepted) "Referral accepted" else "Referral declined: ${t.reason}")
            listOf(t.homeownerId, t.agentId).forEach { notify(it, "response", t, "${t.vendorName} ${t.status} your request", t.service) }
            json(t, user)
        }
        "project_timeline" -> (threads.firstOrNull { it.referralId.isNotBlank() && it.referralId == a.getString("p_referral") } ?: fail(404, "Referral not found."))
            .let { thread(user, it.id).timeline }
        "quote_conversation" -> thread(user, a.getString("p_quote")).let { t ->
            JSONArray(t.messages.map { m ->
                val mine = m.getString("sender") == user.id
                JSONObject().put("id", m.getString("id")).put("sender_name", m.getString("sender_name")).put("body", m.getString("body"))
                    .put("is_mine", mine).put("read", mine || user.id in t.readBy[m.getString("id")].orEmpty()).put("created_at", m.getString("created_at"))
            })
        }
        "send_quote_message" -> {
            val t = thread(user, a.getString("p_quote"))
            val body = a.optString("p_body").trim().ifEmpty { fail(400, "Write a message first.") }
            t.messages += JSONObject().put("id", a.getString("p_id")).put("sender", user.id).put("sender_name", name(user)).put("body", body).put("created_at", now())
            listOf(t.agentId, t.homeownerId, vendorUser(t).takeIf { t.status in setOf("accepted", "estimated") }).filter { it != user.id }
                .forEach { notify(it, "message", t, "New message from ${name(user)}", body) }
            JSONObject().put("id", a.getString("p_id"))
        }
        "mark_quote_messages_read" -> {
            val t = thread(user, a.getString("p_quote"))
            val ids = JSONArray(a.getString("p_ids")).let { list -> (0 until list.length()).map { list.getString(it) } }
            ids.forEach { t.readBy.getOrPut(it) { mutableSetOf() } += user.id }
            JSONObject().put("count", ids.size)
        }
        "quote_estimate" -> thread(user, a.getString("p_quote")).estimates.lastOrNull()
        "send_quote_estimate" -> {
            val t = ofVendor(user, a.getString("p_quote"))
            if (t.status !in setOf("accepted", "estimated")) fail(403, "Accept the referral before sending an estimate.")
            val amount = a.getString("p_amount").toBigDecimal()
            if (amount.signum() <= 0) fail(400, "Enter a valid amount.")
            val estimate = JSONObject().put("amount", amount.toPlainString()).put("scope", a.getString("p_scope")).put("timing", a.optString("p_timing")).put("created_at", now())
            t.estimates += estimate; t.status = "estimated"; event(t, "Estimate sent: $${estimate.getString("amount")}")
            notify(t.homeownerId, "estimate", t, "New estimate from ${t.vendorName}", estimate.getString("scope"))
            estimate
        }
        "quote_project_media" -> JSONObject().put("photos", thread(user, a.getString("p_quote")).photos)
        "project_notifications" -> JSONArray(notifications.filter { it.getString("user") == user.id }.map { JSONObject(it.toString()).apply { remove("user") } })
        "mark_notification_read" -> (notifications.firstOrNull { it.getString("id") == a.getString("p_id") && it.getString("user") == user.id } ?: fail(404, "Notification not found."))
            .put("read", true).let { JSONObject().put("id", it.getString("id")).put("read", true) }
        "start_homeowner_action" -> {
            needRole(user, "homeowner")
            val agent = agent(a.getString("p_agent"))?.takeIf { it.role == "agent" } ?: fail(404, "Agent not found.")
            val t = Thread(a.getString("p_id"), "", "", "", agent.id, user.id, name(user), a.getString("p_address"), a.getString("p_service"), a.optString("p_details"),
                if (a.optString("p_contact") == "true") "contact" else "project")
            threads += t
            notify(agent.id, "action", t, "${name(user)} sent a request", "${t.service} · ${t.address}")
            JSONObject().put("id", t.id)
        }
        "member_profile" -> profile(user)
        "save_member_profile" -> {
            val details = JSONObject(a.getString("p_details"))
            details.optString("name").takeIf { it.isNotBlank() }?.let { user.name = it }
            if (details.has("phone")) user.phone = details.getString("phone")
            if (details.has("address")) user.address = details.getString("address")
            profile(user)
        }
        else -> fail(404, "No such function: $call")
    }

    private fun profile(user: User): JSONObject {
        if (role(user) !in setOf("homeowner", "vendor")) fail(403, "Only homeowners and pros have a member profile.")
        return JSONObject().put("name", name(user)).put("phone", user.phone).put("address", user.address).put("email", user.email)
            .put("agent_id", user.agentId).put("agent_name", agent(user.agentId)?.let(::name).orEmpty())
    }

    private fun objects(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it) }
}
