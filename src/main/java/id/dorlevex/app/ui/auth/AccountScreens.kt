/*
 * Account-management screens built with Compose: a security overview, a password change form, a
 * two-step email change, a guardian consent request and a guardian status tracker. Each screen
 * takes an AuthViewModel and a `go` callback that receives a route string. Screens read view-model
 * state (error, notice, busy, account, guardianStatus) and call its actions, clearing messages
 * first so only the new result's banner shows. Success callbacks passed to those actions either
 * navigate or change local screen state. Where a screen takes state parameters and a `load` flag,
 * passing `load = false` skips the initial fetch and renders the given state as-is.
 */
package id.dorlevex.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.AlternateEmail
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import id.dorlevex.app.ui.AppCard
import id.dorlevex.app.ui.AppRow
import id.dorlevex.app.ui.BusyRow
import id.dorlevex.app.ui.DesignIcons
import id.dorlevex.app.ui.GroupedList
import id.dorlevex.app.ui.GroupedRow
import id.dorlevex.app.ui.HeroIcon
import id.dorlevex.app.ui.InfoStrip
import id.dorlevex.app.ui.Screen
import id.dorlevex.app.ui.SecondaryButton
import id.dorlevex.app.ui.SectionTitle
import id.dorlevex.app.ui.StatusStep
import id.dorlevex.app.ui.berry
import id.dorlevex.app.ui.blush
import id.dorlevex.app.ui.muted

/**
 * The parameter defaults are re-read from the view model on every recomposition, so the screen
 * follows account changes. Rendering order is: not signed in leads to a sign-in prompt; signed in
 * with no account yet leads to a loading row; otherwise the full details show.
 */
