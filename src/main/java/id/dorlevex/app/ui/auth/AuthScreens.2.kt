package id.dorlevex.app.ui.auth

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import id.dorlevex.app.ui.DesignIcons
import id.dorlevex.app.ui.Screen
import id.dorlevex.app.ui.muted
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(viewModel: AuthViewModel, googleEnabled: Boolean, go: (String) -> Unit, errorState: String?) {
    // Held with remember, so typed text survives recomposition but not a configuration change.
    val identifier = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    Screen("Masuk") {
        AuthHeader(
            "Senang bertemu\nlagi!",
            "Masuk untuk melanjutkan catatanmu.",
            DesignIcons.lock
        )
        // Both fields lock while a request is busy, so the submitted values cannot change
        // mid-request.
        LabeledField(
            label = "Username atau email",
            value = identifier.value,
            onChange = { identifier.value = it },
            placeholder = "Username atau email kamu",
            enabled = !viewModel.busy
        )
        LabeledField(
            label = "Password",
            value = password.value,
            onChange = { password.value = it },
            placeholder = "Masukkan password",
            isPassword = true,
            imeAction = ImeAction.Done,
            enabled = !viewModel.busy
        )
        errorState?.let { AuthBanner(BannerKind.Error, it) }
        AuthLink(
            text = "Lupa password?",
            onClick = { viewModel.clearMessages(); go("auth_forgot") },
            modifier = Modifier.align(Alignment.End)
        )
        // Enabled once the identifier has non-whitespace text and the password is non-empty; a
        // whitespace-only password is still accepted.
        AuthPrimaryButton(
            text = "Masuk",
            onClick = {
                viewModel.clearMessages()
                viewModel.login(
                    identifier.value,
                    password.value,
                    onSuccess = { go("auth_security") },
                    onNeedsVerification = { go("auth_verify") },
                    onGuardianPending = { go("auth_guardian_status") }
                )
            },
            enabled = identifier.value.isNotBlank() && password.value.isNotEmpty(),
            busy = viewModel.busy
        )
        AuthDivider()
        val ctx = LocalContext.current
        val scope = rememberCoroutineScope()
        // OAuth web client id used to request the Google ID token.
        val serverClientId = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com"
        // The button is enabled only when the caller's flag and the availability check for this
        // client id both hold; otherwise the note below explains why it is off.
        val useGoogle = googleEnabled && GoogleSignIn.isAvailable(serverClientId)
        GoogleButton(
            onClick = {
                viewModel.clearMessages()
                val nonce = GoogleSignIn.newNonce()
                scope.launch {
                    // Only cancellation and a missing account are caught and ignored without a
                    // message; any other exception from requestCredential propagates out of this
                    // coroutine.
                    try {
                        val cred = GoogleSignIn.requestCredential(ctx, serverClientId, nonce)
                        viewModel.googleAuth({ go("auth_security") }, { go("auth_guardian_status") }, cred, nonce)
                    } catch (e: GetCredentialCancellationException) {
                        // The user closed the account picker.
                    } catch (e: NoCredentialException) {
                        // No Google account is available on the device.
                    }
                }
            },
            enabled = useGoogle
        )
        if (!useGoogle) {
            Text(
                "Login Google belum tersedia pada versi ini.",
                style = MaterialTheme.typography.bodySmall,
                color = muted
            )
        }
        AuthLink(
            text = "Belum punya akun? Daftar",
            onClick = { viewModel.clearMessages(); go("auth_age") },
            modifier = Modifier.align(Alignment.CenterHorizontally)
        )
        AuthLink(
            text = "Lanjut tanpa akun",
            onClick = { go("home") },
            modifier = Modifier.align(Alignment.CenterHorizontally)
        )
        AuthLink(
            text = "Kebijakan Privasi",
            onClick = { go("policy") },
            modifier = Modifier.align(Alignment.CenterHorizontally)
        )
    }
}

@Composable
fun AuthEntryScreen(viewModel: AuthViewModel, go: (String) -> Unit) {
    LoginScreen(viewModel, GoogleSignIn.isAvailable("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com"), go)
}

@Composable
fun AgeGroupScreen(viewModel: AuthViewModel, go: (String) -> Unit) {
    Screen("Mulai dengan nyaman", onBack = { go("auth_login") }, 10.dp) {
        AuthHeader(
            "Berapa usiamu?",
            "Kami menyiapkan pengalaman yang sesuai dengan usiamu. Data ini tidak dibagikan."
        )
        AuthBanner(viewModel.notice)?.let { AuthBanner(BannerKind.Info, it) }
        AgeGroup.entries.forEach { group ->
            AgeTile(
                label = group.label,
                description = group.description,
                onClick = {
                    viewModel.clearMessages()
                    if (group.requiresGuardian) {
                        // Groups that require a guardian skip the birth-date check and always
                        // store false.
                        viewModel.setPendingRegistration(group.key, false)
                        go("auth_register")
                    } else {
                        // Other groups run the direct age check first; registration is only opened
                        // from its callback, with the youngestPasses result stored as the pending
                        // flag.
                        viewModel.proceedDirectAgeCheck { birthDate ->
                            viewModel.setPendingRegistration(
                                group.key,
                                youngestPasses(wageGroupToYounger(group), birthDate)
                            )
                            go("auth_register")
                        }
                    }
                },
                modifier = Modifier.padding(bottom = 10.dp)
            )
        }
    }
}
