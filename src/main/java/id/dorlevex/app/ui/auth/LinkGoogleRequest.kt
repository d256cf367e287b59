/*
 * Posts a link token and password to the Google link endpoint, without the authenticated flag.
 */
package id.dorlevex.app.ui.auth

import id.dorlevex.app.data.api.ApiResult
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun AuthViewModel.linkGoogleRequest(token: String, password: String): ApiResult<JsonObject> = api.post(
    "/auth/google/link",
    buildJsonObject {
        // The token is sent under the key linkToken.
        put("linkToken", token)
        put("password", password)
    },
)
