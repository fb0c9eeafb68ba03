/*
 * Renders the settings area. A router composable shows either one detail screen or the home list,
 * chosen by a nullable SettingsDetail that the caller owns and changes through onDetailChange.
 * Back presses walk up that hierarchy: from font size to appearance, from any other detail to
 * home, and from home back to chats. The home screen keeps its own sheet flags for the profile QR
 * code, account switching and adding an identity, and starts update checks in a coroutine scope.
 * Shared row composables keep list items looking alike, and a composition local decides whether
 * each row draws its own border.
 */
package dev.ipf.whitenoise.android.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.account.AccountSelectorSheet
import dev.ipf.whitenoise.android.ui.account.SettingsAccountHeader
import dev.ipf.whitenoise.android.ui.common.LocalSettingsRowsInsideSectionCard
import dev.ipf.whitenoise.android.ui.common.SectionCard
import dev.ipf.whitenoise.android.ui.common.sectionPanelColor
import dev.ipf.whitenoise.android.ui.navigation.SettingsDetail
import dev.ipf.whitenoise.android.ui.profile.AddIdentitySheet
import dev.ipf.whitenoise.android.ui.profile.BackIcon
import dev.ipf.whitenoise.android.ui.profile.ProfileEditScreen
import dev.ipf.whitenoise.android.ui.profile.ProfileQrSheet
import dev.ipf.whitenoise.android.ui.profile.SettingsDonateHeadline
import dev.ipf.whitenoise.android.ui.profile.SettingsDonateSupporting
import dev.ipf.whitenoise.android.ui.profile.SettingsHomeFooter
import dev.ipf.whitenoise.android.ui.profile.SettingsTopBarTitle
import dev.ipf.whitenoise.android.ui.theme.Dimens
import dev.ipf.whitenoise.android.ui.theme.amoledSurfaceBorder
import dev.ipf.whitenoise.android.updates.AppUpdateInfo
import kotlinx.coroutines.launch

/**
 * A null detail means the home list. Each detail screen gets an onBack callback that sends the
 * same target the system back handler would, so top-bar back and system back end up in the same
 * place.
 */
@Composable
fun SettingsScreen(
    appState: WhiteNoiseAppState,
    onBackToChats: () -> Unit,
    onOpenDiagnostics: () -> Unit,
    detail: SettingsDetail?,
    onDetailChange: (SettingsDetail?) -> Unit,
) {
    // The handler is remembered with detail and both callbacks as keys, so a new lambda is built
    // whenever any of them changes. Without those keys it would keep the detail value from the
    // first composition and route every back press from there.
    BackHandler(
        onBack =
            remember(detail, onDetailChange, onBackToChats) {
                {
                    // Font size sits one level below appearance, so back returns there rather than
                    // to the home list. Example: detail = FontSize, back → Appearance, back again
                    // → null (home), back again → onBackToChats.
                    if (detail == SettingsDetail.FontSize) {
                        onDetailChange(SettingsDetail.Appearance)
                    } else if (detail != null) {
                        onDetailChange(null)
                    } else {
                        onBackToChats()
                    }
                }
            },
    )

    // Every callback below is remembered with onDetailChange as its key, so a fresh lambda is
    // built only when that callback changes, not on every recomposition.
    when (detail) {
        SettingsDetail.Appearance ->
            AppearanceScreen(
                appState = appState,
                onBack = remember(onDetailChange) { { onDetailChange(null) } },
                onOpenFontSize = remember(onDetailChange) {
                    { onDetailChange(SettingsDetail.FontSize) }
                },
            )
        // This matches the BackHandler rule for FontSize, so the screen's own back button also
        // returns to Appearance.
        SettingsDetail.FontSize ->
            FontSizeScreen(
                appState = appState,
                onBack = remember(onDetailChange) {
                    { onDetailChange(SettingsDetail.Appearance) }
                },
            )
        SettingsDetail.Data ->
            AutoDownloadDataScreen(
                appState = appState,
                onBack = remember(onDetailChange) { { onDetailChange(null) } },
            )
        SettingsDetail.Profile ->
            ProfileEditScreen(
                appState = appState,
                onBack = remember(onDetailChange) { { onDetailChange(null) } },
            )
        SettingsDetail.Identity ->
            IdentityScreen(
                appState = appState,
                onBack = remember(onDetailChange) { { onDetailChange(null) } },
            )
        SettingsDetail.Relays ->
            RelaysScreen(
                appState = appState,
                onBack = remember(onDetailChange) { { onDetailChange(null) } },
            )
        SettingsDetail.KeyPackages ->
            KeyPackagesScreen(
                appState = appState,
                onBack = remember(onDetailChange) { { onDetailChange(null) } },
            )
        SettingsDetail.Notifications ->
            NotificationsScreen(
                appState = appState,
                onBack = remember(onDetailChange) { { onDetailChange(null) } },
            )
        // Security and privacy is the only detail that receives onOpenDiagnostics; it passes the
        // caller's callback through unchanged.
        SettingsDetail.SecurityPrivacy ->
            SecurityPrivacyScreen(
                appState = appState,
                onBack = remember(onDetailChange) { { onDetailChange(null) } },
                onOpenDiagnostics = onOpenDiagnostics,
            )
        SettingsDetail.Donate ->
            DonateScreen(
                appState = appState,
                onBack = remember(onDetailChange) { { onDetailChange(null) } },
            )
        // onOpenDetail takes a non-null SettingsDetail, so the home list can open a detail but
        // cannot clear the detail through that callback.
        null ->
            SettingsHomeScreen(
                appState = appState,
                onBackToChats = onBackToChats,
                onOpenDetail = remember(onDetailChange) {
                    { target -> onDetailChange(target) }
                },
            )
    }
}

