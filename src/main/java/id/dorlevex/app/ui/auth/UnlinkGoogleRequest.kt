/*
 * Sends a DELETE for the account's Google identity through the view model's api client.
 */
package id.dorlevex.app.ui.auth

import id.dorlevex.app.data.api.ApiResult
import kotlinx.serialization.json.JsonObject

internal class UnlinkGoogleRequest(private val model: AuthViewModel) {
    suspend operator fun invoke(): ApiResult<JsonObject> = model.api.delete("/account/identities/google")
}
