/*
 * ApiClient sends JSON requests with OkHttp to one base URL and turns each reply into an
 * ApiResult: Success with the parsed object, Failure with code, message and status, or Offline
 * when the call throws IOException. post, get and delete all go through execute, which runs call
 * once and, for an authenticated call that got 401, runs refresh and retries once. Tokens are read
 * from and written back to the shared SessionStore, so a successful refresh hands the retry its
 * new access token. The extension functions at the end read typed fields from parsed objects and
 * give null when a key is absent.
 */
package id.dorlevex.app.data.api

import id.dorlevex.app.security.SessionStore
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ApiClient(
    private val sessionStore: SessionStore,
    baseUrl: String = "http://10.0.2.2:8080/api/mobile/v1",
) {
    /**
     * Trailing slashes are dropped so that a path starting with a slash joins cleanly, e.g.
     * ".../v1/" plus "/auth/refresh" gives ".../v1/auth/refresh".
     */
    private val base = baseUrl.trimEnd('/')
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private val mediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * A timeout surfaces as an IOException and so becomes ApiResult.Offline rather than a Failure.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .callTimeout(35, TimeUnit.SECONDS)
        .build()

    /**
     * Unlike get and delete, post is unauthenticated unless asked.
     */
    suspend fun post(path: String, body: JsonObject = buildJsonObject { }, authenticated: Boolean = false): ApiResult<JsonObject> {
        return execute("POST", path, body, authenticated)
    }

    suspend fun get(path: String, authenticated: Boolean = true): ApiResult<JsonObject> {
        return execute("GET", path, null, authenticated)
    }

    suspend fun delete(path: String, auth: Boolean = true): ApiResult<JsonObject> {
        return execute("DELETE", path, null, auth)
    }

    // On 401 for an authenticated call, refresh the session once and retry.
    private suspend fun execute(method: String, path: String, body: JsonObject?, auth: Boolean): ApiResult<JsonObject> {
        val first = call(method, path, body, auth)
        // The local 401 that call builds when no access token is stored also lands here, so a
        // refresh is tried then too. The retried result is returned as is, even another 401, so
        // there is no loop.
        if (first is ApiResult.Failure && first.status == 401 && auth) {
            if (refresh()) return call(method, path, body, auth)
        }
        return first
    }

    private suspend fun call(method: String, path: String, body: JsonObject?, auth: Boolean): ApiResult<JsonObject> = withContext(Dispatchers.IO) {
        val builder = Request.Builder().url(base + path)
        if (auth) {
            // Status 401 on this local failure is what lets execute treat a missing token like a
            // server rejection.
            val token = sessionStore.accessToken ?: return@withContext ApiResult.Failure("AUTH_REQUIRED", "Masuk ke akun terlebih dahulu.", 401)
            builder.header("Authorization", "Bearer $token")
        }
        // Any method other than POST or DELETE becomes GET, and a POST with a null body sends
        // "{}".
        when (method) {
            "POST" -> builder.post((body?.toString() ?: "{}").toRequestBody(mediaType))
            "DELETE" -> builder.delete()
            else -> builder.get()
        }
        try {
            client.newCall(builder.build()).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // A body that is empty, not JSON, or not an object parses to null instead of
                // throwing.
                val parsed = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
                if (response.isSuccessful) {
                    ApiResult.Success(parsed ?: buildJsonObject { })
                } else {
                    // With no readable error object the fallbacks apply, e.g. a 404 with an HTML
                    // body yields code "HTTP_404" and message "Permintaan gagal (404).".
                    ApiResult.Failure(
                        code = parsed?.get("code")?.jsonPrimitive?.content ?: "HTTP_${response.code}",
                        message = parsed?.get("message")?.jsonPrimitive?.content ?: "Permintaan gagal (${response.code}).",
                        status = response.code,
                        retryAfter = parsed?.get("retryAfter")?.jsonPrimitive?.intOrNull,
                        body = parsed,
                    )
                }
            }
        } catch (e: IOException) {
            ApiResult.Offline
        }
    }

    /**
     * Returns true only after a new access token has been saved.
     */
    private suspend fun refresh(): Boolean = withContext(Dispatchers.IO) {
        val session = sessionStore.load() ?: return@withContext false
        try {
            val request = Request.Builder()
                .url("$base/auth/refresh")
                .post(buildJsonObject { put("refreshToken", session.refreshToken) }.toString().toRequestBody(mediaType))
                .build()
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // A rejected refresh clears the session and leaves a notice. A server error or rate
                // limit, and unreadable success bodies below, return false but keep the session.
                if (response.code == 429 || response.code >= 500) return@withContext false
                // Any other non-success code, such as 400 or 401, counts as rejection.
                if (!response.isSuccessful) {
                    sessionStore.clear()
                    sessionStore.backendNotice = "Sesi berakhir. Masuk kembali untuk melanjutkan sinkronisasi."
                    return@withContext false
                }
                val body = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return@withContext false
                val accessToken = body["accessToken"]?.jsonPrimitive?.contentOrNull ?: return@withContext false
                // The server may omit a new refresh token or send null, and the current one is then kept.
                val refreshToken = body["refreshToken"]?.jsonPrimitive?.contentOrNull ?: session.refreshToken
                // Owner, username, email and verification flag are carried over from the loaded
                // session.
                sessionStore.save(session.ownerId, refreshToken, accessToken, session.username, session.email, session.emailVerified)
                true
            }
        } catch (e: IOException) {
            false
        }
    }
}

/**
 * Uses content, not contentOrNull, so a JSON null gives the string "null".
 */
fun JsonObject.string(key: String): String? = this[key]?.jsonPrimitive?.content

fun JsonObject.bool(key: String): Boolean? = this[key]?.jsonPrimitive?.booleanOrNull

fun JsonObject.int(key: String): Int? = this[key]?.jsonPrimitive?.intOrNull

/**
 * A value that is present but not an object gives null instead of throwing.
 */
fun JsonObject.obj(key: String): JsonObject? = this[key]?.let { runCatching { it.jsonObject }.getOrNull() }

fun JsonObject.array(key: String): JsonArray? = this[key] as? JsonArray
