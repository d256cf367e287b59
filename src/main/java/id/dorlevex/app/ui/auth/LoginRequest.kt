/*
 * Posts login credentials to the login endpoint, sending the email under the identifier key.
 */
package id.dorlevex.app.ui.auth

import id.dorlevex.app.data.api.ApiResult
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun AuthViewModel.loginRequest(
    email: String,
    password: String,
): ApiResult<JsonObject> =
    api.post(
        "/auth/login",
        buildJsonObject {
            // Only the identifier is trimmed; the password goes out exactly as typed.
            put("identifier", email.trim())
            put("password", password)
        },
    )
