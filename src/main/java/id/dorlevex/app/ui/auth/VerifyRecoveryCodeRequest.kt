/*
 * Posts a challenge id and the entered recovery code to /auth/password/verify. verifyRecoveryCode
 * passes its current challengeId and stores the resetToken from the result.
 */
package id.dorlevex.app.ui.auth

import id.dorlevex.app.data.api.ApiResult
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class VerifyRecoveryCodeRequest(
    private val model: AuthViewModel,
    private val id: String,
    private val code: String,
) {
    suspend operator fun invoke(): ApiResult<JsonObject> = model.api.post(
        "/auth/password/verify",
        buildJsonObject { put("challengeId", id); put("code", code) },
    )
}
