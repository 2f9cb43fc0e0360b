/*
 * Drives MainActivity under Robolectric, building it lazily on first use, clicking views and
 * feeding gallery results through shadows, then idling the main looper so posted work runs. Tests
 * check the current destination, the latest toast and the payment flag; picture picks wait on the
 * spinner while the cloud calls run on other threads.
 */
package com.gallabex.katong

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import androidx.navigation.Navigation
import com.github.dhaval2404.imagepicker.ImagePicker
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URL
import javax.imageio.ImageIO
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val activity by lazy { Robolectric.setupActivity(MainActivity::class.java) }
    /**
     * Evaluated again on each access, so after navigation it gives the new top of the back stack;
     * the !! fails the test if the stack is empty.
     */
    private val entry get() = Navigation.findNavController(activity, R.id.nav_host_fragment).currentBackStackEntry!!
    private val page get() = entry.destination.id
    private val spinner get() = activity.findViewById<View?>(R.id.spin_kit3)
    private lateinit var gallery: Intent

    private fun idle() = shadowOf(activity.mainLooper).idle()

    // Presses the button; the gallery intent it started, if any.
    private fun press(id: Int): Intent? {
        activity.findViewById<View>(id).performClick()
        idle()
        // Null when the click started no activity for result, which is what ends the counting
        // sequences below.
        return shadowOf(activity).nextStartedActivityForResult?.intent
    }

    /**
     * Answers the intent saved by the last pickPicture; calling pick before any pickPicture
     * throws, since gallery is lateinit.
     */
    private fun pick(resultCode: Int, data: Intent?) = shadowOf(activity).receiveResult(gallery, resultCode, data)

    private fun picture(format: String) = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), format, it) }.toByteArray()

    // Picks a picture of these bytes and waits for the cloud call to end.
    private fun pickPicture(bytes: ByteArray, meanwhile: () -> Unit = {}): Uri {
        val uri = Uri.parse("content://media/images/" + bytes.size)
        shadowOf(activity.contentResolver).registerInputStream(uri, bytes.inputStream())
        gallery = press(R.id.yourButton3)!!
        pick(Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(View.VISIBLE, spinner!!.visibility)
        meanwhile()
        // Up to 600 rounds of 50 ms, about 30 seconds, idling each time so results posted from
        // other threads reach the UI; rounds do nothing once the spinner is hidden.
        for (i in 1..600) if (spinner?.visibility == View.VISIBLE) {
            Thread.sleep(50)
            idle()
        }
        return uri
    }

    @Test
    fun startShowsPage3WithBarAndIntro() {
        assertEquals(R.id.navigation_notifications, page)
        assertTrue(activity.isShowing())
        val webView = activity.findViewById<WebView>(R.id.yourWebView3)
        assertEquals("file:///android_asset/json/yasuo/index3.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
    }

    @Test
    fun settingButtonOpensSettings() {
        press(R.id.button_setting2)
        assertEquals(R.id.settingFragment, page)
    }

    @Test
    fun unpaidUserHasTwoTriesThenPayPage() {
        // generateSequence stops at the first null, so the count is how many presses opened the
        // gallery before one did not.
        assertEquals(2, generateSequence { press(R.id.yourButton3) }.count())
        assertEquals(R.id.payFragment, page)
    }

    @Test
    fun paidUserHasEighteenTriesThenIsUnpaid() {
        SharePayed.putString("payed", "1", RuntimeEnvironment.getApplication())
        // With payed set to 1 the limit is 18 presses, after which the flag reads 0.
        assertEquals(18, generateSequence { press(R.id.yourButton3) }.count())
        assertEquals(R.id.payFragment, page)
        assertEquals("0", SharePayed.getString("payed", activity))
    }

    @Test
    fun pickedPictureOpensItsAnimePortrait() {
        for (format in listOf("png", "jpeg")) {
            val bytes = picture(format)
            val uri = pickPicture(bytes)
            assertEquals(R.id.shangseFragment, page)
            assertEquals(uri.toString(), entry.arguments!!.getString("old"))
            // Reading the new URL must give back exactly the bytes that were picked.
            assertArrayEquals(bytes, URL(entry.arguments!!.getString("new")).readBytes())
            activity.onBackPressed()
            idle()
        }
    }

    @Test
    fun failedPickOrCallShowsItsToast() {
        pickPicture("no picture".toByteArray())
        assertEquals(View.GONE, spinner!!.visibility)
        assertEquals("图片不符合要求，请选择有人像的jpg、png图片", ShadowToast.getTextOfLatestToast())
        // The toast must match what getError gives for an intent without an error extra.
        pick(ImagePicker.RESULT_ERROR, Intent())
        assertEquals(ImagePicker.getError(Intent()), ShadowToast.getTextOfLatestToast())
        pick(Activity.RESULT_CANCELED, null)
        assertEquals("Task Cancelled", ShadowToast.getTextOfLatestToast())
        // Leaving for settings mid-call and then waiting 3 seconds checks that the late result
        // does not navigate away from settings.
        pickPicture(picture("png")) { press(R.id.button_setting2); Thread.sleep(3000); idle() }
        assertEquals(R.id.settingFragment, page)
    }
}
