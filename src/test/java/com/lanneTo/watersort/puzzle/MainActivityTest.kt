/*
 * Runs MainActivity under Robolectric and checks how its game WebView is set up and fed. Each test
 * calls the WebView client's request interception directly with a built GET request, then compares
 * the returned MIME type and body with the bundled assets. The tests check that the window is full
 * screen and that the first URL loaded sits on the local host. They also check that unknown paths
 * and other hosts get null, which leaves those loads to the WebView itself.
 */
package com.lanneTo.watersort.puzzle

import android.net.Uri
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new test-class instance for each test method, so every test gets its own
     * freshly set-up activity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val web: WebView = activity.findViewById(R.id.gameView)

    /**
     * Returns null whenever the client declines a request, so callers use !! to fail fast on
     * expected hits.
     */
    private fun serve(url: String) = shadowOf(web).webViewClient.shouldInterceptRequest(web, object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    private fun asset(name: String) = activity.assets.open(name).readBytes().decodeToString()

    @Test
    fun startsFullScreenAndServesThePageFromAssets() {
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        val url = shadowOf(web).lastLoadedUrl
        assertEquals("https://mylocalhost.com/Game/index.html", url)
        val page = serve(url)!!
        assertEquals("text/html", page.mimeType)
        assertEquals(asset("Game/index.html"), page.data.readBytes().decodeToString())
    }

    @Test
    fun servesEachConfiguredFileWithItsType() {
        for ((file, type) in listOf("style.css" to "text/css", "game.js" to "application/x-javascript")) {
            val response = serve("https://mylocalhost.com/Game/$file")!!
            assertEquals(type, response.mimeType)
            assertEquals(asset("Game/$file"), response.data.readBytes().decodeToString())
        }
        // The JSON body is checked against a literal string, not read from the assets.
        val json = serve("https://mylocalhost.com/Game/settings.json")!!
        assertEquals("text/plain", json.mimeType)
        assertEquals("{\"title\":\"Water Sort Puzzle\"}", json.data.readBytes().decodeToString())
    }

    @Test
    fun leavesUnknownPathsAndOtherHostsToTheWebView() {
        // Both parts are needed: the first URL has the known host but a file not on the list, and
        // the second has a known file on another host.
        assertNull(serve("https://mylocalhost.com/Game/missing.png"))
        assertNull(serve("https://example.com/Game/index.html"))
    }
}
