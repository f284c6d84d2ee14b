/*
 * Robolectric tests of the activity's screens, plus two helpers that the bridge tests share.
 * portal() waits until the splash text is gone and finds the WebView in the window's view tree.
 * open() loads a url with the shadow set to run the page callbacks. The tests cover the splash and
 * its background colour in day and night mode, which urls leave the bridge trusted, and the retry
 * button after a main-frame error.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

const val APP_NAME = "My Application"

/**
 * Depth-first search of the view tree that returns the first WebView found, or null when there is
 * none.
 */
private fun findWebView(v: View): WebView? = when (v) {
    is WebView -> v
    is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findWebView(v.getChildAt(it)) }
    else -> null
}

/** Waits for MainActivity's splash to hand over to the portal and returns the portal's WebView. */
fun AndroidComposeTestRule<*, MainActivity>.portal(): WebView {
    // Waits up to five seconds, which covers the splash's 1500 ms delay.
    waitUntil(5000) { onAllNodes(hasText(APP_NAME)).fetchSemanticsNodes().isEmpty() }
    return findWebView(activity.window.decorView)!!
}

/** Loads [url] in the portal as a successful page load, so the page callbacks run. */
fun WebView.open(url: String) {
    // Must come before loadUrl so the shadow runs onPageStarted and the other client callbacks for
    // this load; the idle then runs anything they posted to the main thread.
    shadowOf(this).performSuccessfulPageLoadClientCallbacks()
    loadUrl(url)
    shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun backgroundPixel(): Int {
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        // Samples the pixel two in from the left at mid-height, beside the centred splash text, so
        // it shows the background alone.
        return bitmap.getPixel(2, view.height / 2)
    }

    @Test
    fun splashShowsThenPortalReplacesIt() {
        rule.onNode(hasText(APP_NAME)).assertExists()
        assertEquals(0xFFFFF8F6.toInt(), backgroundPixel())
        assertEquals(PORTAL_URL, shadowOf(rule.portal()).lastLoadedUrl)
    }

    @Test
    fun bridgeIsTrustedOnlyOnHttpsPagesOfTheTrustedHost() {
        val web = rule.portal()
        val bridge = shadowOf(web).getJavascriptInterface("HBNative") as HBNativeBridge
        assertTrue(web.settings.javaScriptEnabled)
        mapOf(
            PORTAL_URL to true,
            "https://shop.Trusted-Host.example/v" to true,
            "http://trusted-host.example/" to false,
            "https://xtrusted-host.example/" to false,
            "https://trusted-host.example.evil.test/" to false,
        ).forEach { (url, trusted) ->
            web.open(url)
            // The url is the assertion message, so a failure names its case. A mixed-case
            // subdomain passes, while http, a longer host name and the host used as a prefix of
            // another domain all fail.
            assertEquals(url, trusted, bridge.trusted)
        }
    }

    @Test
    fun mainFrameErrorShowsRetryAndRetryReloads() {
        val web = rule.portal()
        val retry = hasText("Retry")
        fun fail(mainFrame: Boolean) = rule.runOnUiThread {
            shadowOf(web).webViewClient.onReceivedError(web, request(mainFrame), error)
        }
        fail(mainFrame = false)
        rule.onNode(retry).assertDoesNotExist()
        fail(mainFrame = true)
        rule.onNode(retry).performClick()
        rule.onNode(retry).assertDoesNotExist()
        // A non-main-frame error must leave Retry hidden. After a main-frame error, the click
        // removes the button and reloads exactly once.
        assertEquals(1, shadowOf(web).reloadInvocations)
    }

    @Test
    @Config(qualifiers = "night")
    fun nightUsesTheDarkPalette() {
        assertEquals(0xFF261814.toInt(), backgroundPixel())
    }

    private val error = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "offline"
    }

    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(PORTAL_URL)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
