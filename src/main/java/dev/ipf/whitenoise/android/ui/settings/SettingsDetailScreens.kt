/*
 * Builds each settings detail screen on one scaffold with a titled top bar and a back arrow. Every
 * screen reads and writes the shared app state directly, so a change shows at once elsewhere and
 * outlives the screen. Diagnostics is different: MainActivity shows it through a flag rather than
 * a detail, so it adds its own back handling.
 */
package dev.ipf.whitenoise.android.ui.settings

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.profile.BackIcon
import dev.ipf.whitenoise.android.ui.theme.Dimens
import dev.ipf.whitenoise.android.ui.theme.ThemeMode
import kotlin.math.roundToInt

@Composable
fun SettingsDetailScaffold(title: Int, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(title)) },
                navigationIcon = { IconButton(onClick = onBack) { BackIcon() } },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).padding(horizontal = Dimens.SpaceLg), content = content)
    }
}

@Composable
private fun InfoRow(label: Int, value: String) =
    ListItem(headlineContent = { Text(stringResource(label)) }, supportingContent = { Text(value) })

@Composable
fun AppearanceScreen(appState: WhiteNoiseAppState, onBack: () -> Unit, onOpenFontSize: () -> Unit) =
    SettingsDetailScaffold(R.string.appearance, onBack) {
        val labels = listOf(R.string.theme_system, R.string.theme_light, R.string.theme_dark, R.string.theme_amoled)
        // zip pairs modes with labels in declaration order, so the label list must follow
        // ThemeMode's order. A mode without a label gets no row.
        ThemeMode.entries.zip(labels).forEach { (mode, label) ->
            SelectableSettingsRow(stringResource(label), appState.themeMode == mode) { appState.themeMode = mode }
        }
        // roundToInt absorbs float error: 1.15f times 100 is just under 115 and shows as 115,
        // where toInt would give 114.
        SettingsRow(stringResource(R.string.font_size), stringResource(R.string.font_scale_percent, (appState.fontScale * 100).roundToInt()), onOpenFontSize)
    }

@Composable
fun FontSizeScreen(appState: WhiteNoiseAppState, onBack: () -> Unit) =
    SettingsDetailScaffold(R.string.font_size, onBack) {
        listOf(0.85f to R.string.font_small, 1f to R.string.font_default, 1.15f to R.string.font_large).forEach { (scale, label) ->
            SelectableSettingsRowWithSubtitle(
                title = stringResource(label),
                subtitle = stringResource(R.string.font_scale_percent, (scale * 100).roundToInt()),
                selected = appState.fontScale == scale,
            ) { appState.fontScale = scale }
        }
    }

@Composable
fun AutoDownloadDataScreen(appState: WhiteNoiseAppState, onBack: () -> Unit) =
    SettingsDetailScaffold(R.string.data_and_storage, onBack) {
        // The flag lives in the app state, so it keeps its value after the screen closes and
        // reopens.
        SettingsSwitchRow(stringResource(R.string.auto_download_media), null, appState.autoDownloadMedia) {
            appState.autoDownloadMedia = it
        }
    }

@Composable
fun NotificationsScreen(appState: WhiteNoiseAppState, onBack: () -> Unit) =
    SettingsDetailScaffold(R.string.notifications, onBack) {
        SettingsSwitchRow(stringResource(R.string.notifications), null, appState.notificationsEnabled) {
            appState.notificationsEnabled = it
        }
    }

@Composable
fun IdentityScreen(appState: WhiteNoiseAppState, onBack: () -> Unit) =
    SettingsDetailScaffold(R.string.identity_and_keys, onBack) {
        // Shows nothing when no account is active.
        appState.activeAccount?.let {
            InfoRow(R.string.npub, appState.npub(it.accountIdHex))
            InfoRow(R.string.public_key_hex, it.accountIdHex)
        }
    }

@Composable
fun RelaysScreen(appState: WhiteNoiseAppState, onBack: () -> Unit) =
    SettingsDetailScaffold(R.string.relays, onBack) { Text(stringResource(R.string.relays_settings_subtitle)) }

@Composable
fun KeyPackagesScreen(appState: WhiteNoiseAppState, onBack: () -> Unit) =
    SettingsDetailScaffold(R.string.key_packages, onBack) { Text(stringResource(R.string.key_packages_settings_subtitle)) }

@Composable
fun DonateScreen(appState: WhiteNoiseAppState, onBack: () -> Unit) =
    SettingsDetailScaffold(R.string.donate, onBack) { Text(stringResource(R.string.donate_settings_subtitle)) }

@Composable
fun SecurityPrivacyScreen(appState: WhiteNoiseAppState, onBack: () -> Unit, onOpenDiagnostics: () -> Unit) =
    SettingsDetailScaffold(R.string.security_and_privacy, onBack) {
        SettingsRow(stringResource(R.string.diagnostics), stringResource(R.string.security_privacy_settings_subtitle), onOpenDiagnostics)
    }

@Composable
fun DiagnosticsScreen(appState: WhiteNoiseAppState, onBack: () -> Unit) {
    // The settings screen is not composed while this one shows, so without this handler system
    // back would finish the activity instead of closing diagnostics.
    BackHandler(onBack = onBack)
    SettingsDetailScaffold(R.string.diagnostics, onBack) {
        InfoRow(R.string.installed_version, appState.appUpdateInfo.installedVersion)
        InfoRow(R.string.android_version, Build.VERSION.RELEASE)
        // Reads the snapshot list's size, so the count follows added accounts.
        InfoRow(R.string.account_count, appState.accounts.size.toString())
    }
}
