/*
 * Posts the new email and current password to start an email change, as an authenticated request.
 */
package id.dorlevex.app.ui.auth

import id.dorlevex.app.data.api.ApiResult
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun AuthViewModel.changeEmailStartRequest(
    newEmail: String,
    currentPassword: String,
): ApiResult<JsonObject> = api.post(
    "/account/email/start",
    buildJsonObject {
        // The email is trimmed, but the password is sent unchanged.
        put("newEmail", newEmail.trim())
        put("currentPassword", currentPassword)
    },
    authenticated = true,
)