/**
 * A public top bar whose navigation icon calls onBackToChats directly. It does not go through the
 * detail routing.
 */
@Composable
fun SettingsTopBar(onBackToChats: () -> Unit) {
    TopAppBar(
        title = {
            SettingsTopBarTitle()
        },
        navigationIcon = {
            IconButton(onClick = onBackToChats) {
                BackIcon()
            }
        },
    )
}

/**
 * The home list of settings sections. All sheet state is remembered here, so it is discarded
 * whenever a detail is opened, because this composable then leaves composition.
 */
@Composable
private fun SettingsHomeScreen(
    appState: WhiteNoiseAppState,
    onBackToChats: () -> Unit,
    onOpenDetail: (SettingsDetail) -> Unit,
) {
    // A non-null value shows the QR sheet for that account id; setting it back to null hides the
    // sheet.
    var qrAccountId by remember { mutableStateOf<String?>(null) }
    var showAccountSelector by remember { mutableStateOf(false) }
    var showAddIdentity by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // This scope is tied to this composable, so an update check still running is cancelled when
    // the home list leaves composition.
    val scope = rememberCoroutineScope()

    // Close the add-identity sheet when the account count changes
    val accountCount = appState.accounts.size
    // The effect also runs on first composition. At that point showAddIdentity is still false from
    // its initial value, so nothing happens. Example: the count goes from 1 to 2 after an identity
    // is added, and the open sheet closes. A drop in the count closes it too.
    LaunchedEffect(accountCount) {
        if (showAddIdentity) {
            showAddIdentity = false
        }
    }

    Scaffold(
        topBar = { SettingsTopBar(onBackToChats = onBackToChats) },
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = Dimens.SpaceLg),
            verticalArrangement = Arrangement.spacedBy(Dimens.SpaceLg),
        ) {
            item {
                SectionCard(title = stringResource(R.string.account)) {
                    val activeAccount = appState.activeAccount
                    // The header appears only when there is an active account. The Profile,
                    // Identity, Relays and Key packages rows below appear either way.
                    if (activeAccount != null) {
                        // Edit profile in the header and the Profile row both open
                        // SettingsDetail.Profile.
                        SettingsAccountHeader(
                            displayName = appState.displayName(activeAccount.accountIdHex),
                            npub = appState.shortNpub(activeAccount.accountIdHex),
                            accountIdHex = activeAccount.accountIdHex,
                            avatarUrl = appState.avatarUrl(activeAccount.accountIdHex),
                            onSwitchAccount = { showAccountSelector = true },
                            onShowProfileQr = { qrAccountId = activeAccount.accountIdHex },
                            onEditProfile = { onOpenDetail(SettingsDetail.Profile) },
                        )
                    }
                    SettingsRow(
                        title = stringResource(R.string.profile),
                        subtitle = stringResource(R.string.profile_settings_subtitle),
                        onClick = { onOpenDetail(SettingsDetail.Profile) },
                    )
                    SettingsRow(
                        title = stringResource(R.string.identity_and_keys),
                        subtitle = stringResource(R.string.identity_settings_subtitle),
                        onClick = { onOpenDetail(SettingsDetail.Identity) },
                    )
                    SettingsRow(
                        title = stringResource(R.string.relays),
                        subtitle = stringResource(R.string.relays_settings_subtitle),
                        onClick = { onOpenDetail(SettingsDetail.Relays) },
                    )
                    SettingsRow(
                        title = stringResource(R.string.key_packages),
                        subtitle = stringResource(R.string.key_packages_settings_subtitle),
                        onClick = { onOpenDetail(SettingsDetail.KeyPackages) },
                    )
                }
            }

            item {
                SectionCard(title = stringResource(R.string.app_preferences)) {
                    SettingsRow(
                        title = stringResource(R.string.appearance),
                        subtitle = stringResource(R.string.appearance_settings_subtitle),
                        onClick = { onOpenDetail(SettingsDetail.Appearance) },
                    )
                    SettingsRow(
                        title = stringResource(R.string.data_and_storage),
                        subtitle = stringResource(R.string.data_and_storage_settings_subtitle),
                        onClick = { onOpenDetail(SettingsDetail.Data) },
                    )
                    SettingsRow(
                        title = stringResource(R.string.notifications),
                        subtitle = stringResource(R.string.notifications_settings_subtitle),
                        onClick = { onOpenDetail(SettingsDetail.Notifications) },
                    )
                    SettingsRow(
                        title = stringResource(R.string.security_and_privacy),
                        subtitle = stringResource(R.string.security_privacy_settings_subtitle),
                        onClick = { onOpenDetail(SettingsDetail.SecurityPrivacy) },
                    )
                }
            }

            item {
                // The donate entry is built by hand instead of with SectionCard. It applies its
                // own 12dp rounded border and panel color. The transparent ListItem lets the card
                // color show through.
                ElevatedCard(
                    modifier =
                        Modifier.fillMaxWidth().amoledSurfaceBorder(RoundedCornerShape(12.dp)),
                    colors =
                        CardDefaults.elevatedCardColors(
                            containerColor = sectionPanelColor(),
                        ),
                ) {
                    ListItem(
                        headlineContent = {
                            SettingsDonateHeadline()
                        },
                        supportingContent = {
                            SettingsDonateSupporting()
                        },
                        modifier =
                            Modifier
                                .clickable { onOpenDetail(SettingsDetail.Donate) },
                        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                    )
                }
            }

            item {
                SectionCard(title = stringResource(R.string.app_updates)) {
                    // A tap only launches the check. The subtitle reads appState.appUpdateInfo
                    // again whenever that value changes and the row recomposes.
                    AppUpdateSettingsRow(info = appState.appUpdateInfo) {
                        scope.launch {
                            appState.checkForAppUpdate(context)
                        }
                    }
                }
            }

            item {
                SettingsHomeFooter()
            }
        }
    }

    // The sheets are placed after the Scaffold, and each one is driven by its own flag or nullable
    // id.
    qrAccountId?.let { accountId ->
        ProfileQrSheet(
            appState = appState,
            accountIdHex = accountId,
            onDismiss = { qrAccountId = null },
        )
    }

    if (showAccountSelector) {
        // Adding an account clears the selector flag before it sets the add-identity flag, so the
        // selector sheet is replaced instead of both sheets being shown.
        AccountSelectorSheet(
            appState = appState,
            onDismiss = { showAccountSelector = false },
            onAddAccount = {
                showAccountSelector = false
                showAddIdentity = true
            },
            onBackToChats = onBackToChats,
        )
    }

    if (showAddIdentity) {
        AddIdentitySheet(
            appState = appState,
            onDismiss = { showAddIdentity = false },
        )
    }
}

