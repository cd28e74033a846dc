/*
 * Hosts a full-screen web page whose address comes from the launching intent under
 * ADROP_QUEST_DESTINATION_URL, keeping a spinner up until the page is ready. When the main frame
 * first finishes, the page-finished handler mutes the console, installs a window.bridge object
 * whose promises are answered through this activity's callHandler, and asks the UI-thread executor
 * to reveal the web view. A five-second timer started in onResume also reveals it if neither a
 * finish nor a main-frame error has been seen, and onStop cancels that timer. Links to hosts
 * outside the allowed pattern go to handleUrl, and file inputs are answered through an
 * activity-result launcher.
 */
package io.adrop.ads.banner

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsetsController
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import io.adrop.ads.AdropInternal
import io.adrop.ads.R
import io.adrop.ads.helper.UrlUtils
import java.net.URISyntaxException
import java.util.Timer
import java.util.TimerTask

internal class AdropQuestActivity : AppCompatActivity() {
    companion object {
        /**
         * Delivers the picked file to the page. A cancelled result or one without data is sent as
         * null, which tells the WebView that nothing was chosen. The callback is then cleared, so
         * each chooser request is answered only once.
         */
        private fun onFileChooserResult(activity: AdropQuestActivity, result: ActivityResult) {
            var results: Array<Uri>? = null
            if (result.resultCode == Activity.RESULT_OK) {
                val uri = result.data?.data
                if (uri != null) {
                    results = arrayOf(uri)
                }
            }
            activity.filePathCallback?.onReceiveValue(results)
            activity.filePathCallback = null
        }
    }

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    /**
     * Stays empty when the intent has no destination extra, and onCreate then loads that empty
     * string.
     */
    private var destinationUrl = ""
    /**
     * Pending chooser callback: onShowFileChooser sets it and onFileChooserResult consumes it.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    private inner class AdropQuestWebChromeClient : WebChromeClient() {

        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            // Returning false without params leaves the chooser request to the WebView's default
            // handling.
            val params = fileChooserParams ?: return false

            val mimeTypes = params.acceptTypes

            try {
                val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    if (mimeTypes.size > 1) {
                        putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
                    }
                    type = if (mimeTypes.size == 1) mimeTypes[0] else "*/*"
                }

                // Stored before launching, so onFileChooserResult can answer it after the picker
                // closes. If building or launching throws, false is returned.
                this@AdropQuestActivity.filePathCallback = filePathCallback

                filePickerLauncher.launch(intent)
            } catch (e: Exception) {
                return false
            }
            return true
        }
    }

    /**
     * Registered as a property initializer so that registration happens before the activity
     * starts, as the AndroidX result API requires.
     */
    private val filePickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onFileChooserResult(this, it)
        }

    /**
     * The page's bridge script calls this on a WebView background thread, not the UI thread. Only
     * the getAppVersion signature gets an answer, so promises for any other signature stay
     * pending.
     */
    @JavascriptInterface
    fun callHandler(requestId: String, sig: String) {
        if (sig == "getAppVersion") {
            // android/1.3.16/{versionName}
            val appVersion = buildString {
                append("android/1.3.16/")
                // On Tiramisu and later the flags overload is used. If either lookup throws, the
                // version becomes unknown.
                val version: String = try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        val info = packageManager.getPackageInfo(
                            packageName,
                            PackageManager.PackageInfoFlags.of(0)
                        )
                        info.versionName
                    } else {
                        val info = packageManager.getPackageInfo(packageName, 0)
                        info.versionName
                    }
                } catch (e: Exception) {
                    "unknown"
                }
                append(version)
            }

            // the request id comes from the page, so it is escaped before going into the script
            val safeRequestId = requestId.replace("\\", "\\\\").replace("'", "\\'")
            // Produces, for example, window.bridge._receiveResult('req_123',
            // '<prefix><versionName>'). In the bridge script this resolves the matching promise
            // and then deletes it.
            val script =
                String.format("window.bridge._receiveResult('%s', '%s')", safeRequestId, appVersion)

            // The WebView may only be touched on the UI thread, so the script is posted there
            // rather than run on the interface thread.
            webView.post {
                evaluateScript(script)
            }
        }
    }

    /**
     * Lets the page dismiss the activity.
     */
    @JavascriptInterface
    fun close() {
        finish()
    }

    /**
     * Back first walks the page history and leaves the activity only when there is nothing left to
     * go back to.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_adrop_quest)

        progressBar = findViewById(R.id.adrop_quest_loading)
        webView = findViewById(R.id.adrop_quest_webview)

        destinationUrl = intent.getStringExtra("ADROP_QUEST_DESTINATION_URL") ?: ""

        // 상태 바 색상
        window.statusBarColor = Color.WHITE
        // On R and later the insets controller requests dark status-bar icons on the white bar.
        // Older releases get the same look through the legacy visibility flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        with(webView) {
            with(settings) {
                // JavaScript and DOM storage are needed by the bridge script and the page.
                // textZoom 100 pins text at its designed size.
                javaScriptEnabled = true
                mediaPlaybackRequiresUserGesture = false
                domStorageEnabled = true
                allowFileAccess = true
                allowContentAccess = true
                textZoom = 100

                // Force dark is off on Q and later, so the page keeps its own colors against the
                // white background.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    forceDark = WebSettings.FORCE_DARK_OFF
                }
            }

            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)

                    // These console overrides run after every finished load, later navigations
                    // included, because they come before the one-time check.
                    view?.evaluateJavascript("""console.log = function() {};""", null)
                    view?.evaluateJavascript("""console.error = function() {};""", null)
                    view?.evaluateJavascript("""console.warn = function() {};""", null)

                    // Only the first finish, and only when no main-frame error has come before it,
                    // installs the bridge and reveals the view.
                    if (pageFinished || errorReceived) {
                        return
                    }
                    pageFinished = true

                    // The bridge keeps one promise per request id in _promises and passes only the
                    // id and signature to window.Android. _receiveResult resolves and deletes that
                    // entry. The name and payload arguments are never sent on.
                    this@with.evaluateJavascript(
                        """
                        (function () {
                    window.bridge = {
                        _promises: {},
                        callHandler: function(name, sig, payload) {
                            return new Promise((resolver, reject) => {
                                const requestId = "req_" + Date.now()
                                window.bridge._promises[requestId] = { resolver, reject }
                                
                                window.Android.callHandler(requestId, sig)
                            })
                        },
                        _receiveResult: function(requestId, result) {
                            if (window.bridge._promises[requestId]) {
                                window.bridge._promises[requestId].resolver(result)
                                delete window.bridge._promises[requestId]
                            }
                        }
                    };})()
                    """.trimIndent(),
                        null
                    )

                    scheduleShowWebView()
                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    super.onReceivedError(view, request, error)
                    // A failed image or script leaves the page to finish loading.
                    if (request?.isForMainFrame != true || pageFinished || errorReceived) {
                        return
                    }
                    // Once set, this flag stops both onPageFinished and the timer task from going
                    // any further.
                    errorReceived = true
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    // A URL without a host, such as about:blank, stays in the WebView.
                    val host = request?.url?.host
                        ?: return false
                    // The bare domain or any subdomain matching the pattern loads inside the
                    // WebView. Every other host goes to handleUrl, whose result decides whether
                    // the WebView drops the load.
                    return if (Regex("^([a-zA-Z0-9-]+\\.)*sdkvendor\\.example$").matches(host)) {
                        false
                    } else {
                        this@AdropQuestActivity.handleUrl(request.url.toString())
                    }
                }

                // This string overload is only called on releases before N, and it keeps the
                // default behaviour.
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    return super.shouldOverrideUrlLoading(view, url)
                }
            }

            webChromeClient = AdropQuestWebChromeClient()

            // Exposes callHandler and close to page scripts as window.Android, the name the bridge
            // script calls.
            addJavascriptInterface(this@AdropQuestActivity, "Android")

            setBackgroundColor(Color.WHITE)

            loadUrl(destinationUrl)
        }
    }

    /**
     * These two flags are only ever set, never reset. A resumed activity therefore does not rearm
     * the timer once either flag is set, while a recreated instance starts again from false.
     */
    private var pageFinished = false
    private var errorReceived = false
    private var pageLoadTimer: Timer? = null

    /**
     * Runs on the Timer's own thread, so it only reads the flags and hands the reveal to the
     * UI-thread executor.
     */
    private class StartPageLoadTimerTask(private val activity: AdropQuestActivity) : TimerTask() {
        override fun run() {
            if (activity.pageFinished || activity.errorReceived) {
                return
            }
            activity.scheduleShowWebView()
        }
    }

    override fun onResume() {
        super.onResume()

        // Each resume before the page is ready restarts the 5000 ms wait. Any earlier timer is
        // cancelled first, so only one wait is ever pending.
        if (pageFinished || errorReceived) {
            return
        }

        pageLoadTimer?.cancel()
        pageLoadTimer = Timer().apply {
            schedule(StartPageLoadTimerTask(this@AdropQuestActivity), 5000)
        }
    }

    override fun onStop() {
        super.onStop()

        // Stopping drops the wait, and onResume rearms it if the page is still not ready.
        pageLoadTimer?.cancel()
        pageLoadTimer = null
    }

    private fun showWebView() {
        progressBar.visibility = View.GONE
        webView.visibility = View.VISIBLE
    }

    /**
     * Any exception from evaluateJavascript is ignored. In that case the page's pending promise
     * simply never resolves.
     */
    private fun evaluateScript(script: String) {
        try {
            webView.evaluateJavascript(script, null)
        } catch (_: Exception) {
        }
    }

    /**
     * Returns true when the link was handed off, or false to let the WebView try loading it
     * itself. Network and javascript URLs go to an outside viewer, intent URLs are started or sent
     * to their store page, and other schemes get a plain VIEW intent.
     */
    private fun handleUrl(url: String): Boolean {
        if (URLUtil.isNetworkUrl(url) || URLUtil.isJavaScriptUrl(url)) {
            // open outside the app, falling back when no activity can handle it
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } catch (_: Exception) {
                UrlUtils.openFallback(this, url)
            }
            return true
        }

        // If parsing fails, the URL is left to the WebView.
        val uri = try {
            Uri.parse(url)
        } catch (_: Exception) {
            return false
        }

        when (uri.scheme) {
            "intent" -> {
                val intent = try {
                    Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                } catch (_: URISyntaxException) {
                    return false
                }
                // BROWSABLE is added and the explicit component and selector are cleared. This way
                // the intent can only reach activities that accept browsable links, not a
                // component named inside the URL.
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                intent.component = null
                intent.selector = null

                try {
                    startActivity(intent)
                    return true
                } catch (_: ActivityNotFoundException) {
                }

                if (!intent.`package`.isNullOrBlank()) {
                    try {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=${intent.`package`}"),
                            )
                        )
                        return true
                    } catch (_: ActivityNotFoundException) {
                    }
                }

                // False lets the WebView attempt the intent URL itself.
                return false
            }
        }

        // Any other scheme, such as mailto or tel, goes to a VIEW intent. The result is false if
        // no activity can open it.
        return try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Called from the page-finished handler and from the timer thread. The executor moves
     * showWebView onto the UI thread, where view visibility may be changed.
     */
    private fun scheduleShowWebView() {
        val client = AdropInternal.getInstance()
        client.uiThreadExecutor.execute {
            showWebView()
        }
    }
}
