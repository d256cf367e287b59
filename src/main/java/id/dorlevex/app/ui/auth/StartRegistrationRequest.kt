/*
 * Posts the username, email and display name to /auth/register/start, each trimmed of surrounding
 * whitespace, together with the age group's wire value. This trimming matches startRegistration,
 * which stores the trimmed email as pendingEmail for the later steps.
 */
package id.dorlevex.app.ui.auth

import id.dorlevex.app.data.api.ApiResult
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class StartRegistrationRequest(
    private val model: AuthViewModel,
    private val username: String,
    private val email: String,
    private val displayName: String,
    private val ageGroup: AgeGroup,
) {
    suspend operator fun invoke(): ApiResult<JsonObject> = model.api.post(
        "/auth/register/start",
        buildJsonObject {
            put("username", username.trim())
            put("email", email.trim())
            put("displayName", displayName.trim())
            put("ageGroup", ageGroup.wire)
        },
    )
}
