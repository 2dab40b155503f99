/*
 * Runs a web game inside a full-screen WebView and serves its pages from the app's assets rather
 * than the network. onCreate first decodes a Base64 JSON map from an asset into gameConfigInfo,
 * then sets up the WebView and loads a page on a fixed host. This order matters because the
 * request interceptor reads that map. For each request to that host, the path is looked up in the
 * map to find the real asset name, and that asset is returned with a MIME type picked from the
 * requested name. Any other request, unmapped path or asset that fails to open falls back to the
 * WebView's default loading.
 */
package com.lanneTo.watersort.puzzle

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.Window
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdView
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

class MainActivity : AppCompatActivity() {
    private lateinit var mygameWeb: WebView
    private lateinit var gameConfigInfo: JSONObject
    /**
     * Asset name, under Game/, of the Base64-encoded JSON that maps requested paths to real asset
     * names.
     */
    private val config = "tQVb4crN"
    private var adView: AdView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.requestFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_main)

        // This must run before setupWebView, because the interceptor reads the lateinit
        // gameConfigInfo and would throw if it were still unset.
        loadGameConfig("Game/${config}")

        setupWebView()

    }

    private fun setupWebView(){
        mygameWeb = findViewById<WebView>(R.id.gameView)
        mygameWeb.settings.domStorageEnabled = true

        mygameWeb.settings.databaseEnabled = true

        mygameWeb.settings.javaScriptEnabled = true

        mygameWeb.settings.allowContentAccess = true

        mygameWeb.settings.allowFileAccess = true

        mygameWeb.settings.allowFileAccessFromFileURLs = true

        mygameWeb.webChromeClient = WebChromeClient()

        // Every resource request passes through this client, and a null from delegateWithConfig
        // hands the request to the default handling.
        mygameWeb.webViewClient = object : WebViewClient() {
            @SuppressLint("NewApi")
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                return delegateWithConfig(request) ?: super.shouldInterceptRequest(view, request)
            }
        }

        // For mapped paths this host is never contacted, because each request is answered from
        // assets.
        mygameWeb.loadUrl(
            "https://mylocalhost.com/Game/index.html"
        )
    }

    fun delegateWithConfig(request: WebResourceRequest?):WebResourceResponse?{
        // A null request yields the string "null", which fails the host check below.
        val url = request?.url.toString()

        if (!url.contains("https://mylocalhost.com/")){
            return null
        }

        // strip the 24-character "https://mylocalhost.com/" prefix
        // Only "%20" is turned back into a space, so other percent escapes stay as they are and
        // config keys must match them.
        val fullName = url.substring(24).replace("%20", " ")

        var result: InputStream

        var realName:String

        try {
            realName = gameConfigInfo.getString(fullName)
        } catch (e: Exception) {
            return null
        }

        val suffix = fullName.split(".").last()

        result = try {
            assets.open("Game/${realName}")
        } catch (e: IOException) {
            return null
        }

        // JSON bodies are read fully into memory so they can be cut at the marker, then re-encoded
        // with the platform default charset.
        if (suffix == "json") {
            try {
                // only the part before the marker is served
                val content = result.bufferedReader().use {
                    it.readText()
                }.split("CY_INDENTI_RIN")[0].toByteArray()
                result = ByteArrayInputStream(content)
            } catch (e: IOException) {
                return null
            }
            return WebResourceResponse("text/plain", "UTF-8", result)
        }

        // After the html check, the branches test substrings of the whole name in order, and the
        // first match wins, so lib.js.map contains .js and is served as JavaScript.
        return when  {
            suffix == "html" -> {
                WebResourceResponse("text/html", "UTF-8", result)
            }
            fullName.contains(".css") ->{
                WebResourceResponse("text/css", "UTF-8", result)
            }

            fullName.contains(".png") ->{
                WebResourceResponse("image/png", "UTF-8", result)
            }

            fullName.contains(".js") ->{
                WebResourceResponse("application/x-javascript", "UTF-8", result)
            }

            fullName.contains(".jpg") ->{
                WebResourceResponse("image/jpg", "UTF-8", result)
            }

            fullName.contains(".jpeg") ->{
                WebResourceResponse("image/jpeg", "UTF-8", result)
            }

            fullName.contains(".ico") ->{
                WebResourceResponse("image/png", "UTF-8", result)
            }
            fullName.contains(".mp3") ->{
                WebResourceResponse("audio/x-mpeg", "UTF-8", result)
            }
            fullName.contains(".json") ->{
                WebResourceResponse("text/plain", "UTF-8", result)
            }
            else ->{
                WebResourceResponse("text/plain", "UTF-8", result)
            }
        }
    }


    /**
     * Reads the whole asset as Base64 text and decodes it as UTF-8 JSON. A missing asset or
     * malformed Base64 or JSON throws out of onCreate.
     */
    @OptIn(ExperimentalEncodingApi::class)
    fun loadGameConfig(configPath: String){

        val configData = assets.open(configPath).bufferedReader().use {
            it.readText()
        }

        // The decoded mapping is written to the log under the tag cc_log before it is parsed.
        Log.i("cc_log", Base64.decode(configData).decodeToString())

        gameConfigInfo = JSONObject(Base64.decode(configData).decodeToString())

    }

}
