package id.dorlevex.app.ui.auth

/**
 * Maps a server error code to Indonesian user-facing copy, or [fallback]
 * for codes without specific copy.
 */
fun messageFor(code: String, fallback: String): String = when (code) {
    "USERNAME_TAKEN" -> "Username sudah dipakai. Pilih yang lain."
    "USERNAME_RESERVED" -> "Username itu tidak dapat digunakan."
    "USERNAME_INVALID" -> "Username 3–30 karakter, huruf kecil/angka/titik/garis bawah."
    "EMAIL_TAKEN" -> "Email sudah terdaftar. Masuk atau pulihkan password."
    "EMAIL_INVALID" -> "Format email tidak valid."
    "EMAIL_UNVERIFIED" -> "Verifikasi email diperlukan sebelum masuk."
    "PASSWORD_TOO_SHORT" -> "Password minimal 8 karakter."
    "PASSWORD_TOO_LONG" -> "Password terlalu panjang."
    "PASSWORD_TOO_GUESSABLE" -> "Password terlalu mudah ditebak."
    "PASSWORD_UNCHANGED" -> "Password baru harus berbeda dari yang lama."
    "PASSWORD_NOT_SET" -> "Akun ini belum memiliki password."
    "INVALID_CREDENTIALS" -> "Username/email atau password salah."
    "CODE_INVALID" -> "Kode tidak valid atau kedaluwarsa."
    "CODE_EXPIRED" -> "Kode sudah kedaluwarsa. Minta kode baru."
    "CODE_LOCKED" -> "Terlalu banyak percobaan. Minta kode baru."
    "RESEND_TOO_SOON" -> "Tunggu sebentar sebelum meminta kode baru."
    "RESET_EXPIRED" -> "Sesi pemulihan berakhir. Minta kode baru."
    "THROTTLED" -> "Terlalu banyak percobaan. Coba lagi nanti."
    "REGISTRATION_EXPIRED" -> "Sesi pendaftaran berakhir. Mulai ulang pendaftaran."
    "EMAIL_CHANGE_MISSING" -> "Tidak ada perubahan email yang menunggu."
    "LAST_METHOD" -> "Tambahkan password sebelum melepas Google."
    "GOOGLE_NOT_CONFIGURED" -> "Login Google belum dikonfigurasi pada server."
    "GOOGLE_TOKEN_INVALID" -> "Token Google tidak valid."
    "AUTH_REQUIRED" -> "Masuk ke akun terlebih dahulu."
    "SESSION_REPLAY" -> "Sesi dicabut karena alasan keamanan. Masuk kembali."
    "ACCOUNT_RESTRICTED" -> "Akun belum aktif sepenuhnya."
    "GUARDIAN_PENDING" -> "Akun menunggu persetujuan orang tua/wali."
    "EMAIL_UNAVAILABLE" -> "Email belum dapat dikirim. Coba lagi sebentar."
    else -> fallback
}
