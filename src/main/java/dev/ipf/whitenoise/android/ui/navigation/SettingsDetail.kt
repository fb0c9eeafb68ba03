/*
 * Names each detail screen that settings can open; MainActivity keeps the current one in saveable
 * state.
 */
package dev.ipf.whitenoise.android.ui.navigation

enum class SettingsDetail { Appearance, FontSize, Data, Profile, Identity, Relays, KeyPackages, Notifications, SecurityPrivacy, Donate }
