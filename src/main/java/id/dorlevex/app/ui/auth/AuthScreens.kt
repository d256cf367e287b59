/*
 * Builds the Jetpack Compose screens for signing in, registering, verifying email, finishing a
 * Google profile, linking Google and recovering a password, along with the small building blocks
 * they share. Every screen reads and writes a shared AuthViewModel. Screens move on only by
 * calling the go callback with a route string such as auth_verify or auth_security, usually from a
 * view-model callback that fires after a request succeeds. Registration drafts (age, name,
 * username, email) live in the view model so they persist between steps, while passwords and codes
 * stay in local composable state. Most action buttons call clearMessages first so an old error or
 * notice does not linger beside the new result, and they disable themselves while the view model
 * reports busy.
 */
package id.dorlevex.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.MarkEmailRead
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import id.dorlevex.app.ui.AppGroup
import id.dorlevex.app.ui.AppRow
import id.dorlevex.app.ui.Berry
import id.dorlevex.app.ui.Blush
import id.dorlevex.app.ui.ChoiceCard
import id.dorlevex.app.ui.ControlShape
import id.dorlevex.app.ui.DesignIcons
import id.dorlevex.app.ui.Destructive
import id.dorlevex.app.ui.GroupedList
import id.dorlevex.app.ui.InfoStrip
import id.dorlevex.app.ui.Ink
import id.dorlevex.app.ui.Muted
import id.dorlevex.app.ui.OutlineSoft
import id.dorlevex.app.ui.Screen
import id.dorlevex.app.ui.Success
import id.dorlevex.app.ui.SuccessSurface
import id.dorlevex.app.ui.SupportSurface
import id.dorlevex.app.ui.muted
import id.dorlevex.app.ui.success
import kotlinx.coroutines.launch

/**
 * Shows the view model's error and notice as stacked banners: either one, both, or none. The
 * notice is drawn with the Success style, so this helper never produces a BannerKind.Notice
 * banner.
 */
@Composable
private fun Feedback(viewModel: AuthViewModel) {
    viewModel.error?.let { AuthBanner(BannerKind.Error, it) }
    viewModel.notice?.let { AuthBanner(BannerKind.Success, it) }
}

/**
 * Checkbox row for accepting the terms. The caller owns the accepted flag, and the policy link
 * navigates away without changing that flag.
 */
@Composable
private fun Terms(accepted: Boolean, onChange: (Boolean) -> Unit, enabled: Boolean, go: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Checkbox(accepted, onChange, enabled = enabled)
        // weight(1f) lets the text wrap in the space beside the checkbox, and the 10 dp top
        // padding pushes the text down from the row's top edge.
        Column(Modifier.weight(1f).padding(top = 10.dp), verticalArrangement = Arrangement.Top) {
            Text("Saya menyetujui Ketentuan Penggunaan dan Kebijakan Privasi.", style = MaterialTheme.typography.bodyMedium)
            AuthLink("Baca ketentuan & privasi", { go("policy") })
        }
    }
}

/**
 * Convenience overload that passes the view model's current error into the banner slot of the full
 * LoginScreen.
 */
@Composable
fun LoginScreen(viewModel: AuthViewModel, googleEnabled: Boolean, go: (String) -> Unit) {
    LoginScreen(viewModel, googleEnabled, go, viewModel.error)
}

/**
 * Identifier and password use plain remember state, so they are lost if this composable leaves the
 * composition or the activity is recreated.
 */
