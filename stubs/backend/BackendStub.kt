// Stand-in for the app's mobile backend (BuildConfig.API_BASE_URL, base path /api/mobile/v1). Not
// part of the app: the tests and the start command run it on 127.0.0.1. It answers only what the
// app calls (ApiClient, the ui/auth requests, SyncEngine), keeps all state in memory, and "mails"
// codes and guardian links to stdout and to [BackendStub.mailbox].
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** One "sent" email: a 6-digit code, or for a guardian request the approval token of its link. */
data class Mail(val to: String, val subject: String, val code: String?)

/** A failure answer: [status] with the JSON {code, message} plus [extra] fields. */
class ApiError(val status: Int, val code: String, message: String, val extra: JsonObject = JsonObject(emptyMap())) :
    Exception(message)

/**
 * The backend stand-in. Times are in seconds; [clock] gives epoch milliseconds, so a test can move
 * time on to expire codes, tokens and guardian links. Port 0 picks a free port (see [baseUrl]).
 */
class BackendStub(
    port: Int = 8080,
    private val accessTokenSeconds: Long = 900,
    private val codeSeconds: Long = 600,
    private val resendSeconds: Long = 60,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val requestedPort = port
    private val lock = Any()
    private val random = SecureRandom()
    private var server: HttpServer? = null

    private val accounts = mutableMapOf<String, Account>()
    private val registrations = mutableMapOf<String, Registration>()
    private val challenges = mutableMapOf<String, Challenge>()
    private val resets = mutableMapOf<String, Reset>()
    private val sessions = mutableMapOf<String, Session>()
    private val refreshTokens = mutableMapOf<String, String>()
    private val spentRefreshTokens = mutableMapOf<String, Spent>()
    private val accessTokens = mutableMapOf<String, Access>()
    private val vaults = mutableMapOf<String, Vault>()
    private val mails = mutableListOf<Mail>()

    val mailbox: List<Mail> get() = synchronized(lock) { mails.toList() }

    val port: Int get() = server?.address?.port ?: requestedPort

    val baseUrl: String get() = "http://127.0.0.1:$port$BASE"

    fun lastCodeFor(email: String): String? =
        synchronized(lock) { mails.lastOrNull { it.to.equals(email.trim(), ignoreCase = true) }?.code }

    /** What the guardian's email link does. */
    fun approveGuardian(token: String): JsonObject = synchronized(lock) { approve(token) }

    fun start(): BackendStub {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0)
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        server = http
        return this
    }

    fun stop() { server?.stop(0); server = null }

    // --- HTTP ---------------------------------------------------------------

    private class Call(val method: String, val path: String, val query: Map<String, String>,
        val body: JsonObject, val bearer: String?, val device: String)

    private fun handle(exchange: HttpExchange) {
        val (status, answer) = try {
            val call = read(exchange)
            200 to synchronized(lock) { route(call) }
        } catch (e: ApiError) {
            e.status to buildJsonObject {
                put("code", e.code); put("message", e.message); e.extra.forEach { (k, v) -> put(k, v) }
            }
        } catch (e: Exception) {
            // Fields of the wrong JSON type end here; the stand-in has no other failure path.
            e.printStackTrace()
            400 to buildJsonObject { put("code", "INVALID_REQUEST"); put("message", "Permintaan tidak valid.") }
        }
        println("[backend] ${exchange.requestMethod} ${exchange.requestURI.path} -> $status")
        val bytes = answer.toString().encodeToByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun read(exchange: HttpExchange): Call {
        val path = exchange.requestURI.path
        if (!path.startsWith("$BASE/")) throw notFound()
        val text = exchange.requestBody.use { it.readBytes().decodeToString() }
        val body = if (text.isBlank()) JsonObject(emptyMap()) else {
            runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrNull() ?: throw invalid("Body harus objek JSON.")
        }
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7)?.trim()
        val device = exchange.requestHeaders.getFirst("User-Agent") ?: "Perangkat tidak dikenal"
        return Call(exchange.requestMethod, path.removePrefix(BASE), query, body, bearer, device)
    }

    private fun route(c: Call): JsonObject = when ("${c.method} ${c.path}") {
        "POST /auth/register/start" -> registerStart(c.body)
        "POST /auth/register/password" -> registerPassword(c.body)
        "POST /auth/email/verify" -> verifyEmail(c)
        "POST /auth/email/resend" -> resend(c.body)
        "POST /auth/login" -> login(c)
        "POST /auth/refresh" -> refresh(c.body)
        "POST /auth/logout" -> logout(c)
        "POST /auth/password/forgot" -> forgotPassword(c.body)
        "POST /auth/password/verify" -> verifyRecovery(c.body)
        "POST /auth/password/reset" -> resetPassword(c.body)
        "GET /account/security" -> security(c)
        "POST /account/password" -> changePassword(c)
        "POST /account/email/start" -> changeEmailStart(c)
        "POST /account/email/verify" -> changeEmailVerify(c)
        "POST /account/sessions/revoke" -> revokeSession(c)
        "POST /guardian/request" -> guardianRequest(c)
        "GET /guardian/status" -> guardianStatus(c)
        "GET /guardian/approve" -> approve(c.query["token"].orEmpty())
        "GET /vault" -> getVault(c)
        "POST /vault" -> putVault(c)
        "POST /consent" -> putConsent(c)
        else -> throw notFound()
    }

    // --- state --------------------------------------------------------------

    private class Account(
        val ownerId: String, val username: String, var email: String, val displayName: String,
        val ageGroup: String, var passwordHash: String, var emailVerified: Boolean = false,
        var guardian: GuardianRequest? = null,
    ) {
        val guardianPending: Boolean get() = ageGroup == UNDER_13 && guardian?.status != "approved"
        val status: String get() = if (guardianPending) "guardian_pending" else "active"
    }

    private class Registration(val username: String, val email: String, val displayName: String,
        val ageGroup: String, val expiresAt: Long)

    /** [ownerId] is null for the decoy a password recovery for an unknown account gets. */
    private class Challenge(val id: String, val purpose: String, val ownerId: String?, val to: String,
        val shownEmail: String?, var code: String, var sentAt: Long, var expiresAt: Long, var attempts: Int = 0)

    private class Session(val id: String, val ownerId: String, val device: String, val createdAt: Long,
        var refreshToken: String)

    private class Reset(val ownerId: String, val expiresAt: Long)
    private class Access(val sessionId: String, val expiresAt: Long)
    private class Spent(val sessionId: String, val at: Long)

    private class GuardianRequest(val email: String, val relationship: String?, val token: String,
        val requestedAt: Long, val expiresAt: Long, var status: String = "pending")

    private class Vault(var revision: Long = 0, var payload: JsonObject? = null) {
        val answered = mutableMapOf<String, JsonObject>()
        val consent = mutableMapOf<String, Boolean>()
        val decisions = mutableMapOf<String, JsonObject>()
    }

    private fun now() = clock()
    private fun token(): String = ByteArray(32).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
    private fun sixDigits(): String = "%06d".format(random.nextInt(1_000_000))
    private fun iso(millis: Long) = Instant.ofEpochMilli(millis).toString()

    private fun mail(to: String, subject: String, code: String, text: String = "kode $code") {
        mails += Mail(to, subject, code)
        println("[backend] mail to $to: $subject: $text")
    }

    // --- registration -------------------------------------------------------

    private fun registerStart(body: JsonObject): JsonObject {
        val username = body.need("username")
        val email = body.need("email").lowercase()
        val displayName = body.text("displayName").orEmpty()
        val ageGroup = body.need("ageGroup")
        if (ageGroup !in AGE_GROUPS) throw invalid("Kelompok usia tidak dikenal.")
        checkUsername(username)
        checkEmail(email)
        val token = token()
        registrations[token] = Registration(username, email, displayName, ageGroup, now() + REGISTRATION_SECONDS * 1000)
        return buildJsonObject { put("registrationToken", token); put("guardianRequired", ageGroup == UNDER_13) }
    }

    private fun registerPassword(body: JsonObject): JsonObject {
        val token = body.need("registrationToken")
        val password = body.need("password")
        val r = registrations[token]?.takeIf { it.expiresAt > now() }
            ?: run { registrations.remove(token); throw ApiError(400, "REGISTRATION_EXPIRED", "Sesi pendaftaran berakhir.") }
        checkPassword(password, r.username, r.email)
        checkUsername(r.username)
        checkEmail(r.email)
        registrations.remove(token)
        val account = Account(UUID.randomUUID().toString(), r.username, r.email, r.displayName, r.ageGroup, hash(password))
        accounts[account.ownerId] = account
        val challenge = newChallenge("verify", account.ownerId, account.email, account.email)
        return buildJsonObject {
            challengeJson(challenge).forEach { (k, v) -> put(k, v) }
            put("guardianRequired", account.ageGroup == UNDER_13)
        }
    }

    private fun checkUsername(username: String) {
        if (!USERNAME.matches(username)) throw invalid("Username tidak valid.", "USERNAME_INVALID")
        if (username in RESERVED) throw ApiError(409, "USERNAME_RESERVED", "Username itu tidak dapat digunakan.")
        if (accounts.values.any { it.username == username }) throw ApiError(409, "USERNAME_TAKEN", "Username sudah dipakai.")
    }

    private fun checkEmail(email: String) {
        if (email.length > 254 || !EMAIL.matches(email)) throw invalid("Format email tidak valid.", "EMAIL_INVALID")
        if (accounts.values.any { it.email == email }) throw ApiError(409, "EMAIL_TAKEN", "Email sudah terdaftar.")
    }

    private fun checkPassword(password: String, username: String, email: String) {
        if (password.length < 8) throw invalid("Password minimal 8 karakter.", "PASSWORD_TOO_SHORT")
        if (password.length > 128) throw invalid("Password terlalu panjang.", "PASSWORD_TOO_LONG")
        val lower = password.lowercase()
        val guessable = lower in COMMON_PASSWORDS || password.toSet().size < 4 ||
            username in lower || email.substringBefore("@").let { it.length >= 3 && it in lower }
        if (guessable) throw invalid("Password terlalu mudah ditebak.", "PASSWORD_TOO_GUESSABLE")
    }

    // --- codes ----------------------------------------------------------------

    private fun newChallenge(purpose: String, ownerId: String?, to: String, shownEmail: String?): Challenge {
        if (ownerId != null) challenges.values.removeIf { it.ownerId == ownerId && it.purpose == purpose }
        val c = Challenge(UUID.randomUUID().toString(), purpose, ownerId, to, shownEmail, sixDigits(), now(),
            now() + codeSeconds * 1000)
        challenges[c.id] = c
        if (ownerId != null) mail(to, SUBJECTS.getValue(purpose), c.code)
        return c
    }

    private fun challengeJson(c: Challenge) = buildJsonObject {
        put("challengeId", c.id)
        c.shownEmail?.let { put("email", it) }
        put("resendAfter", waitSeconds(c.sentAt + resendSeconds * 1000))
    }

    private fun waitSeconds(until: Long): Long = ((until - now()).coerceAtLeast(0) + 999) / 1000

    /** Checks [code] against the challenge and uses it up; wrong codes count towards a lock. */
    private fun redeem(id: String, code: String, purpose: String): Challenge {
        val c = challenges[id]?.takeIf { it.purpose == purpose }
            ?: throw invalid("Kode tidak valid.", "CODE_INVALID")
        if (c.attempts >= MAX_ATTEMPTS) throw ApiError(429, "CODE_LOCKED", "Terlalu banyak percobaan. Minta kode baru.")
        if (now() >= c.expiresAt) throw invalid("Kode sudah kedaluwarsa.", "CODE_EXPIRED")
        if (c.ownerId == null || code != c.code) {
            c.attempts += 1
            if (c.attempts >= MAX_ATTEMPTS) throw ApiError(429, "CODE_LOCKED", "Terlalu banyak percobaan. Minta kode baru.")
            throw invalid("Kode tidak valid.", "CODE_INVALID")
        }
        challenges.remove(c.id)
        return c
    }

    private fun resend(body: JsonObject): JsonObject {
        val c = challenges[body.need("challengeId")] ?: throw invalid("Kode tidak valid.", "CODE_INVALID")
        val wait = waitSeconds(c.sentAt + resendSeconds * 1000)
        if (wait > 0) throw ApiError(429, "RESEND_TOO_SOON", "Tunggu sebelum meminta kode baru.", retryAfter(wait))
        c.code = sixDigits(); c.sentAt = now(); c.expiresAt = now() + codeSeconds * 1000; c.attempts = 0
        if (c.ownerId != null) mail(c.to, SUBJECTS.getValue(c.purpose), c.code)
        return challengeJson(c)
    }

    private fun verifyEmail(c: Call): JsonObject {
        val challenge = redeem(c.body.need("challengeId"), c.body.need("code"), "verify")
        val account = accounts.getValue(challenge.ownerId!!)
        account.emailVerified = true
        return openSession(account, c.device)
    }

    // --- sessions -------------------------------------------------------------

    private fun login(c: Call): JsonObject {
        val identifier = c.body.need("identifier").lowercase()
        val password = c.body.need("password")
        val account = accounts.values.firstOrNull { it.username == identifier || it.email == identifier }
        if (account == null || !matches(password, account.passwordHash)) {
            throw ApiError(401, "INVALID_CREDENTIALS", "Username/email atau password salah.")
        }
        if (!account.emailVerified) {
            // A code sent within the resend wait is reused, so logging in again sends no new mail.
            val challenge = challenges.values.firstOrNull {
                it.ownerId == account.ownerId && it.purpose == "verify" && it.attempts < MAX_ATTEMPTS &&
                    now() < it.expiresAt && waitSeconds(it.sentAt + resendSeconds * 1000) > 0
            } ?: newChallenge("verify", account.ownerId, account.email, account.email)
            throw ApiError(403, "EMAIL_UNVERIFIED", "Verifikasi email diperlukan.", challengeJson(challenge))
        }
        return openSession(account, c.device)
    }

    /**
     * Both the top-level fields (login) and the nested "session" (email verification) carry the
     * tokens. An account still waiting for its guardian gets a session too, limited to the
     * account and guardian calls, with next "guardian".
     */
    private fun openSession(account: Account, device: String): JsonObject {
        val s = Session(UUID.randomUUID().toString(), account.ownerId, device, now(), token())
        sessions[s.id] = s
        refreshTokens[s.refreshToken] = s.id
        val access = issueAccess(s)
        return buildJsonObject {
            put("next", if (account.guardianPending) "guardian" else "home")
            put("ownerId", account.ownerId)
            put("accessToken", access)
            put("refreshToken", s.refreshToken)
            put("account", accountJson(account))
            putJsonObject("session") {
                put("ownerId", account.ownerId); put("accessToken", access); put("refreshToken", s.refreshToken)
            }
        }
    }

    private fun issueAccess(s: Session): String = token().also { accessTokens[it] = Access(s.id, now() + accessTokenSeconds * 1000) }

    private fun accountJson(a: Account) = buildJsonObject {
        put("ownerId", a.ownerId); put("username", a.username); put("email", a.email)
        put("emailVerified", a.emailVerified); put("displayName", a.displayName)
        put("ageGroup", a.ageGroup); put("accountStatus", a.status)
    }

    /** The caller's session and account from its Bearer access token, or 401. */
    private fun signedIn(c: Call): Pair<Session, Account> {
        val access = c.bearer?.let { accessTokens[it] }
        val session = access?.takeIf { it.expiresAt > now() }?.let { sessions[it.sessionId] }
        if (session == null) {
            c.bearer?.let { accessTokens.remove(it) }
            throw ApiError(401, "AUTH_REQUIRED", "Masuk ke akun terlebih dahulu.")
        }
        return session to accounts.getValue(session.ownerId)
    }

    private fun endSession(id: String) {
        val s = sessions.remove(id) ?: return
        refreshTokens.remove(s.refreshToken)
        accessTokens.values.removeIf { it.sessionId == id }
    }

    /**
     * Refresh tokens rotate; presenting a spent one ends its session (SESSION_REPLAY). Within a few
     * seconds of its rotation a spent token still gets the session's current one, since two calls
     * of the app may refresh at once with the token both hold.
     */
    private fun refresh(body: JsonObject): JsonObject {
        val presented = body.need("refreshToken")
        val session = refreshTokens[presented]?.let { sessions[it] }
        if (session == null) {
            val spent = spentRefreshTokens[presented]
                ?: throw ApiError(401, "REFRESH_INVALID", "Sesi berakhir. Masuk kembali.")
            val live = sessions[spent.sessionId]
            if (live == null || now() - spent.at > REUSE_GRACE_MILLIS) {
                endSession(spent.sessionId)
                throw ApiError(401, "SESSION_REPLAY", "Sesi dicabut.")
            }
            return refreshAnswer(live)
        }
        refreshTokens.remove(presented)
        spentRefreshTokens[presented] = Spent(session.id, now())
        session.refreshToken = token()
        refreshTokens[session.refreshToken] = session.id
        return refreshAnswer(session)
    }

    private fun refreshAnswer(session: Session) = buildJsonObject {
        put("ownerId", session.ownerId)
        put("accessToken", issueAccess(session))
        put("refreshToken", session.refreshToken)
    }

    private fun logout(c: Call): JsonObject {
        endSession(signedIn(c).first.id)
        return JsonObject(emptyMap())
    }

    // --- recovery ---------------------------------------------------------------

    /** Unknown accounts get a decoy challenge of the same shape, which no code ever redeems. */
    private fun forgotPassword(body: JsonObject): JsonObject {
        val identifier = body.need("identifier").lowercase()
        val account = accounts.values.firstOrNull { it.username == identifier || it.email == identifier }
        val shown = identifier.takeIf { "@" in it }
        return challengeJson(newChallenge("recovery", account?.ownerId, account?.email ?: identifier, shown))
    }

    private fun verifyRecovery(body: JsonObject): JsonObject {
        val challenge = redeem(body.need("challengeId"), body.need("code"), "recovery")
        val token = token()
        resets[token] = Reset(challenge.ownerId!!, now() + RESET_SECONDS * 1000)
        return buildJsonObject { put("resetToken", token) }
    }

    private fun resetPassword(body: JsonObject): JsonObject {
        val token = body.need("resetToken")
        val password = body.need("password")
        val reset = resets[token]?.takeIf { it.expiresAt > now() }
            ?: run { resets.remove(token); throw invalid("Sesi pemulihan berakhir.", "RESET_EXPIRED") }
        val account = accounts.getValue(reset.ownerId)
        checkPassword(password, account.username, account.email)
        resets.remove(token)
        account.passwordHash = hash(password)
        sessions.values.filter { it.ownerId == account.ownerId }.map { it.id }.forEach(::endSession)
        return JsonObject(emptyMap())
    }

    // --- account ------------------------------------------------------------------

    private fun security(c: Call): JsonObject {
        val (session, account) = signedIn(c)
        return buildJsonObject {
            accountJson(account).forEach { (k, v) -> put(k, v) }
            putJsonObject("methods") { put("password", true); put("google", false) }
            putJsonArray("sessions") {
                sessions.values.filter { it.ownerId == account.ownerId }.sortedBy { it.createdAt }.forEach { s ->
                    add(buildJsonObject {
                        put("id", s.id); put("device", s.device)
                        put("current", s.id == session.id); put("createdAt", iso(s.createdAt))
                    })
                }
            }
        }
    }

    private fun requirePassword(account: Account, password: String) {
        // 403, not 401: a 401 would make the app refresh its session and send the request again.
        if (!matches(password, account.passwordHash)) throw ApiError(403, "INVALID_CREDENTIALS", "Password salah.")
    }

    private fun changePassword(c: Call): JsonObject {
        val (session, account) = signedIn(c)
        val current = c.body.need("currentPassword")
        val new = c.body.need("newPassword")
        requirePassword(account, current)
        if (new == current) throw invalid("Password baru harus berbeda.", "PASSWORD_UNCHANGED")
        checkPassword(new, account.username, account.email)
        account.passwordHash = hash(new)
        val others = sessions.values.filter { it.ownerId == account.ownerId && it.id != session.id }.map { it.id }
        others.forEach(::endSession)
        return buildJsonObject { put("revokedSessions", others.size) }
    }

    private fun changeEmailStart(c: Call): JsonObject {
        val (_, account) = signedIn(c)
        val newEmail = c.body.need("newEmail").lowercase()
        requirePassword(account, c.body.need("currentPassword"))
        checkEmail(newEmail)
        return challengeJson(newChallenge("email_change", account.ownerId, newEmail, newEmail))
    }

    private fun changeEmailVerify(c: Call): JsonObject {
        val (_, account) = signedIn(c)
        val id = c.body.need("challengeId")
        val pending = challenges[id]?.takeIf { it.purpose == "email_change" && it.ownerId == account.ownerId }
            ?: throw ApiError(404, "EMAIL_CHANGE_MISSING", "Tidak ada perubahan email yang menunggu.")
        redeem(id, c.body.need("code"), "email_change")
        checkEmail(pending.to)
        account.email = pending.to
        account.emailVerified = true
        return buildJsonObject { put("email", account.email); put("emailVerified", true) }
    }

    private fun revokeSession(c: Call): JsonObject {
        val (session, account) = signedIn(c)
        val id = c.body.need("sessionId")
        if (sessions[id]?.ownerId != account.ownerId) throw ApiError(404, "INVALID_REQUEST", "Sesi tidak ditemukan.")
        if (id == session.id) throw invalid("Sesi ini dicabut dengan keluar dari akun.")
        endSession(id)
        return JsonObject(emptyMap())
    }

    // --- guardian -------------------------------------------------------------------

    private fun guardianRequest(c: Call): JsonObject {
        val (_, account) = signedIn(c)
        if (account.ageGroup != UNDER_13) throw invalid("Akun ini tidak memerlukan persetujuan wali.")
        if (account.guardian?.status == "approved") throw ApiError(409, "INVALID_REQUEST", "Wali sudah menyetujui.")
        val email = c.body.need("guardianEmail").lowercase()
        if (!EMAIL.matches(email) || email == account.email) throw invalid("Email wali tidak valid.", "EMAIL_INVALID")
        account.guardian?.let {
            val wait = waitSeconds(it.requestedAt + resendSeconds * 1000)
            if (wait > 0) throw ApiError(429, "RESEND_TOO_SOON", "Tunggu sebelum mengirim lagi.", retryAfter(wait))
        }
        val request = GuardianRequest(email, c.body.text("relationship"), token(), now(), now() + GUARDIAN_SECONDS * 1000)
        account.guardian = request
        mail(email, SUBJECTS.getValue("guardian"), request.token, "$baseUrl/guardian/approve?token=${request.token}")
        return guardianJson(account)
    }

    private fun guardianStatus(c: Call): JsonObject = guardianJson(signedIn(c).second)

    private fun guardianJson(account: Account) = buildJsonObject {
        put("accountStatus", account.status)
        account.guardian?.let { g ->
            putJsonObject("request") {
                put("status", if (g.status == "pending" && now() >= g.expiresAt) "expired" else g.status)
                put("requestedAt", iso(g.requestedAt))
                put("guardianEmail", g.email)
                g.relationship?.let { put("relationship", it) }
            }
        }
    }

    private fun approve(token: String): JsonObject {
        val account = accounts.values.firstOrNull { token.isNotEmpty() && it.guardian?.token == token }
            ?: throw ApiError(404, "CODE_INVALID", "Tautan tidak valid.")
        val request = account.guardian!!
        if (request.status == "pending" && now() >= request.expiresAt) throw invalid("Tautan kedaluwarsa.", "CODE_EXPIRED")
        request.status = "approved"
        return guardianJson(account)
    }

    // --- sync -------------------------------------------------------------------------

    private fun vaultOf(c: Call): Pair<Account, Vault> {
        val (_, account) = signedIn(c)
        if (account.guardianPending) throw ApiError(403, "ACCOUNT_RESTRICTED", "Akun belum aktif sepenuhnya.")
        return account to vaults.getOrPut(account.ownerId) { Vault() }
    }

    private fun getVault(c: Call): JsonObject {
        val (account, vault) = vaultOf(c)
        return buildJsonObject { put("ownerId", account.ownerId); put("revision", vault.revision); vault.payload?.let { put("payload", it) } }
    }

    private fun putVault(c: Call): JsonObject {
        val (account, vault) = vaultOf(c)
        val baseRevision = c.body.number("baseRevision") ?: throw invalid("baseRevision wajib diisi.")
        val operationId = c.body.need("operationId")
        c.body.number("schemaVersion")?.takeIf { it >= 1 } ?: throw invalid("schemaVersion wajib diisi.")
        val payload = c.body["payload"] as? JsonObject ?: throw invalid("payload wajib berupa objek.")
        vault.answered[operationId]?.let { return it }
        if (vault.consent[HEALTH_SCOPE] != true) throw ApiError(403, "CONSENT_REQUIRED", "Persetujuan pencatatan diperlukan.")
        val tanner = "tannerRecords" in payload
        if (tanner && vault.consent[TANNER_SCOPE] != true) {
            throw ApiError(403, "TANNER_CONSENT_REQUIRED", "Persetujuan sinkron Tanner diperlukan.")
        }
        if (payload.toString().encodeToByteArray().size > MAX_PAYLOAD_BYTES) throw invalid("Data terlalu besar.", "PAYLOAD_TOO_LARGE")
        if (baseRevision != vault.revision) {
            throw ApiError(409, "REVISION_CONFLICT", "Data cloud sudah berubah.", buildJsonObject { put("revision", vault.revision) })
        }
        vault.revision += 1
        vault.payload = payload
        val answer = buildJsonObject {
            put("ownerId", account.ownerId); put("revision", vault.revision); put("tannerSynced", tanner)
        }
        vault.answered[operationId] = answer
        return answer
    }

    /** The app sends one decisionId for both scopes, so a repeat is recognised per scope. */
    private fun putConsent(c: Call): JsonObject {
        val (_, vault) = vaultOf(c)
        val scope = c.body.need("scope")
        if (scope != HEALTH_SCOPE && scope != TANNER_SCOPE) throw invalid("Cakupan persetujuan tidak dikenal.")
        val version = c.body.need("version")
        val granted = (c.body["granted"] as? JsonPrimitive)?.takeUnless { it.isString }?.booleanOrNull
            ?: throw invalid("granted wajib berupa boolean.")
        val decisionId = c.body.need("decisionId")
        vault.decisions["$scope:$decisionId"]?.let { return it }
        vault.consent[scope] = granted
        val answer = buildJsonObject {
            put("scope", scope); put("version", version); put("granted", granted); put("decisionId", decisionId)
        }
        vault.decisions["$scope:$decisionId"] = answer
        return answer
    }

    // --- helpers ----------------------------------------------------------------------

    private fun hash(password: String): String {
        val salt = ByteArray(16).also(random::nextBytes)
        return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(derive(password, salt))
    }

    private fun matches(password: String, stored: String): Boolean {
        val decoder = Base64.getDecoder()
        val salt = decoder.decode(stored.substringBefore(":"))
        return MessageDigest.isEqual(derive(password, salt), decoder.decode(stored.substringAfter(":")))
    }

    private fun derive(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded

    private fun retryAfter(seconds: Long) = buildJsonObject { put("retryAfter", seconds) }
    private fun invalid(message: String, code: String = "INVALID_REQUEST") = ApiError(400, code, message)
    private fun notFound() = ApiError(404, "INVALID_REQUEST", "Alamat tidak dikenal.")

    private fun JsonObject.text(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim()?.takeIf { it.isNotEmpty() }

    /** A required string field; passwords and codes are read untrimmed, as the app sends them. */
    private fun JsonObject.need(key: String): String {
        val raw = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
        val value = if (key in UNTRIMMED) raw else raw?.trim()
        return value?.takeIf { it.isNotEmpty() } ?: throw invalid("$key wajib diisi.")
    }

    private fun JsonObject.number(key: String): Long? = (this[key] as? JsonPrimitive)?.takeUnless { it.isString }?.longOrNull

    private companion object {
        const val BASE = "/api/mobile/v1"
        const val UNDER_13 = "under13"
        val AGE_GROUPS = setOf(UNDER_13, "13to17", "18plus")
        const val HEALTH_SCOPE = "health_recording"
        const val TANNER_SCOPE = "tanner_sync"
        const val MAX_PAYLOAD_BYTES = 1_000_000
        const val MAX_ATTEMPTS = 5
        const val REGISTRATION_SECONDS = 1_800L
        const val RESET_SECONDS = 900L
        const val REUSE_GRACE_MILLIS = 10_000L
        const val GUARDIAN_SECONDS = 7 * 24 * 3_600L
        val UNTRIMMED = setOf("password", "currentPassword", "newPassword", "code")
        val USERNAME = Regex("[a-z0-9._]{3,30}")
        val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        val RESERVED = setOf("admin", "administrator", "root", "support", "help", "system", "api", "dorlevex", "moderator")
        val COMMON_PASSWORDS = setOf("password", "password1", "12345678", "123456789", "1234567890", "qwertyui",
            "qwerty123", "iloveyou", "11111111", "abcd1234", "passw0rd", "sayangku", "bismillah")
        val SUBJECTS = mapOf("verify" to "Kode verifikasi email", "recovery" to "Kode pemulihan password",
            "email_change" to "Kode verifikasi email baru", "guardian" to "Persetujuan orang tua/wali")
    }
}
