/*
 * Draws the account header at the top of settings and the bottom sheet for switching accounts. The
 * header loads its avatar from a URL on the IO dispatcher and shows a letter placeholder until an
 * image is ready. Its three buttons only report clicks to the caller. The sheet reads the account
 * list and the active account from the app state, switches accounts on a row tap and then
 * dismisses itself.
 */
package dev.ipf.whitenoise.android.ui.account

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.settings.SelectableSettingsRow
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun SettingsAccountHeader(
    displayName: String,
    npub: String,
    accountIdHex: String,
    avatarUrl: String?,
    onSwitchAccount: () -> Unit,
    onShowProfileQr: () -> Unit,
    onEditProfile: () -> Unit,
) {
    // Keyed on avatarUrl, so a new URL restarts the load. A null URL, a failed open or an
    // undecodable stream all end as null through runCatching, which keeps the placeholder.
    val avatar by produceState<ImageBitmap?>(null, avatarUrl) {
        value = withContext(Dispatchers.IO) {
            runCatching { URL(avatarUrl).openStream().use { BitmapFactory.decodeStream(it).asImageBitmap() } }.getOrNull()
        }
    }
    Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        val circle = Modifier.size(48.dp).clip(CircleShape)
        avatar?.let {
            Image(it, stringResource(R.string.avatar), circle, contentScale = ContentScale.Crop)
        } ?: Box(circle.background(MaterialTheme.colorScheme.primaryContainer), contentAlignment = Alignment.Center) {
            // Shows the first character of the name, uppercased. An empty name leaves the circle
            // blank.
            Text(displayName.take(1).uppercase(), color = MaterialTheme.colorScheme.onPrimaryContainer)
        }
        // The weight gives the text column the leftover width, so the buttons keep their size and
        // a long name ellipsizes.
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(displayName, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(npub, style = MaterialTheme.typography.bodySmall, maxLines = 1)
        }
        IconButton(onSwitchAccount) { Icon(Icons.Default.ArrowDropDown, stringResource(R.string.switch_account)) }
        IconButton(onShowProfileQr) { Icon(Icons.Default.Share, stringResource(R.string.show_qr)) }
        IconButton(onEditProfile) { Icon(Icons.Default.Edit, stringResource(R.string.edit_profile)) }
    }
}

/** onBackToChats is not called: this program has no chats screen, so switching stays in settings. */
@Composable
fun AccountSelectorSheet(
    appState: WhiteNoiseAppState,
    onDismiss: () -> Unit,
    onAddAccount: () -> Unit,
    onBackToChats: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        appState.accounts.forEach { account ->
            SelectableSettingsRow(
                title = appState.displayName(account.accountIdHex),
                selected = account.accountIdHex == appState.activeAccount?.accountIdHex,
            ) {
                // switchAccount ignores unknown ids, and the sheet closes either way.
                appState.switchAccount(account.accountIdHex)
                onDismiss()
            }
        }
        // Does not dismiss this sheet; what happens next is left to onAddAccount.
        TextButton(onClick = onAddAccount, modifier = Modifier.padding(16.dp)) {
            Text(stringResource(R.string.add_account))
        }
    }
}
