/*
 * Posts the current and new password to the account password endpoint as an authenticated request.
 */
package id.dorlevex.app.ui.auth

import id.dorlevex.app.data.api.ApiResult
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun AuthViewModel.changePasswordRequest(
    currentPassword: String,
    newPassword: String,
): ApiResult<JsonObject> = api.post(
    "/account/password",
    buildJsonObject {
        // Neither password is trimmed; both are sent exactly as given.
        put("currentPassword", currentPassword)
        put("newPassword", newPassword)
    },
    authenticated = true,
)
