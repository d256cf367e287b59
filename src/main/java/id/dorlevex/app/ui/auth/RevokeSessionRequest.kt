package id.dorlevex.app.ui.auth

import id.dorlevex.app.data.api.ApiResult
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The session id is sent under the sessionId key.
 */
internal suspend fun AuthViewModel.revokeSessionRequest(
    sessionId: String,
): ApiResult<JsonObject> =
    api.post(
        "/account/sessions/revoke",
        buildJsonObject { put("sessionId", sessionId) },
        authenticated = true,
    )
