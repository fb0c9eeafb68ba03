/*
 * Holds the small settings texts, the profile sheets and the profile edit screen. The edit screen
 * copies the active account's name and picture into local fields and writes them back through
 * updateProfile only on Save. The add-identity sheet creates an account on each tap. The QR sheet
 * encodes the given account's npub and draws it cell by cell on a white canvas.
 */
package dev.ipf.whitenoise.android.ui.profile

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.settings.SettingsDetailScaffold

@Composable
fun SettingsTopBarTitle() = Text(stringResource(R.string.settings))

@Composable
fun BackIcon() = Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))

@Composable
fun SettingsDonateHeadline() = Text(stringResource(R.string.donate))

@Composable
fun SettingsDonateSupporting() = Text(stringResource(R.string.donate_settings_subtitle))

@Composable
fun SettingsHomeFooter() {
    val context = LocalContext.current
    // Read once per context. A null versionName shows as an empty version.
    val version = remember(context) { context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty() }
    Text(stringResource(R.string.version_footer, version), Modifier.padding(bottom = 16.dp))
}

@Composable
fun ProfileEditScreen(appState: WhiteNoiseAppState, onBack: () -> Unit) {
    val account = appState.activeAccount
    // Seeded from the active account when first shown and kept across recreation. Edits stay local
    // until Save.
    var name by rememberSaveable { mutableStateOf(account?.displayName.orEmpty()) }
    var picture by rememberSaveable { mutableStateOf(account?.avatarUrl.orEmpty()) }
    SettingsDetailScaffold(R.string.profile, onBack) {
        OutlinedTextField(name, { name = it }, label = { Text(stringResource(R.string.display_name)) })
        OutlinedTextField(picture, { picture = it }, label = { Text(stringResource(R.string.picture_url)) })
        Button({
            // With no active account nothing is saved, but the screen still closes.
            account?.let { appState.updateProfile(it.accountIdHex, name, picture) }
            onBack()
        }) { Text(stringResource(R.string.save)) }
    }
}

/** Creating an identity changes the account count, and the settings home then closes this sheet. */
@Composable
fun AddIdentitySheet(appState: WhiteNoiseAppState, onDismiss: () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // Each tap adds another account and makes it active.
        Button(onClick = { appState.createIdentity() }, modifier = Modifier.padding(16.dp)) {
            Text(stringResource(R.string.create_identity))
        }
    }
}

@Composable
fun ProfileQrSheet(appState: WhiteNoiseAppState, accountIdHex: String, onDismiss: () -> Unit) {
    val npub = appState.npub(accountIdHex)
    // Sizes of 0 let the writer use its smallest matrix, one cell per module. The matrix is
    // remembered per npub, so redraws do not re-encode it.
    val matrix = remember(npub) { QRCodeWriter().encode(npub, BarcodeFormat.QR_CODE, 0, 0) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The white background supplies the light modules, so only set cells are drawn.
            Canvas(Modifier.size(240.dp).background(Color.White)) {
                // Cells are whole pixels. For example, a 480-pixel canvas and a 41-cell matrix
                // give 11-pixel cells, filling 451 pixels and leaving 29 white at the right and
                // bottom.
                val cell = (size.width / matrix.width).toInt().toFloat()
                for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
                    if (matrix[x, y]) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell, cell))
                }
            }
            Text(npub, modifier = Modifier.padding(top = 16.dp))
        }
    }
}
