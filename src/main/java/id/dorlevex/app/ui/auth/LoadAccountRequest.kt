/*
 * Fetches the account security data with a plain GET request.
 */
package id.dorlevex.app.ui.auth

import id.dorlevex.app.data.api.ApiResult
import kotlinx.serialization.json.JsonObject

internal suspend fun AuthViewModel.loadAccountRequest(): ApiResult<JsonObject> = api.get("/account/security")
