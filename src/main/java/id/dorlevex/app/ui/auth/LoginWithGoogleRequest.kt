/*
 * Sends a Google ID token and its nonce, both untrimmed, to the Google sign-in endpoint and
 * returns the JSON result.
 */
package id.dorlevex.app.ui.auth

import id.dorlevex.app.data.api.ApiResult
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun AuthViewModel.googleSignInRequest(
    idToken: String,
    nonce: String,
): ApiResult<JsonObject> =
    api.post(
        "/auth/google",
        buildJsonObject {
            put("idToken", idToken)
            put("nonce", nonce)
        },
    )