@Composable
fun LoginScreen(viewModel: AuthViewModel, googleEnabled: Boolean, go: (String) -> Unit, errorState: String?) {
    val identifier = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    Screen("Masuk") {
        AuthHeader(
            "Senang bertemu\nlagi!",
            "Masuk untuk melanjutkan catatanmu.",
            DesignIcons.lock
        )
        LabeledField(
            label = "Username atau email",
            value = identifier.value,
            onValueChange = { identifier.value = it },
            placeholder = "Username atau email kamu",
            enabled = !viewModel.busy
        )
        LabeledField(
            label = "Password",
            value = password.value,
            onValueChange = { password.value = it },
            placeholder = "Masukkan password",
            password = true,
            imeAction = ImeAction.Done,
            enabled = !viewModel.busy
        )
        // Only the passed errorState is shown on this screen; the view model's notice is not
        // rendered here.
        errorState?.let { AuthBanner(BannerKind.Error, it) }
        // Clears messages before leaving so the forgot-password screen does not open showing this
        // screen's error.
        AuthLink(
            text = "Lupa password?",
            onClick = { viewModel.clearMessages(); go("auth_forgot") },
            modifier = Modifier.align(Alignment.End)
        )
        // Enabled once the identifier has non-whitespace text and the password has at least one
        // character; a password made only of spaces passes, an identifier made only of spaces does
        // not. onSignedIn sends the user to guardian status when the next step equals "guardian"
        // and to auth_security for every other value.
        AuthPrimaryButton(
            text = "Masuk",
            onClick = {
                viewModel.clearMessages()
                viewModel.login(
                    identifier.value,
                    password.value,
                    onSignedIn = { next -> go(if (next == "guardian") "auth_guardian_status" else "auth_security") },
                    onVerifyEmail = { go("auth_verify") },
                    onGuardian = { go("auth_guardian_status") }
                )
            },
            enabled = identifier.value.isNotBlank() && password.value.isNotEmpty(),
            busy = viewModel.busy
        )
        AuthDivider()
        val ctx = LocalContext.current
        // The click handler runs outside composition, so the context and a coroutine scope are
        // captured here. rememberCoroutineScope cancels the launched request if this screen leaves
        // the composition.
        val scope = rememberCoroutineScope()
        // OAuth web client id used to request the Google ID token.
        val serverClientId = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com"
        // Google is offered only when the caller allows it and GoogleSignIn reports availability
        // for this client id. AuthEntryScreen derives googleEnabled from that same availability
        // check.
        val useGoogle = googleEnabled && GoogleSignIn.isAvailable(serverClientId)
        // A fresh nonce is created on each click, before the coroutine starts, and is handed to
        // requestGoogleLogin with the context, client id, view model and go.
        GoogleButton(
            onClick = {
                viewModel.clearMessages()
                val nonce = GoogleSignIn.newNonce()
                scope.launch {
                    // Cancellation is silent; other failures show as the view model's error.
                    try {
                        // Only these two credential exception types are caught at this level.
                        requestGoogleLogin(ctx, serverClientId, nonce, viewModel, go)
                    } catch (e: GetCredentialCancellationException) {
                        // The user closed the account picker.
                    } catch (e: NoCredentialException) {
                        // No Google account is available on the device.
                    }
                }
            },
            enabled = useGoogle
        )
        // The explanatory text appears whenever Google is unusable, whichever of the two
        // conditions caused it.
        if (!useGoogle) {
            Text(
                "Login Google belum tersedia pada versi ini.",
                style = MaterialTheme.typography.bodySmall,
                color = muted
            )
        }
        // Clears messages before starting registration so the age screen opens without this
        // screen's banner.
        AuthLink(
            text = "Belum punya akun? Daftar",
            onClick = { viewModel.clearMessages(); go("auth_age") },
            modifier = Modifier.align(Alignment.CenterHorizontally)
        )
        // The guest path goes straight to home without clearing messages.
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

/**
 * Entry point that enables Google only when GoogleSignIn reports it is available for the client
 * id, then reuses the login screen.
 */
@Composable
fun AuthEntryScreen(viewModel: AuthViewModel, go: (String) -> Unit) {
    LoginScreen(viewModel, GoogleSignIn.isAvailable("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com"), go)
}

@Composable
fun AgeGroupScreen(viewModel: AuthViewModel, go: (String) -> Unit) {
    // Back returns to login. Like most auth screens here, it passes 10.dp positionally as Screen's
    // third argument.
    Screen("Mulai dengan nyaman", onBack = { go("auth_login") }, 10.dp) {
        AgeGroupScreenContent(go, viewModel)
    }
}

/**
 * Declared as a ColumnScope extension so its links can use align within the enclosing Screen
 * column.
 */
@Composable
fun ColumnScope.AgeGroupScreenContent(go: (String) -> Unit, viewModel: AuthViewModel) {
    AuthHeader(
        "Pengalaman yang\nsesuai untukmu",
        "Pilih kelompok usia untuk menyesuaikan panduan dan persetujuan.",
        Icons.Outlined.VerifiedUser,
    )
    Text("Kelompok usia", style = MaterialTheme.typography.titleSmall)
    // Selection is keyed by the card title rather than the AgeGroup because the 13–15 and 16–17
    // cards both map to AgeGroup.Teen. Tapping 16–17 stores that title plus Teen, so only that
    // card shows as selected. The description in each Triple is dropped by the destructuring.
    listOf(
        Triple("Di bawah 13 tahun", "Perlu persetujuan orang tua atau wali.", AgeGroup.Under13),
        Triple("13–15 tahun", "Untuk remaja usia 13 sampai 15 tahun.", AgeGroup.Teen),
        Triple("16–17 tahun", "Untuk remaja usia 16 sampai 17 tahun.", AgeGroup.Teen),
        Triple("18 tahun ke atas", "Untuk pengguna dewasa.", AgeGroup.Adult),
    ).forEach { (title, _, group) ->
        ChoiceCard(
            title = title,
            selected = viewModel.draftAgeTitle == title,
            onClick = {
                viewModel.draftAgeTitle = title
                viewModel.ageGroup = group
            },
        )
    }
    InfoStrip("Untuk pengguna anak, ada langkah persetujuan orang tua atau wali.")
    AuthLink("Mengapa usia ditanyakan?", onClick = { go("policy") }, modifier = Modifier.align(Alignment.CenterHorizontally))
    // Continue checks only draftAgeTitle; ageGroup is set in the same card click, so the two are
    // written together.
    AuthPrimaryButton(
        text = "Lanjutkan",
        onClick = {
            viewModel.clearMessages()
            go("auth_register1")
        },
        enabled = viewModel.draftAgeTitle != null,
    )
    AuthLink("Kebijakan Privasi", onClick = { go("policy") }, modifier = Modifier.align(Alignment.CenterHorizontally))
}

@Composable
fun RegisterStep1Screen(viewModel: AuthViewModel, go: (String) -> Unit) {
    // Back returns to the age screen, which keeps the earlier choice because it is stored in the
    // view model.
    Screen("Buat akun", onBack = { go("auth_age") }, 10.dp) {
        RegistrationSteps(1)
        AuthHeader("Kenalan dulu, yuk", "Isi data dasar untuk membuat akun.")
        Feedback(viewModel)
        LabeledField(
            label = "Nama panggilan",
            value = viewModel.draftName,
            onValueChange = { viewModel.draftName = it },
            placeholder = "Nama yang ingin kamu pakai",
            enabled = !viewModel.busy,
        )
        // Username is lowercased on every keystroke, so typing "AbC" stores "abc".
        LabeledField(
            label = "Username",
            value = viewModel.draftUsername,
            onValueChange = { viewModel.draftUsername = it.lowercase() },
            placeholder = "Buat username",
            helper = "Dipakai untuk masuk ke akun.",
            enabled = !viewModel.busy,
        )
        LabeledField(
            label = "Email",
            value = viewModel.draftEmail,
            onValueChange = { viewModel.draftEmail = it },
            placeholder = "nama@email.com",
            keyboard = KeyboardType.Email,
            enabled = !viewModel.busy,
        )
        AuthNote("Profilmu tidak ditampilkan ke pengguna lain.")
        // Enabled only when an age group is chosen, the name is non-blank, the username has at
        // least 3 characters and the email contains @. For example, "a@" passes, since this is the
        // only email check on the screen. The click reads the drafts into locals and returns early
        // if ageGroup is null.
        AuthPrimaryButton(
            text = "Lanjutkan",
            busy = viewModel.busy,
            enabled = viewModel.ageGroup != null &&
                viewModel.draftName.isNotBlank() &&
                viewModel.draftUsername.length >= 3 &&
                viewModel.draftEmail.contains("@"),
            onClick = {
                viewModel.clearMessages()
                val username = viewModel.draftUsername
                val email = viewModel.draftEmail
                val name = viewModel.draftName
                val age = viewModel.ageGroup ?: return@AuthPrimaryButton
                viewModel.startRegistration(username, email, name, age) {
                    // Step 2 opens only from startRegistration's success callback.
                    go("auth_register2")
                }
            },
        )
        AuthDivider()
        // Google sign-up has no action on this screen.
        GoogleButton({ }, false)
        AuthLink("Sudah punya akun? Masuk", onClick = { go("auth_login") }, modifier = Modifier.align(Alignment.CenterHorizontally))
    }
}

/**
 * Password and confirmation use remember and are lost on recreation, while the terms checkbox uses
 * rememberSaveable and survives it.
 */
@Composable
fun RegisterStep2Screen(viewModel: AuthViewModel, go: (String) -> Unit) {
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var accepted by rememberSaveable { mutableStateOf(false) }
    Screen(title = "Buat akun", onBack = { go("auth_register1") }, 10.dp) {
        RegistrationSteps(2)
        AuthHeader("Amankan akunmu", "Buat password yang hanya kamu tahu.")
        Feedback(viewModel)
        // Tapping the email row returns to step 1 to edit it; a blank draft email shows a generic
        // label instead.
        AppRow(viewModel.draftEmail.ifBlank { "Email akun" }, "Email yang akan diverifikasi", DesignIcons.email, onClick = { go("auth_register1") })
        LabeledField("Password", password, { password = it }, placeholder = "Buat password", enabled = !viewModel.busy, password = true)
        PasswordHints(password)
        // The mismatch error appears only once the confirmation has at least one character. With
        // password "abcdefgh" and confirmation "abc", the field shows the error.
        LabeledField("Konfirmasi password", confirm, { confirm = it }, enabled = !viewModel.busy, imeAction = ImeAction.Done, error = if (confirm.isNotEmpty() && confirm != password) "Password belum sama." else null, password = true)
        // Shown only for a non-empty, exact match, so when both fields are empty neither the error
        // nor this line appears.
        if (confirm.isNotEmpty() && confirm == password) Text("✓ Password sudah sama", color = success, style = MaterialTheme.typography.bodySmall)
        Terms(accepted, { accepted = it }, !viewModel.busy, go)
        // Enabled when the terms are accepted, the password has at least 8 characters and both
        // fields match. Both values still go to setPassword, and auth_verify opens only from its
        // callback.
        AuthPrimaryButton("Buat akun", {
            viewModel.clearMessages()
            viewModel.setPassword(password, confirm) { go("auth_verify") }
        }, enabled = accepted && password.length >= 8 && password == confirm, busy = viewModel.busy)
        Text("Setelah ini, kami akan mengirim kode verifikasi ke emailmu.", color = muted, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Shorthand overload that passes the view model's current error as errorState.
 */
@Composable fun VerifyEmailScreen(viewModel: AuthViewModel, go: (String) -> Unit) =
    VerifyEmailScreen(viewModel, go, viewModel.error)

/* ---------------------------- Verify Email ---------------------------- */

/**
 * The email-verification step. Shows a single 6-digit [CodeField] that
 * submits through the same verify action as the button, resend with a
 * cooldown, and handling of expired codes. The user can go straight back to
 * registration to correct a wrong email via the "Ubah email" link.
 */
@Composable
fun VerifyEmailScreen(viewModel: AuthViewModel, go: (String) -> Unit, errorState: String?) {
    var code by remember { mutableStateOf("") }
    // Expiry is detected by a case-insensitive substring match on the error text, so the expired
    // layout follows the exact wording of that error. A null error counts as not expired.
    val isExpired = errorState?.contains("kedaluwarsa", ignoreCase = true) == true

    // Next route is `auth_guardian_status` when verification reports a
    // guardian account, `auth_google_profile` while a Google profile token
    // waits, otherwise `auth_security`. Shared by the button and
    // the code field's completion callback.
    val doVerify = remember<(String) -> Unit>(viewModel, go) {
        { candidate: String ->
            viewModel.clearMessages()
            // googleProfileToken is read when the callback fires, not when doVerify was
            // remembered, so the route reflects the token at the time verification finishes.
            viewModel.verifyEmail(candidate) { next ->
                go(if (next == "guardian") "auth_guardian_status" else if (viewModel.googleProfileToken != null) "auth_google_profile" else "auth_security")
            }
        }
    }
    // Back from verification goes to the password step, not to step 1.
    val backToRegister = remember(go) { { go("auth_register2") } }

    Screen(title = "Verifikasi email", onBack = backToRegister, 10.dp) {
        AuthHeader(
            title = "Cek emailmu, yuk",
            subtitle = viewModel.pendingEmail?.let { "Masukkan 6 digit kode yang kami kirim ke $it." }
                ?: "Masukkan 6 digit kode yang kami kirim ke emailmu.",
            icon = Icons.Outlined.MarkEmailRead,
            success = true,
        )
        // Clears messages before returning to step 1, so the registration form does not show the
        // verification error.
        val goChangeEmail = remember(viewModel, go) {
            { viewModel.clearMessages(); go("auth_register1") }
        }
        AuthLink("Ubah email", goChangeEmail, Modifier.align(Alignment.CenterHorizontally))
        // The field is locked while busy or expired, and onFilled submits automatically when the
        // sixth digit arrives.
        CodeField(
            value = code, onValueChange = { code = it },
            enabled = !viewModel.busy && !isExpired,
            error = if (isExpired) "Kode sudah kedaluwarsa." else null,
            onFilled = doVerify,
        )
        // The raw error also appears as a banner; when the code has expired, the field shows its
        // own expiry text as well.
        errorState?.let { AuthBanner(BannerKind.Error, it) }
        // When expired, a primary resend button replaces the resend link below. Both paths empty
        // the code before requesting a new one, so the fresh code is typed into an empty field.
        if (isExpired) {
            val sendNew = remember(viewModel) {
                { code = ""; viewModel.clearMessages(); viewModel.resendCode() }
            }
            // Enabled only when the resendIn cooldown has reached 0; busy also disables it through
            // AuthPrimaryButton.
            AuthPrimaryButton("Kirim kode baru", { sendNew() }, enabled = viewModel.resendIn == 0, busy = viewModel.busy)
        }
        // code is a state-backed delegate, so this lambda reads the latest input at click time
        // even though it is remembered only against doVerify.
        val verify = remember(doVerify) { { doVerify(code) } }
        // Requires exactly 6 digits and a code that has not expired.
        AuthPrimaryButton(
            "Verifikasi email", verify,
            enabled = code.length == 6 && !isExpired, busy = viewModel.busy,
        )
        if (!isExpired) {
            // With resendIn at 30, the label reads "Kirim ulang dalam 30 detik" and counts down;
            // at 0 it becomes the plain resend label.
            val resendLabel = if (viewModel.resendIn > 0) "Kirim ulang dalam ${viewModel.resendIn} detik" else "Kirim ulang kode"
            val resend = remember<() -> Unit>(viewModel) {
                { code = ""; viewModel.clearMessages(); viewModel.resendCode() }
            }
            // The link is usable only when the cooldown is 0 and no request is running.
            AuthLink(
                resendLabel, resend, Modifier.align(Alignment.CenterHorizontally),
                enabled = viewModel.resendIn == 0 && !viewModel.busy,
            )
        }
        AuthNote("Jangan bagikan kode kepada siapa pun.")
        Text("Belum menerima email? Periksa folder spam.", style = MaterialTheme.typography.bodySmall, color = muted)
    }
}

/* ------------------------ Complete Profile ------------------------ */

@Composable
fun GoogleCompleteProfileScreen(viewModel: AuthViewModel, go: (String) -> Unit) {
    // rememberSaveable keeps the entered name, username and acceptance across recreation. The
    // three states are handed down to the content composable, which edits them in place.
    val username = rememberSaveable { mutableStateOf("") }
    val displayName = rememberSaveable { mutableStateOf("") }
    val accepted = rememberSaveable { mutableStateOf(false) }
    val backToLogin = remember(go) { { go("auth_login") } }

    Screen(title = "Lengkapi profil", onBack = backToLogin, 10.dp) {
        GoogleCompleteProfileContent(viewModel, go, displayName, username, accepted)
    }
}

// Body of the Google profile-completion screen; the state is owned by the enclosing screen.
@Composable
internal fun GoogleCompleteProfileContent(
    vm: AuthViewModel,
    go: (String) -> Unit,
    displayNameState: MutableState<String>,
    usernameState: MutableState<String>,
    acceptedState: MutableState<Boolean>
) {
    // Delegating to the passed MutableState objects makes writes here update the enclosing
    // screen's saved state directly.
    var displayName by displayNameState
    var username by usernameState
    var accepted by acceptedState

    AuthHeader(
        title = "Satu langkah lagi",
        subtitle = "Lengkapi profilmu untuk membuat akun DorleVex."
    )

    // Ganti returns to login to pick another Google account; a null pendingEmail shows a prompt
    // instead of an address.
    AppRow(
        title = "Akun Google dipilih",
        value = vm.pendingEmail ?: "Pilih akun melalui Google",
        icon = Icons.Outlined.AccountCircle,
        actionLabel = "Ganti",
        onClick = { go("auth_login") }
    )
    Feedback(vm)

    LabeledField(
        label = "Nama panggilan",
        value = displayName,
        onValueChange = { displayName = it },
        enabled = !vm.busy
    )

    // Lowercased per keystroke as in registration; the button below checks only the minimum length
    // of 3.
    LabeledField(
        label = "Username",
        value = username,
        onValueChange = { username = it.lowercase() },
        helper = "3–30 huruf kecil, angka, titik, atau garis bawah.",
        enabled = !vm.busy
    )

    InfoStrip("Kamu masuk dengan Google. Tidak perlu membuat password baru.")
    Terms(accepted, { accepted = it }, !vm.busy, go)
    // Enabled when the terms are accepted, the username has 3 or more characters and the name is
    // non-blank. auth_security opens only from completeGoogleProfile's callback.
    AuthPrimaryButton(
        text = "Lanjutkan",
        busy = vm.busy,
        enabled = accepted && username.length >= 3 && displayName.isNotBlank(),
        onClick = {
            vm.clearMessages()
            vm.completeGoogleProfile(username, displayName) { go("auth_security") }
        }
    )
}

/**
 * Links Google to an existing account after the user confirms that account's password.
 */
@Composable
fun GoogleLinkScreen(
    viewModel: AuthViewModel,
    go: (String) -> Unit
) {
    // The password uses plain remember state and is cleared when the screen leaves the
    // composition.
    var password by remember { mutableStateOf("") }
    Screen(
        title = "Hubungkan Google",
        onBack = { go("auth_login") },
        10.dp
    ) {
        AuthHeader(
            title = "Konfirmasi akunmu",
            subtitle = "Email Google ini sudah memiliki akun DorleVex. Masukkan password untuk menghubungkannya.",
            icon = Icons.Outlined.Link,
            large = true
        )
        Feedback(viewModel)
        AppRow(
            title = "Akun DorleVex",
            value = viewModel.pendingEmail ?: "Email akun yang akan dihubungkan",
            icon = DesignIcons.person
        )
        LabeledField(
            label = "Password DorleVex",
            value = password,
            onValueChange = { password = it },
            imeAction = ImeAction.Done,
            enabled = !viewModel.busy,
            password = true
        )
        // Unlike the login screen's link, this one does not clear messages before moving to
        // forgot-password.
        AuthLink("Lupa password?", { go("auth_forgot") }, Modifier.align(Alignment.End))
        InfoStrip("Catatan tetap berada di akun yang sama. Akun tidak digabungkan tanpa konfirmasimu.")
        // Enabled for any non-empty password; navigation waits for linkGoogle's success callback.
        AuthPrimaryButton(
            text = "Konfirmasi dan hubungkan",
            busy = viewModel.busy,
            enabled = password.isNotEmpty(),
            onClick = { viewModel.clearMessages(); viewModel.linkGoogle(password) { go("auth_security") } }
        )
        // Passed false for enabled, so its click lambda cannot fire here.
        GoogleButton({ go("auth_login") }, false)
        AuthLink("Batal", { go("auth_login") }, Modifier.align(Alignment.CenterHorizontally))
    }
}

@Composable
fun ForgotPasswordScreen(viewModel: AuthViewModel, go: (String) -> Unit) {
    // identifier is saveable, so it survives recreation.
    var identifier by rememberSaveable { mutableStateOf("") }

    Screen(title = "Lupa password", onBack = { go("auth_login") }, 10.dp) {
        AuthHeader(
            title = "Bantu kamu\nmasuk kembali",
            subtitle = "Masukkan username atau email yang kamu gunakan di DorleVex.",
            icon = Icons.Outlined.Key
        )

        Feedback(viewModel)

        LabeledField(
            label = "Username atau email",
            value = identifier,
            onValueChange = { identifier = it },
            placeholder = "Username atau email kamu",
            enabled = !viewModel.busy,
            imeAction = ImeAction.Done
        )

        InfoStrip("Jika akun memiliki password, kode pemulihan akan dikirim ke email terdaftar.")

        // Enabled once the identifier has at least 3 characters, spaces included; the
        // recovery-code screen opens from forgotPassword's success callback.
        AuthPrimaryButton(
            text = "Kirim kode pemulihan",
            enabled = identifier.length >= 3,
            busy = viewModel.busy,
            onClick = {
                viewModel.clearMessages()
                viewModel.forgotPassword(identifier) { go("auth_recovery_code") }
            }
        )

        AuthDivider()
        Text(
            text = "Biasanya masuk dengan Google?",
            style = MaterialTheme.typography.titleMedium
        )

        // Shown disabled with an empty action.
        GoogleButton(onClick = {}, enabled = false)

        Text(
            text = "Login Google belum tersedia pada versi ini.",
            style = MaterialTheme.typography.bodySmall,
            color = muted
        )

        AuthLink(
            text = "Kembali ke halaman masuk",
            modifier = Modifier.align(Alignment.CenterHorizontally),
            onClick = { go("auth_login") }
        )
    }
}

/**
 * Verifies the emailed recovery code before moving on to the new-password screen.
 */
@Composable
fun RecoveryCodeScreen(viewModel: AuthViewModel, go: (String) -> Unit) {
    // code uses plain remember state, so a new code must be typed again after the screen is
    // recreated.
    var code by remember { mutableStateOf("") }
    // verify is rebuilt on each recomposition rather than remembered. It serves as onFilled and is
    // also called by the button with the current code.
    val verify: (String) -> Unit = { entered ->
        viewModel.clearMessages()
        viewModel.verifyRecoveryCode(entered) { go("auth_new_password") }
    }
    Screen(title = "Verifikasi kode", onBack = { go("auth_forgot") }, 10.dp) {
        AuthHeader(
            title = "Cek kode pemulihan",
            subtitle = "Masukkan 6 digit kode yang dikirim ke email akunmu.",
            icon = Icons.Outlined.MarkEmailRead,
            success = true
        )
        // The field comes before Feedback, so banners appear beneath the input.
        CodeField(code, { code = it }, enabled = !viewModel.busy, onFilled = verify)
        Feedback(viewModel)
        /* Verification runs from this button as well as from the code field's keyboard action. */
        AuthPrimaryButton("Verifikasi kode", { verify(code) }, enabled = code.length == 6, busy = viewModel.busy)
        InfoStrip("Kode ini hanya untuk membuat password baru.")
        // Returns to the forgot-password screen to request a code for another identifier.
        AuthLink("Gunakan username atau email lain", { go("auth_forgot") }, Modifier.align(Alignment.CenterHorizontally))
        Text("Belum menerima email? Periksa folder spam atau ulangi permintaan pemulihan.", color = muted, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun NewPasswordScreen(
    viewModel: AuthViewModel,
    go: (String) -> Unit,
) {
    // Both fields use plain remember state and are lost on recreation.
    var password by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }

    Screen(
        title = "Password baru",
        onBack = { go("auth_recovery_code") },
        10.dp,
    ) {
        AuthHeader(
            "Buat password baru",
            "Pilih password baru yang berbeda dari sebelumnya.",
            Icons.Outlined.Key,
        )
        Feedback(viewModel)

        LabeledField(
            label = "Password baru",
            value = password,
            onValueChange = { password = it },
            enabled = !viewModel.busy,
            password = true,
        )
        // Hints follow only the new password, not the confirmation.
        PasswordHints(password)

        // Only flag a mismatch once the user has started typing the confirmation.
        val mismatch = if (confirmation.isNotEmpty() && confirmation != password)
            "Password belum sama." else null
        LabeledField(
            label = "Konfirmasi password baru",
            value = confirmation,
            onValueChange = { confirmation = it },
            imeAction = ImeAction.Done,
            error = mismatch,
            enabled = !viewModel.busy,
            password = true,
        )

        InfoStrip("Setelah password diperbarui, semua sesi lama akan dikeluarkan.")

        // Same rule as registration: at least 8 characters and an exact match. resetPassword
        // receives both values, and auth_password_done opens only from its callback.
        AuthPrimaryButton(
            "Simpan password baru",
            onClick = {
                viewModel.clearMessages()
                viewModel.resetPassword(password, confirmation) { go("auth_password_done") }
            },
            enabled = password.length >= 8 && password == confirmation,
            busy = viewModel.busy,
        )
    }
}

/**
 * Completion screen after a reset; both back and the main button lead to login.
 */
@Composable
fun PasswordUpdatedScreen(go: (String) -> Unit) {
    Screen(title = "Pemulihan akun", onBack = { go("auth_login") }, 10.dp) {
        Spacer(Modifier.height(40.dp))
        AuthHeader(
            "Password berhasil diperbarui",
            "Akunmu siap digunakan kembali. Masuk dengan password barumu.",
            Icons.Outlined.VerifiedUser,
            success = true,
        )
        GroupedList { AppGroup() }
        AuthPrimaryButton("Kembali ke halaman masuk", onClick = { go("auth_login") })
        AuthLink(
            "Butuh bantuan?",
            modifier = Modifier.align(Alignment.CenterHorizontally),
            onClick = { go("help") },
        )
    }
}

/* ------------------------ Auth building blocks ------------------------ */

@Composable
fun AuthHeader(
    title: String,
    subtitle: String,
    icon: ImageVector? = null,
    success: Boolean = false,
    large: Boolean = false,
) {
    // The icon badge is drawn only when an icon is given. success switches the badge to the
    // success palette. large enlarges the badge from 56 to 72 dp and the glyph from 28 to 36 dp,
    // and uses headlineLarge for the title instead of headlineMedium.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        icon?.let {
            Surface(shape = CircleShape, color = if (success) SuccessSurface else Blush) {
                Box(Modifier.size(if (large) 72.dp else 56.dp), contentAlignment = Alignment.Center) {
                    Icon(it, contentDescription = null, tint = if (success) Success else Berry, modifier = Modifier.size(if (large) 36.dp else 28.dp))
                }
            }
        }
        Text(title, style = if (large) MaterialTheme.typography.headlineLarge else MaterialTheme.typography.headlineMedium)
        Text(subtitle, style = MaterialTheme.typography.bodyLarge, color = Muted)
    }
}

@Composable
fun AuthBanner(kind: BannerKind, message: String) {
    // Maps each BannerKind to a background and text colour; errors place full-strength destructive
    // text over the same colour at 8% alpha.
    val (background, content) = when (kind) {
        BannerKind.Error -> Destructive.copy(alpha = 0.08f) to Destructive
        BannerKind.Notice -> SupportSurface to Ink
        BannerKind.Success -> SuccessSurface to Success
    }
    Surface(Modifier.fillMaxWidth(), shape = ControlShape, color = background) {
        Text(message, Modifier.padding(horizontal = 14.dp, vertical = 12.dp), color = content, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun AuthLink(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // Disabled links switch to the muted colour so they read as inactive.
    TextButton(onClick = onClick, modifier = modifier, enabled = enabled) { Text(text, color = if (enabled) Berry else Muted) }
}

@Composable
fun AuthNote(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = Muted)
}

@Composable
fun AuthPrimaryButton(text: String, onClick: () -> Unit, enabled: Boolean = true, busy: Boolean = false) {
    // busy disables the button even when enabled is true and shows an 18 dp spinner before the
    // label. The 52 dp minimum height matches GoogleButton.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
        enabled = enabled && !busy,
        shape = ControlShape,
        colors = ButtonDefaults.buttonColors(containerColor = Berry),
    ) {
        if (busy) {
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(10.dp))
        }
        Text(text)
    }
}

@Composable
fun AuthDivider() {
    // Two weighted dividers share the leftover width equally around the centred label.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        HorizontalDivider(Modifier.weight(1f), color = OutlineSoft)
        Text("atau", Modifier.padding(horizontal = 12.dp), style = MaterialTheme.typography.bodySmall, color = Muted)
        HorizontalDivider(Modifier.weight(1f), color = OutlineSoft)
    }
}

@Composable
fun GoogleButton(onClick: () -> Unit, enabled: Boolean = true) {
    // Uses the same full width, 52 dp minimum height and shape as AuthPrimaryButton, so the two
    // stack evenly.
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp), enabled = enabled, shape = ControlShape) {
        Icon(Icons.Outlined.AccountCircle, contentDescription = null)
        Spacer(Modifier.width(10.dp))
        Text("Lanjutkan dengan Google")
    }
}

@Composable
fun LabeledField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String? = null,
    helper: String? = null,
    keyboard: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Next,
    error: String? = null,
    enabled: Boolean = true,
    password: Boolean = false,
) {
    // supportingText shows the error when present and otherwise the helper. A password field
    // always uses the password keyboard type and masks input, ignoring the keyboard argument.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        supportingText = (error ?: helper)?.let { { Text(it) } },
        isError = error != null,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else keyboard, imeAction = imeAction),
        singleLine = true,
        shape = ControlShape,
    )
}

