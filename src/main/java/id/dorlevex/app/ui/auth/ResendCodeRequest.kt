/*
 * Posts the challengeId, unchanged, to the email resend endpoint to ask for a new code for that
 * pending challenge.
 */
package id.dorlevex.app.ui.auth

import id.dorlevex.app.data.api.ApiResult
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun AuthViewModel.resendCodeRequest(
    challengeId: String,
): ApiResult<JsonObject> =
    api.post(
        "/auth/email/resend",
        buildJsonObject { put("challengeId", challengeId) },
    )
