/*
 * Posts the registration token and the password as a JSON object to /auth/register/password
 * through the view model's api client. It returns the ApiResult for run to interpret.
 */
package id.dorlevex.app.ui.auth

import id.dorlevex.app.data.api.ApiResult
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class SetPasswordRequest(
    private val model: AuthViewModel,
    private val token: String,
    private val password: String,
) {
    suspend operator fun invoke(): ApiResult<JsonObject> = model.api.post(
        "/auth/register/password",
        buildJsonObject { put("registrationToken", token); put("password", password) },
    )
}
