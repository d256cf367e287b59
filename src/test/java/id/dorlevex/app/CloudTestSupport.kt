/*
 * A JUnit rule that starts a BackendStub on port 8080 before each test and stops it afterwards.
 * Tests use it to act as another client of the same backend. post sends JSON over OkHttp with an
 * optional bearer token. account chains three posts: registration start, password and email
 * verification, the last using the code the stub recorded for that email. text and newOperationId
 * are small shared helpers.
 */
package id.dorlevex.app

import backend.BackendStub
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.rules.ExternalResource

/** The backend stand-in on this machine, at the address the app's API setting names. */
class Backend : ExternalResource() {
    /**
     * Set only in before(), so reading it outside the rule's lifetime throws
     * UninitializedPropertyAccessException.
     */
    lateinit var stub: BackendStub
    private val http = OkHttpClient()

    override fun before() { stub = BackendStub(8080).start() }

    override fun after() = stub.stop()

    /** A request as another device of the same user would send it. */
    fun post(path: String, body: JsonObject, token: String? = null): JsonObject {
        val request = Request.Builder().url(stub.baseUrl + path)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .apply { token?.let { header("Authorization", "Bearer $it") } }
            .build()
        // use closes the response even on failure; a non-2xx status throws IllegalStateException
        // naming the path and the response body.
        http.newCall(request).execute().use { response ->
            val text = response.body!!.string()
            check(response.isSuccessful) { "$path: $text" }
            return Json.parseToJsonElement(text).jsonObject
        }
    }

    /** Registers and verifies an adult account; returns its session (ownerId, accessToken, refreshToken). */
    fun account(username: String, email: String, password: String): JsonObject {
        val registration = post("/auth/register/start", buildJsonObject {
            put("username", username); put("email", email); put("displayName", username); put("ageGroup", "18plus")
        })["registrationToken"]!!.jsonPrimitive.content
        // The code is read after this call, so it is whatever the stub has recorded for the email
        // by then.
        val challenge = post("/auth/register/password", buildJsonObject { put("registrationToken", registration); put("password", password) })
        return post("/auth/email/verify", buildJsonObject {
            put("challengeId", challenge["challengeId"]!!.jsonPrimitive.content); put("code", stub.lastCodeFor(email)!!)
        })
    }
}

/**
 * Throws NullPointerException for a missing key and IllegalArgumentException when the value is not
 * a JSON primitive.
 */
fun JsonObject.text(key: String) = this[key]!!.jsonPrimitive.content

/**
 * A random UUID string, so each call gives a new id.
 */
fun newOperationId() = UUID.randomUUID().toString()