/** A 6-digit code input; [onFilled] runs when the sixth digit is typed or on the keyboard's Done. */
@Composable
fun CodeField(
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean = true,
    error: String? = null,
    onFilled: (String) -> Unit = {},
) {
    // Non-digits are removed and input is cut to 6 characters before the caller sees it, so
    // pasting "12-34 567" yields "123456". onFilled fires only when the filtered text has 6 digits
    // and differs from the current value, so an edit that leaves the same six digits does not
    // resubmit. Done submits the current value only if it is complete.
    OutlinedTextField(
        value = value,
        onValueChange = { typed ->
            val digits = typed.filter { it.isDigit() }.take(6)
            onValueChange(digits)
            if (digits.length == 6 && digits != value) onFilled(digits)
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text("Kode 6 digit") },
        supportingText = error?.let { { Text(it) } },
        isError = error != null,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { if (value.length == 6) onFilled(value) }),
        singleLine = true,
        shape = ControlShape,
    )
}

@Composable
fun PasswordHints(password: String) {
    // The 8-character rule matches the minimum the password screens require on their buttons; the
    // second hint never changes.
    val longEnough = password.length >= 8
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            if (longEnough) "✓ Minimal 8 karakter" else "• Minimal 8 karakter",
            style = MaterialTheme.typography.bodySmall, color = if (longEnough) Success else Muted,
        )
        Text("• Hindari password yang mudah ditebak", style = MaterialTheme.typography.bodySmall, color = Muted)
    }
}

/** Registration runs in three steps: data, password, email verification. */
@Composable
fun RegistrationSteps(step: Int) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Langkah $step dari 3", style = MaterialTheme.typography.labelLarge, color = Berry)
        // Progress is step divided by 3, so step 2 fills about 67% of the bar; no clamping is
        // applied here.
        LinearProgressIndicator(progress = { step / 3f }, modifier = Modifier.fillMaxWidth(), color = Berry, trackColor = Blush)
    }
}
