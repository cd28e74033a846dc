/*
 * Exercises AdropQuestActivity under Robolectric: opening it with a destination URL extra,
 * answering a JavaScript bridge call, routing link clicks, and handling page errors and file
 * inputs. open() builds and sets up the activity from an intent carrying
 * ADROP_QUEST_DESTINATION_URL, and request() is a minimal WebResourceRequest whose URL and
 * main-frame flag the tests choose. Link routing is checked by calling the web view client's
 * shouldOverrideUrlLoading directly and reading the next started activity from the shadow
 * application.
 */
package io.adrop.ads

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import io.adrop.ads.banner.AdropQuestActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdropQuestActivityTest : AdropTestBase() {
    private fun open(url: String): AdropQuestActivity {
        val intent = Intent(app, AdropQuestActivity::class.java).putExtra("ADROP_QUEST_DESTINATION_URL", url)
        return Robolectric.buildActivity(AdropQuestActivity::class.java, intent).setup().get()
    }

    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test fun loadsTheUrlAnswersTheAppVersionAndCloses() {
        val activity = open("https://quest.adrop.io/ch/event")
        val webView = activity.findViewById<WebView>(R.id.adrop_quest_webview)
        assertEquals("https://quest.adrop.io/ch/event", shadowOf(webView).lastLoadedUrl)
        // The request id holds a quote and a backslash, so the assertion below shows both escaped
        // inside the JavaScript string handed back to the page.
        activity.callHandler("req_1'\\", "getAppVersion")
        // The answer reaches the web view through the main looper, so it is idled before
        // lastEvaluatedJavascript is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("window.bridge._receiveResult('req_1\\'\\\\', 'android/1.3.16/2.420.1')", shadowOf(webView).lastEvaluatedJavascript)
        activity.close()
        assertTrue(activity.isFinishing)
    }

    @Test fun networkLinksOpenOutsideTheAppAndIntentLinksWithoutHandlerOpenTheStore() {
        val activity = open("https://quest.adrop.io/ch")
        val webView = activity.findViewById<WebView>(R.id.adrop_quest_webview)
        val client = shadowOf(webView).webViewClient
        // A URL on the quest host stays in the web view (false), while one on any other host is
        // consumed and opened by an outside ACTION_VIEW activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://quest.sdkvendor.example/next")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://shop.example/item")))
        val outside = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://shop.example/item", outside.action to outside.dataString)

        // Registering a resolver only for the store intent and turning on checkActivities means
        // ordinary web links no longer find an outside handler.
        val store = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.scanner"))
        shadowOf(app.packageManager).addResolveInfoForIntent(store, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.store"; name = "Store" }
        })
        shadowOf(app).checkActivities(true)
        // With no outside handler the link is opened in a new AdropQuestActivity that carries it
        // as its destination.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://shop.example/other")))
        val inApp = shadowOf(app).nextStartedActivity
        assertEquals(AdropQuestActivity::class.java.name, inApp.component?.className)
        assertEquals("https://shop.example/other", inApp.getStringExtra("ADROP_QUEST_DESTINATION_URL"))
        // An intent link whose package has no handler falls back to the store details page built
        // from its package parameter.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end")))
        assertEquals("market://details?id=com.example.scanner", shadowOf(app).nextStartedActivity.dataString)
        // When the store has no entry for that package either, the link is not consumed and false
        // is returned.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("intent://scan/#Intent;scheme=zxing;package=com.example.other;end")))
    }

    @Test fun aFailedImageStillShowsThePageAndFileInputsOpenThePicker() {
        val activity = open("https://quest.adrop.io/ch")
        val webView = activity.findViewById<WebView>(R.id.adrop_quest_webview)
        // A failed subresource (mainFrame false, null error) followed by page finish must still
        // leave the web view visible.
        shadowOf(webView).webViewClient.onReceivedError(webView, request("https://quest.adrop.io/logo.png", mainFrame = false), null)
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://quest.adrop.io/ch")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, webView.visibility)

        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        // Returning true means the activity took the request; the picker it starts is a
        // GET_CONTENT intent typed from the accept type.
        assertTrue(shadowOf(webView).webChromeClient!!.onShowFileChooser(webView, {}, params))
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", picker.action to picker.type)
    }
}