/**
 * The shared border rule for settings rows. It is applied before clickable in every row here, so
 * the clip also bounds the click ripple.
 */
@Composable
fun Modifier.settingsRowAmoledSurfaceBorder(shape: Shape = RoundedCornerShape(12.dp)): Modifier {
    // When the local is true, the modifier comes back unchanged, with no clip and no border of its
    // own. Rows outside that context get both.
    if (LocalSettingsRowsInsideSectionCard.current) {
        return this
    }
    // The clip comes first so that content added later in the chain, such as the ripple, is cut to
    // the same shape as the border.
    return this.clip(shape).amoledSurfaceBorder(shape)
}

/**
 * A single-choice row with only a title. It uses plain clickable, so it has no selection
 * semantics, and the check icon marks the chosen option visually.
 */
@Composable
fun SelectableSettingsRow(title: String, selected: Boolean, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(title) },
        modifier =
            Modifier
                .settingsRowAmoledSurfaceBorder()
                .clickable(onClick = onClick),
        trailingContent = {
            if (selected) {
                // The icon is drawn only when selected; an unselected row has no trailing content.
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = stringResource(R.string.selected),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}

/**
 * Like SelectableSettingsRow, but with a subtitle. It uses selectable with the RadioButton role,
 * so the selected state is also exposed to accessibility services.
 */
@Composable
fun SelectableSettingsRowWithSubtitle(
    title: String,
    subtitle: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant) },
        modifier =
            Modifier
                .settingsRowAmoledSurfaceBorder()
                .selectable(
                    selected = selected,
                    onClick = onClick,
                    role = Role.RadioButton,
                ),
        trailingContent = {
            if (selected) {
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = stringResource(R.string.selected),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}

/**
 * The row itself is not clickable; only the Switch reports changes through onCheckedChange. A null
 * subtitle leaves out the second line.
 */
@Composable
fun SettingsSwitchRow(
    title: String,
    subtitle: String?,
    checked: Boolean,
    enabled: Boolean = true,
    busy: Boolean = false,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .settingsRowAmoledSurfaceBorder(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text column takes all the remaining width, which pushes the switch or spinner to the
        // end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            if (subtitle != null) {
                Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // While busy, a spinner replaces the switch, so the value cannot be toggled and enabled
        // has no effect until busy is false again.
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                strokeWidth = 2.dp,
            )
        } else {
            Switch(
                checked = checked,
                enabled = enabled,
                onCheckedChange = onCheckedChange,
            )
        }
    }
}