@Composable
fun AccountSecurityScreen(
    viewModel: AuthViewModel,
    go: (String) -> Unit,
    accountState: AccountSummary? = viewModel.account,
    signedIn: Boolean = viewModel.isSignedIn,
    load: Boolean = true,
) {
    // LaunchedEffect(Unit) runs once when the screen enters composition, not on each
    // recomposition. Stale banners are cleared before the account is requested.
    LaunchedEffect(Unit) { if (load) { viewModel.clearMessages(); viewModel.loadAccount() } }
    // Both dialog flags use plain remember rather than rememberSaveable, so an open dialog closes
    // if the activity is recreated.
    var showSessions by remember { mutableStateOf(false) }
    var manageGoogle by remember { mutableStateOf(false) }

    Screen("Akun dan keamanan", onBack = { go("profile") }, 8.dp) {
        AuthHeader("Kelola akses akunmu", "Atur cara masuk dan perangkatmu.")
        // Error and notice are independent, so both banners can appear at once.
        viewModel.error?.let { AuthBanner(BannerKind.Error, it) }
        viewModel.notice?.let { AuthBanner(BannerKind.Success, it) }

        if (!signedIn) {
            InfoStrip("Belum masuk ke akun cloud. Catatan di perangkat tetap berfungsi.")
            AuthPrimaryButton("Masuk atau buat akun", { go("auth_entry") })
            // Returning from the Screen lambda stops the rest of the content from rendering. The
            // dialogs below sit outside Screen and depend only on their own flags.
            return@Screen
        }

        // A signed-in user with a null account is treated as loading. If the load fails, this row
        // stays and the error banner appears above it.
        if (accountState == null) { BusyRow("Memuat data akun…"); return@Screen }

        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Surface(shape = CircleShape, color = blush) {
                Box(Modifier.size(64.dp), contentAlignment = Alignment.Center) {
                    // The avatar initial is the first character of the display name, for example
                    // "Sari" gives "S". A null name falls back to "C".
                    Text(accountState.displayName?.take(1) ?: "C", color = berry, style = MaterialTheme.typography.headlineMedium)
                }
            }
            Column(Modifier.padding(start = 14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(accountState.displayName ?: "Akun DorleVex", style = MaterialTheme.typography.titleLarge)
                // The "@" prefix is added only when a username exists. Otherwise a placeholder
                // sentence replaces the handle.
                Text(accountState.username?.let { "@$it" } ?: "Username belum diatur", style = MaterialTheme.typography.bodyMedium, color = muted)
            }
        }

        SectionTitle("Informasi akun")
        GroupedList {
            // The verification label follows emailVerified even when the email itself is null and
            // the placeholder text is shown.
            GroupedRow(
                "Email", accountState.email ?: "Email belum diatur", DesignIcons.email,
                trailing = if (accountState.emailVerified) "Terverifikasi" else "Belum diverifikasi",
                onClick = { go("auth_change_email") },
            )
            // This row has no onClick, so the username is display-only here. It is the last row,
            // hence no divider.
            GroupedRow("Username", accountState.username?.let { "@$it" } ?: "Belum diatur", Icons.Outlined.AlternateEmail, showDivider = false)
        }

        SectionTitle("Metode masuk")
        GroupedList {
            GroupedRow(
                "Password", if (accountState.hasPassword) "Password aktif" else "Belum diatur",
                DesignIcons.lock,
                onClick = { go("auth_change_password") },
            )
            // Tapping the Google row opens the management dialog instead of navigating. The
            // trailing "Kelola" is shown whether or not Google is linked.
            GroupedRow(
                "Google", if (accountState.hasGoogle) "Terhubung" else "Belum terhubung", Icons.Outlined.AccountCircle,
                trailing = "Kelola",
                showDivider = false,
                onClick = { manageGoogle = true },
            )
        }

        SectionTitle("Perangkat")
        GroupedList {
            // The count is the full sessions list size, including the current device.
            GroupedRow(
                "Sesi aktif", "${accountState.sessions.size} perangkat", Icons.Outlined.PhoneAndroid,
                showDivider = false,
                onClick = { showSessions = true },
            )
        }

        // The guardian consent entry appears only when the view model reports the Under13 age
        // group.
        if (viewModel.ageGroup == AgeGroup.Under13) {
            AppRow("Persetujuan orang tua/wali", "Untuk akun yang memerlukannya", DesignIcons.person, onClick = { go("auth_guardian_status") })
        }

        // Messages are cleared before signing out, so only the sign-out outcome is shown.
        SecondaryButton("Keluar dari akun cloud", onClick = { viewModel.clearMessages(); viewModel.signOut() })
        Text(
            "Keluar dari akun cloud tidak menghapus catatan di perangkat ini.",
            style = MaterialTheme.typography.bodySmall, color = muted,
        )
    }

    // The dialog reads the same accountState as the screen, so a revoke that refreshes the account
    // updates the list while the dialog stays open.
    if (showSessions) {
        AlertDialog(
            onDismissRequest = { showSessions = false },
            confirmButton = { TextButton(onClick = { showSessions = false }) { Text("Tutup") } },
            title = { Text("Sesi aktif") },
            text = {
                Column(
                    modifier = Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // orEmpty turns a null account into an empty list, so the dialog renders with
                    // no rows instead of failing.
                    accountState?.sessions.orEmpty().forEach { session ->
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // weight(1f) makes the text column take the remaining width, which
                            // pushes the revoke link to the row's end.
                            Column(Modifier.weight(1f)) {
                                Text(session.device, style = MaterialTheme.typography.bodyMedium)
                                Text(
                                    if (session.current) "Perangkat ini" else "Perangkat lain",
                                    style = MaterialTheme.typography.bodySmall, color = muted,
                                )
                            }
                            // The current device gets no revoke link; only other sessions can be
                            // revoked from this list.
                            if (!session.current) {
                                AuthLink("Cabut", onClick = {
                                    viewModel.clearMessages(); viewModel.revokeSession(session.id)
                                })
                            }
                        }
                    }
                }
            },
        )
    }

    // The unlink button exists only when Google is linked and a password is set, so the account
    // keeps at least one of these two sign-in methods. In every other case only "Batal" is
    // offered.
    if (manageGoogle) {
        AlertDialog(
            onDismissRequest = { manageGoogle = false },
            confirmButton = {
                if (accountState?.hasGoogle == true && accountState.hasPassword) {
                    // The dialog is closed before the unlink call, so its result appears in the
                    // screen banners, not inside the dialog.
                    TextButton(onClick = { manageGoogle = false; viewModel.clearMessages(); viewModel.unlinkGoogle() }) { Text("Lepas Google") }
                }
            },
            dismissButton = { TextButton(onClick = { manageGoogle = false }) { Text("Batal") } },
            title = { Text("Akun Google") },
            text = {
                Text(
                    if (accountState?.hasGoogle == true) {
                        "Google terhubung ke akun ini. Melepasnya tidak menghapus catatan."
                    } else {
                        "Menghubungkan Google belum tersedia pada build ini."
                    },
                )
            },
        )
    }
}

