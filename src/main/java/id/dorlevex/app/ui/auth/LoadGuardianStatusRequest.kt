/*
 * Fetches the guardian status as a JSON object through the view model's api client.
 */
package id.dorlevex.app.ui.auth

import id.dorlevex.app.data.api.ApiResult
import kotlinx.serialization.json.JsonObject

internal suspend fun AuthViewModel.guardianStatusResponse(): ApiResult<JsonObject> =
    api.get("/guardian/status")
