/*
 * Parses a release feed into what the update row shows: the newest tag, whether it is newer than
 * the installed version, and how many releases are newer.
 */
package dev.ipf.whitenoise.android.updates

import org.json.JSONArray

data class AppUpdateInfo(
    val installedVersion: String,
    val latestVersion: String? = null,
    val isUpdateAvailable: Boolean = false,
    val releasesBehind: Int? = null,
)

/** The feed is a JSON array of `{"tag_name": "v1.4.0"}`; without a readable one the latest is unknown. */
fun appUpdateInfoFromFeed(installedVersion: String, feed: String?): AppUpdateInfo {
    val versions =
        runCatching {
            // A null or non-array feed, or any entry without tag_name, throws here and makes the
            // whole list null.
            val releases = JSONArray(feed)
            List(releases.length()) { releases.getJSONObject(it).getString("tag_name").removePrefix("v") }
        }.getOrNull()
    /**
     * An empty array also has no maximum, which gives the plain result.
     */
    val latest = versions?.maxWithOrNull(::compareVersions) ?: return AppUpdateInfo(installedVersion)
    /**
     * releasesBehind is known only when the installed version appears in the feed. For example,
     * installed 1.2.0 against 1.9.0, 1.10.0, 1.2.0 and 1.1.0 gives 2.
     */
    return AppUpdateInfo(
        installedVersion = installedVersion,
        latestVersion = latest,
        isUpdateAvailable = compareVersions(latest, installedVersion) > 0,
        releasesBehind =
            versions.count { compareVersions(it, installedVersion) > 0 }
                .takeIf { versions.any { compareVersions(it, installedVersion) == 0 } },
    )
}

private fun compareVersions(a: String, b: String): Int {
    // Parts compare as numbers, and a non-number or missing part counts as 0. So 1.10 beats 1.9,
    // and 1.2 equals 1.2.0.
    val (x, y) = listOf(a, b).map { v -> v.removePrefix("v").split('.').map { it.toIntOrNull() ?: 0 } }
    return (0 until maxOf(x.size, y.size)).map { x.getOrElse(it) { 0 } - y.getOrElse(it) { 0 } }.firstOrNull { it != 0 } ?: 0
}
