/*
 * Checks the pure rules without a device. It tests npub encoding against the NIP-19 example key,
 * and the feed parser on older, unlisted, current, unreadable and absent input.
 */
package dev.ipf.whitenoise.android

import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.updates.AppUpdateInfo
import dev.ipf.whitenoise.android.updates.appUpdateInfoFromFeed
import org.junit.Assert.assertEquals
import org.junit.Test

class RulesTest {
    @Test
    fun npubOfTheNip19ExampleKey() {
        // The installed version passed in has no effect on npub.
        assertEquals(
            "npub180cvv07tjdrrgpa0j7j7tmnyl2yr6yr7l8j4s3evf6u64th6gkwsyjh6w6",
            WhiteNoiseAppState("1.0.0").npub("3bf0c63fcb93463407af97a5e5ee64fa883d107ef9e558472c4eb9aaaefa459d"),
        )
    }

    @Test
    fun updateCases() {
        // The tags are out of order and include 1.9.0 and 1.10.0, so a text sort would pick the
        // wrong latest.
        val feed = """[{"tag_name": "v1.9.0"}, {"tag_name": "v1.10.0"}, {"tag_name": "v1.2.0"}, {"tag_name": "v1.1.0"}]"""
        // Installed version in the feed and older; parts compare as numbers, so 1.10.0 is the latest.
        assertEquals(AppUpdateInfo("1.2.0", "1.10.0", true, 2), appUpdateInfoFromFeed("1.2.0", feed))
        // Not in the feed: the count is unknown.
        assertEquals(AppUpdateInfo("1.3.0", "1.10.0", true, null), appUpdateInfoFromFeed("1.3.0", feed))
        // The installed version equals the latest, so there is no update and zero releases behind.
        assertEquals(AppUpdateInfo("1.10.0", "1.10.0", false, 0), appUpdateInfoFromFeed("1.10.0", feed))
        // Unreadable or absent feeds give only the installed version.
        assertEquals(AppUpdateInfo("1.2.0"), appUpdateInfoFromFeed("1.2.0", "<html>not found</html>"))
        assertEquals(AppUpdateInfo("1.2.0"), appUpdateInfoFromFeed("1.2.0", null))
    }
}