/**
 * All three fields use plain remember, so typed passwords are not written to saved instance state
 * and are lost on recreation.
 */
@Composable
fun ChangePasswordScreen(viewModel: AuthViewModel, go: (String) -> Unit) {
    var current by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    Screen("Ubah password", onBack = { go("auth_security") }) {
        AuthHeader("Perbarui password", "Konfirmasi password lama sebelum menggantinya.")
        viewModel.error?.let { AuthBanner(BannerKind.Error, it) }
        viewModel.notice?.let { AuthBanner(BannerKind.Success, it) }
        LabeledField("Password lama", current, { current = it }, enabled = !viewModel.busy, password = true)
        // The forgot-password link sits between the old and new password fields and navigates
        // away, discarding the typed values.
        AuthLink("Lupa password?", onClick = { go("auth_forgot") }, modifier = Modifier.align(Alignment.End))
        LabeledField("Password baru", newPassword, { newPassword = it }, enabled = !viewModel.busy, password = true)
        PasswordHints(newPassword)
        // The mismatch error appears only after something is typed in the confirmation field; an
        // empty field shows no error.
        LabeledField(
            "Konfirmasi password baru", confirm, { confirm = it },
            imeAction = ImeAction.Done, enabled = !viewModel.busy,
            error = if (confirm.isNotEmpty() && confirm != newPassword) "Password belum sama." else null,
            password = true,
        )
        InfoStrip("Perangkat lain akan dikeluarkan, perangkat ini tetap masuk.")
        // Submit requires a non-empty current password, a new password of at least 8 characters,
        // and a matching confirmation. For example, "abcd1234" twice passes, while "abc123" fails
        // on length. The trailing lambda handed to changePassword navigates back to the security
        // screen.
        AuthPrimaryButton(
            text = "Simpan perubahan",
            onClick = { viewModel.clearMessages(); viewModel.changePassword(current, newPassword, confirm) { go("auth_security") } },
            enabled = current.isNotEmpty() && newPassword.length >= 8 && newPassword == confirm,
            busy = viewModel.busy,
        )
        // Cancel navigates back with no view-model call, so nothing is submitted.
        AuthLink("Batal", onClick = { go("auth_security") }, modifier = Modifier.align(Alignment.CenterHorizontally))
    }
}

/**
 * This convenience overload supplies the view model's current account and always loads on entry.
 */
@Composable
fun ChangeEmailScreen(viewModel: AuthViewModel, go: (String) -> Unit) {
    ChangeEmailScreen(viewModel, go, viewModel.account, true)
}

/**
 * The flow has two steps: first submit a new email with the password, then enter a 6-digit code.
 * newEmail and awaitingCode survive recreation, so the user stays on the code step with the target
 * address kept. The password and code use plain remember and are not saved.
 */
