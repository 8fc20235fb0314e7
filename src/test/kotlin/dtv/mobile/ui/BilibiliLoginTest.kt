/*
 * Walks through the Bilibili QR login dialog. The first test runs the whole app and waits through
 * the scanned and confirmed states produced by the fake repository. The second test hosts the
 * dialog alone, over a repository that reports the first code as expired. It checks that
 * refreshing fetches a second code, which then completes the login.
 */
package dtv.mobile.ui

import androidx.compose.runtime.mutableStateOf
import dtv.mobile.AppTest
import dtv.mobile.Ui
import dtv.mobile.repo.BilibiliQrPollResult
import dtv.mobile.repo.BilibiliQrStatus
import dtv.mobile.repo.DtvRepository
import dtv.mobile.repo.fake.FakeDtvRepository
import dtv.mobile.state.AppState
import dtv.mobile.state.InMemorySubscriptionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BilibiliLoginTest : AppTest() {
    @Test
    fun aConfirmedQrLoginFlipsTheIconAndLogoutFlipsItBack() {
        start()
        Ui.click("登录")
        Ui.waitUntil { Ui.has("哔哩哔哩扫码登录") && Ui.has("登录二维码") && Ui.has("请使用哔哩哔哩 App 扫码") }
        // Each later poll state may take up to 10 seconds to appear.
        Ui.waitUntil(10_000) { Ui.has("已扫码，请在手机上确认") }
        Ui.waitUntil(10_000) { Ui.has("退出登录") }
        assertFalse(Ui.has("哔哩哔哩扫码登录"))
        Ui.click("退出登录")
        assertTrue(Ui.has("登录") && !Ui.has("退出登录"))
    }

    @Test
    fun anExpiredCodeSaysSoAndANewCodeCanStillLogIn() {
        val fake = FakeDtvRepository()
        var codes = 0
        // Everything is delegated to the fake except two things: each fetched code is counted, and
        // polling answers Expired while only one code has been fetched.
        val repo = object : DtvRepository by fake {
            override suspend fun fetchBilibiliQrCode() = fake.fetchBilibiliQrCode().also { codes++ }
            override suspend fun pollBilibiliQrCode(qrcodeKey: String) =
                if (codes == 1) BilibiliQrPollResult(BilibiliQrStatus.Expired, "二维码已过期") else fake.pollBilibiliQrCode(qrcodeKey)
        }
        val loggedIn = mutableStateOf(false)
        var open = true
        // The dialog's trailing lambda runs when it closes; setting open to false drops it from
        // the host and ends the wait below.
        host { if (open) BilibiliLoginDialog(AppState(repo, InMemorySubscriptionStore), loggedIn) { open = false } }
        Ui.waitUntil(10_000) { Ui.has("二维码已过期") }
        assertFalse(Ui.has("登录二维码"))
        Ui.click("刷新二维码")
        Ui.waitUntil(10_000) { !open }
        // Exactly two codes are fetched, the first and the refreshed one, and the cookie the
        // repository now holds must start with "SESSDATA=".
        assertEquals(2, codes)
        assertTrue(loggedIn.value)
        assertTrue(repo.getBilibiliCookie()!!.startsWith("SESSDATA="))
    }
}
