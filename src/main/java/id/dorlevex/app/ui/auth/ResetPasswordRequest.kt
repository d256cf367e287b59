/*
 * Posts the reset token and new password, both unchanged, to the password reset endpoint;
 * resetPassword calls it after checking that the entries match.
 */
package id.dorlevex.app.ui.auth

import id.dorlevex.app.data.api.ApiResult
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun AuthViewModel.resetPasswordRequest(
    resetToken: String,
    password: String,
): ApiResult<JsonObject> =
    api.post(
        "/auth/password/reset",
        buildJsonObject {
            put("resetToken", resetToken)
            put("password", password)
        },
    )
