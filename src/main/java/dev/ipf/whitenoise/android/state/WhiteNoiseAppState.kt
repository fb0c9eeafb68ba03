/*
 * Holds the accounts and preferences as Compose snapshot state, so any composable that reads a
 * field recomposes when it changes. Accounts are keyed by a hex public key, and the name, short
 * name, avatar and npub are derived from that key on each call. New identities come from a random
 * secp256k1 secret. The update check reads a feed URL from shared preferences and replaces
 * appUpdateInfo with the parsed result.
 */
package dev.ipf.whitenoise.android.state

import android.content.Context
import androidx.compose.runtime.*
import dev.ipf.whitenoise.android.ui.theme.ThemeMode
import dev.ipf.whitenoise.android.updates.AppUpdateInfo
import dev.ipf.whitenoise.android.updates.appUpdateInfoFromFeed
import java.math.BigInteger
import java.net.URL
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.bouncycastle.crypto.ec.CustomNamedCurves

data class Account(val accountIdHex: String, val displayName: String = "", val avatarUrl: String? = null)

class WhiteNoiseAppState(installedVersion: String) {
    val accounts = mutableStateListOf<Account>()
    /**
     * Only the id is stored. activeAccount looks it up on every read, so it returns the latest
     * copy after updateProfile replaces the list entry.
     */
    private var activeAccountId by mutableStateOf<String?>(null)
    val activeAccount get() = activeAccountId?.let(::account)
    var appUpdateInfo by mutableStateOf(AppUpdateInfo(installedVersion))
        private set
    var themeMode by mutableStateOf(ThemeMode.System)
    var fontScale by mutableStateOf(1f)
    var autoDownloadMedia by mutableStateOf(true)
    var notificationsEnabled by mutableStateOf(true)

    private fun account(hex: String) = accounts.firstOrNull { it.accountIdHex == hex }

    /** The account's name, or its short npub when the name is blank. */
    fun displayName(hex: String) = account(hex)?.displayName?.takeIf { it.isNotBlank() } ?: shortNpub(hex)

    /**
     * Keeps the first 8 and the last 4 characters, for example npub180c…h6w6 for the test's
     * example key.
     */
    fun shortNpub(hex: String) = npub(hex).let { it.take(8) + "…" + it.takeLast(4) }

    fun avatarUrl(hex: String) = account(hex)?.avatarUrl

    /** NIP-19: the 32-byte public key in bech32 (BIP-173) with the prefix npub. */
    fun npub(hex: String): String {
        // Padding to four bits per hex digit keeps leading zero digits that BigInteger drops, so
        // 64 hex digits give 256 bits.
        val bits = BigInteger(hex, 16).toString(2).padStart(hex.length * 4, '0')
        // 256 bits make 51 full 5-bit groups plus one 1-bit group, which is padded on the right,
        // giving 52 values.
        val data = bits.chunked(5).map { it.padEnd(5, '0').toInt(2) }
        val hrp = "npub"
        val expanded = hrp.map { it.code shr 5 } + 0 + hrp.map { it.code and 31 }
        val mod = bech32Polymod(expanded + data + List(6) { 0 }) xor 1
        // Splits the 30-bit result into six 5-bit values, highest first: the first uses a shift of
        // 25 and the last a shift of 0.
        val checksum = List(6) { mod shr 5 * (5 - it) and 31 }
        return hrp + "1" + (data + checksum).joinToString("") { BECH32_CHARSET[it].toString() }
    }

    /** A random secret's x-only secp256k1 public key becomes a new, active account. */
    fun createIdentity() {
        val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val curve = CustomNamedCurves.getByName("secp256k1")
        // Reducing modulo the curve order keeps the scalar in range, and normalize makes the
        // affine x coordinate readable.
        val point = curve.g.multiply(BigInteger(1, secret).mod(curve.n)).normalize()
        val hex = point.affineXCoord.encoded.joinToString("") { "%02x".format(it) }
        accounts += Account(hex)
        activeAccountId = hex
    }

    fun switchAccount(hex: String) {
        if (account(hex) != null) activeAccountId = hex
    }

    fun updateProfile(hex: String, displayName: String, avatarUrl: String?) {
        val index = accounts.indexOfFirst { it.accountIdHex == hex }
        if (index < 0) return
        // A blank name stays blank, so displayName falls back to the short npub. A blank picture
        // becomes null.
        accounts[index] = accounts[index].copy(displayName = displayName.trim(), avatarUrl = avatarUrl?.trim()?.ifEmpty { null })
    }

    suspend fun checkForAppUpdate(context: Context) {
        val url = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("update_feed_url", null)
        // If no URL is saved or any read fails, the feed is null, which leaves latestVersion
        // unknown.
        val feed = url?.let { withContext(Dispatchers.IO) { runCatching { URL(it).readText() }.getOrNull() } }
        appUpdateInfo = appUpdateInfoFromFeed(appUpdateInfo.installedVersion, feed)
    }
}

private const val BECH32_CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"

private fun bech32Polymod(values: List<Int>): Int {
    val generator = intArrayOf(0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3)
    var chk = 1
    for (v in values) {
        val top = chk ushr 25
        chk = (chk and 0x1ffffff) shl 5 xor v
        for (i in 0..4) if ((top shr i) and 1 == 1) chk = chk xor generator[i]
    }
    return chk
}