@Composable
fun ChangeEmailScreen(
    viewModel: AuthViewModel,
    go: (String) -> Unit,
    accountState: AccountSummary?,
    load: Boolean,
) {
    // Unlike the security screen, this screen only reloads the account and does not clear messages
    // on entry.
    LaunchedEffect(Unit) { if (load) viewModel.loadAccount() }
    var newEmail by rememberSaveable { mutableStateOf("") }
    var currentPassword by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var awaitingCode by rememberSaveable { mutableStateOf(false) }
    Screen("Ubah email", onBack = { go("auth_security") }) {
        AuthHeader("Gunakan email baru", "Pastikan kamu bisa membuka email pengganti.")
        if (awaitingCode) {
            Text(
                "Masukkan kode yang dikirim ke alamat baru. Email lama tetap dipakai sampai kode diverifikasi.",
                style = MaterialTheme.typography.bodyMedium, color = muted,
            )
        }
        viewModel.error?.let { AuthBanner(BannerKind.Error, it) }
        viewModel.notice?.let { AuthBanner(BannerKind.Success, it) }

        if (!awaitingCode) {
            // The current-email row shows only when the account is loaded and has an email. The
            // check mark depends on emailVerified.
            accountState?.email?.let {
                AppRow("Email saat ini", it, DesignIcons.email, trailing = if (accountState.emailVerified) "✓" else null)
            }
            LabeledField(
                "Email baru", newEmail, { newEmail = it },
                keyboard = KeyboardType.Email, imeAction = ImeAction.Done, enabled = !viewModel.busy,
            )
            LabeledField(
                "Password DorleVex", currentPassword, { currentPassword = it },
                helper = "Untuk memastikan ini benar-benar kamu.", enabled = !viewModel.busy, password = true,
            )
            InfoStrip("Email lama tetap digunakan sampai email baru berhasil diverifikasi.")
            AuthPrimaryButton(
                text = "Kirim kode ke email baru",
                onClick = { viewModel.clearMessages(); viewModel.changeEmailStart(newEmail, currentPassword) { awaitingCode = true } },
                // An account known to have no password cannot confirm the change.
                enabled = "@" in newEmail && "." in newEmail && currentPassword.isNotBlank() && viewModel.account?.hasPassword != false,
                busy = viewModel.busy,
            )
        } else {
            // onFilled submits the value handed back by CodeField directly, so a complete code
            // verifies without pressing the button.
            CodeField(code, { code = it }, enabled = !viewModel.busy, onFilled = {
                viewModel.clearMessages(); viewModel.changeEmailVerify(it) { go("auth_security") }
            })
            // The manual button stays disabled until exactly six characters are entered, matching
            // the code length the field fills to.
            AuthPrimaryButton(
                text = "Verifikasi email baru",
                onClick = { viewModel.clearMessages(); viewModel.changeEmailVerify(code) { go("auth_security") } },
                enabled = code.length == 6,
                busy = viewModel.busy,
            )
            // Going back to the first step clears the code and messages but keeps the typed new
            // email for editing.
            AuthLink("Ganti alamat email", onClick = { awaitingCode = false; code = ""; viewModel.clearMessages() })
        }
        // Cancel is shared by both steps and always returns to the security screen.
        AuthLink("Batal", onClick = { go("auth_security") }, modifier = Modifier.align(Alignment.CenterHorizontally))
    }
}

/**
 * The guardian email is saveable, so a half-filled form survives recreation. The submit button
 * checks only for an "@".
 */
@Composable
fun GuardianRequestScreen(viewModel: AuthViewModel, go: (String) -> Unit) {
    var guardianEmail by rememberSaveable { mutableStateOf("") }
    var relationship by rememberSaveable { mutableStateOf("") }
    Screen("Pendampingan orang tua", onBack = { go("auth_guardian_status") }) {
        HeroIcon(Icons.Outlined.VerifiedUser)
        Text("Lanjut bersama orang tua atau wali", style = MaterialTheme.typography.headlineLarge)
        Text(
            "Kami mengirim tautan ke email wali. Akun cloud aktif hanya setelah wali menyetujui.",
            style = MaterialTheme.typography.bodyLarge, color = muted,
        )
        viewModel.error?.let { AuthBanner(BannerKind.Error, it) }
        viewModel.notice?.let { AuthBanner(BannerKind.Success, it) }
        GroupedList {
            Text(
                "Orang tua atau wali memberi persetujuan dari emailnya.",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            )
        }
        LabeledField(
            "Email orang tua/wali", guardianEmail, { guardianEmail = it },
            keyboard = KeyboardType.Email, enabled = !viewModel.busy,
        )
        InfoStrip("Persetujuan wali tidak otomatis membuka seluruh catatan kesehatanmu.")
        AuthPrimaryButton(
            "Kirim permintaan",
            { viewModel.clearMessages(); viewModel.requestGuardian(guardianEmail, relationship) { go("auth_guardian_status") } },
            enabled = "@" in guardianEmail, busy = viewModel.busy,
        )
        SecondaryButton("Buka edukasi umum", onClick = { go("education") })
        AuthLink("Informasi untuk orang tua", onClick = { go("policy") }, modifier = Modifier.align(Alignment.CenterHorizontally))
    }
}

