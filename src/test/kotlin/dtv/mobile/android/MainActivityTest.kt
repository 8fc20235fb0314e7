/*
 * Drives the launched main activity under Robolectric with native graphics mode, so drawing the
 * window produces real pixels that can be sampled. Each test calls start() from the AppTest base
 * and then checks labels on screen. One test samples the rendered brightness to tell the light
 * theme from the dark one. Pausing, stopping and destroying a controller before a second start()
 * checks what a restart keeps.
 */
package dtv.mobile.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import dtv.mobile.AppTest
import dtv.mobile.Ui
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest : AppTest() {
    /** Brightness of the window's background near its bottom edge, 0..255. */
    private fun backgroundBrightness(activity: MainActivity): Int {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Samples the horizontal middle, 20 pixels above the bottom edge, and averages the three
        // channels; pure white (255, 255, 255) gives 255 and pure black gives 0, so the thresholds
        // 200 and 60 below separate the two themes.
        val pixel = bitmap.getPixel(view.width / 2, view.height - 20)
        return (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3
    }

    @Test
    fun startsOnHomeWithItsTopBar() {
        start()
        for (text in listOf("DTV", "搜索", "局域网同步", "日夜模式", "登录", "斗鱼", "虎牙", "抖音", "哔哩哔哩", "还没有关注的主播")) {
            assertTrue("$text missing from ${Ui.texts()}", Ui.has(text))
        }
        // The home screen must carry no "返回" label, since the search screen below leaves through
        // that label.
        assertTrue(Ui.nodes().none { Ui.run { it.label() } == "返回" })
    }

    @Test
    fun dayNightFlipsTheThemeAndTheChoiceSurvivesARestart() {
        val controller = start()
        assertTrue(backgroundBrightness(controller.get()) > 200)
        Ui.click("日夜模式")
        assertTrue(backgroundBrightness(controller.get()) < 60)
        controller.pause().stop().destroy()

        // The activity was destroyed, so a dark background on this fresh start shows the theme
        // choice is persisted and not held only in the old activity.
        val restarted = start()
        assertTrue(backgroundBrightness(restarted.get()) < 60)
        Ui.click("日夜模式")
        assertTrue(backgroundBrightness(restarted.get()) > 200)
    }

    @Test
    fun choosingEachPlatformShowsItsScreen() {
        start()
        val firstCategory = mapOf("斗鱼" to "英雄联盟", "虎牙" to "英雄联盟", "抖音" to "王者荣耀", "哔哩哔哩" to "英雄联盟")
        for ((platform, category) in firstCategory) {
            Ui.click(platform)
            Ui.waitUntil { Ui.has("当前:") && Ui.has(category) && Ui.has("${category}主播1") }
            assertTrue(Ui.has("开启简洁模式"))
        }
    }

    @Test
    fun searchAndSyncOpenTheirScreensAndBackReturnsHome() {
        val controller = start()
        Ui.click("搜索")
        assertTrue(Ui.texts().toString(), Ui.has("搜索主播名或房间号"))
        Ui.click("返回")
        assertTrue(Ui.has("还没有关注的主播"))

        Ui.click("局域网同步")
        assertTrue(Ui.has("导出到其他设备"))
        // Leaves through the activity's back dispatcher instead of a label; after a 500 ms idle no
        // "返回" label may remain anywhere.
        controller.get().onBackPressedDispatcher.onBackPressed()
        Ui.idle(500)
        assertTrue(Ui.has("还没有关注的主播"))
        assertEquals(0, Ui.texts().count { it == "返回" })
    }
}
