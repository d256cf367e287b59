/*
 * Posts a guardian request with authenticated set to true, sending the guardian email trimmed.
 */
package id.dorlevex.app.ui.auth

import id.dorlevex.app.data.api.ApiResult
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun AuthViewModel.requestGuardianResponse(
    guardianEmail: String,
    relationship: String,
): ApiResult<JsonObject> =
    api.post(
        "/guardian/request",
        buildJsonObject {
            put("guardianEmail", guardianEmail.trim())
            // A blank relationship leaves the key out entirely, so "  " sends only guardianEmail.
            if (relationship.isNotBlank()) put("relationship", relationship.trim())
        },
        authenticated = true,
    )
