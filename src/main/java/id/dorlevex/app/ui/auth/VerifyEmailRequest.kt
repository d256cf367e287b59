/*
 * Posts a challenge id and the entered code to /auth/email/verify. verifyEmail passes its current
 * challengeId and reads the optional session and next step from the result.
 */
package id.dorlevex.app.ui.auth

import id.dorlevex.app.data.api.ApiResult
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class VerifyEmailRequest(
    private val model: AuthViewModel,
    private val id: String,
    private val code: String,
) {
    suspend operator fun invoke(): ApiResult<JsonObject> = model.api.post(
        "/auth/email/verify",
        buildJsonObject { put("challengeId", id); put("code", code) },
    )
}
