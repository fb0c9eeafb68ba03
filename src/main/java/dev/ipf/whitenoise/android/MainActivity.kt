/*
 * Runs the settings part of the app. It builds one app state per activity instance from the
 * installed version name and makes sure at least one account exists. It then shows either the
 * settings screens or the diagnostics screen inside a theme that reads the same state.
 */
package dev.ipf.whitenoise.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.navigation.SettingsDetail
import dev.ipf.whitenoise.android.ui.settings.DiagnosticsScreen
import dev.ipf.whitenoise.android.ui.settings.SettingsScreen
import dev.ipf.whitenoise.android.ui.theme.WhiteNoiseTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null versionName becomes an empty string, which is then what the diagnostics screen
        // shows.
        val appState = WhiteNoiseAppState(packageManager.getPackageInfo(packageName, 0).versionName.orEmpty())
        // First start: the rest of the app would create or import an identity here.
        if (appState.accounts.isEmpty()) appState.createIdentity()
        setContent {
            WhiteNoiseTheme(appState) {
                // Both navigation values are saveable, so they survive recreation. Detail is kept
                // while diagnostics shows, so closing diagnostics lands on the same detail screen.
                var detail by rememberSaveable { mutableStateOf<SettingsDetail?>(null) }
                var showDiagnostics by rememberSaveable { mutableStateOf(false) }
                if (showDiagnostics) {
                    DiagnosticsScreen(appState, onBack = { showDiagnostics = false })
                } else {
                    SettingsScreen(
                        appState,
                        onBackToChats = ::finish,
                        onOpenDiagnostics = { showDiagnostics = true },
                        detail = detail,
                        onDetailChange = { detail = it },
                    )
                }
            }
        }
    }
}