/**
 * A navigation row with a subtitle. The subtitle is cut to one line with an ellipsis, so long text
 * cannot change the row height.
 */
@Composable
fun SettingsRow(title: String, subtitle: String, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = {
            Text(
                subtitle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        modifier =
            Modifier
                .settingsRowAmoledSurfaceBorder()
                .clickable(onClick = onClick),
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}

/**
 * The branches are checked in order, and the first match picks the subtitle.
 */
@Composable
private fun AppUpdateSettingsRow(info: AppUpdateInfo, onClick: () -> Unit) {
    val latest = info.latestVersion
    val subtitle =
        when {
            // An unknown latest version wins over every other case, even if isUpdateAvailable is
            // true, because there is no version to show.
            latest == null -> stringResource(R.string.app_update_settings_unknown, info.installedVersion)
            // With a known latest version but no update available, the row shows only the
            // installed version.
            !info.isUpdateAvailable ->
                stringResource(R.string.app_update_settings_current, info.installedVersion)
            // When an update is available and the gap is known, the count variant is used.
            // Example: releasesBehind = 3 fills the string with the installed version, the latest
            // version and 3. If releasesBehind is null, the plain available text is used.
            info.releasesBehind != null ->
                stringResource(
                    R.string.app_update_settings_available_with_count,
                    info.installedVersion,
                    latest,
                    info.releasesBehind,
                )
            else ->
                stringResource(
                    R.string.app_update_settings_available,
                    info.installedVersion,
                    latest,
                )
        }
    // The row starts a check on tap in every state, including when the installed version is
    // already current.
    SettingsRow(
        title = stringResource(R.string.app_update_settings_title),
        subtitle = subtitle,
        onClick = onClick,
    )
}