/**
 * Like the security screen, this screen takes its status from the view model by default. `load =
 * false` skips both the initial fetch and the sign-in prompt.
 */
@Composable
fun GuardianStatusScreen(
    viewModel: AuthViewModel,
    go: (String) -> Unit,
    statusState: GuardianStatus? = viewModel.guardianStatus,
    load: Boolean = true,
) {
    // The fetch runs once on entry, after clearing messages left over from the previous screen.
    LaunchedEffect(Unit) { if (load) { viewModel.clearMessages(); viewModel.loadGuardianStatus() } }
    Screen("Status persetujuan", onBack = { go("profile") }) {
        val guardianStatus = statusState
        // pending is false both for a null status object and for a null status string.
        val pending = guardianStatus?.status == "pending"
        AuthHeader(
            title = if (pending) "Menunggu orang tua atau wali" else "Status persetujuan wali",
            subtitle = if (pending) "Permintaan telah dikirim ke orang tua atau wali." else "Periksa perkembangan permintaanmu.",
            icon = Icons.Outlined.Schedule, large = true,
        )
        viewModel.error?.let { AuthBanner(BannerKind.Error, it) }
        when {
            // A missing status while busy shows a loading row. A missing status when not busy
            // falls through to the empty-state strip.
            guardianStatus == null && viewModel.busy -> BusyRow("Memeriksa status…")
            // Any non-null status string shows the three-step card. Unknown values map to "Periksa
            // kembali status".
            guardianStatus?.status != null -> {
                AppCard {
                    // The first step is always marked done. requestedAt only changes its wording.
                    StatusStep("Permintaan terkirim", if (guardianStatus.requestedAt != null) "Email permintaan sudah dikirim" else "Permintaan tercatat", done = true)
                    StatusStep("Verifikasi dan tinjau persetujuan", when (guardianStatus.status) {
                        "pending" -> "Menunggu wali"
                        "approved" -> "Disetujui"
                        "declined" -> "Ditolak wali"
                        "expired" -> "Permintaan kedaluwarsa"
                        else -> "Periksa kembali status"
                    }, done = guardianStatus.status == "approved", active = pending)
                    // Only "approved" completes the final step. Every other status, including
                    // pending, shows it as not active.
                    StatusStep("Akses akun cloud", if (guardianStatus.status == "approved") "Persetujuan selesai" else "Belum aktif", done = guardianStatus.status == "approved", last = true)
                }
                InfoStrip("Akun cloud menunggu persetujuan wali. Edukasi umum tetap tersedia.")
            }
            else -> InfoStrip("Belum ada permintaan yang dapat ditampilkan.")
        }
        // The sign-in button replaces the refresh controls only when signed out and `load` is
        // true. Otherwise the status can be rechecked and the request edited.
        if (!viewModel.isSignedIn && load) {
            AuthPrimaryButton("Masuk ke akun", { go("auth_login") })
        } else {
            AuthPrimaryButton("Periksa status", { viewModel.clearMessages(); viewModel.loadGuardianStatus() }, busy = viewModel.busy)
            AuthLink("Kirim atau ubah permintaan", onClick = { go("auth_guardian_request") }, modifier = Modifier.align(Alignment.CenterHorizontally))
        }
        SecondaryButton("Buka edukasi umum", onClick = { go("education") })
    }
}
