package shop.bobinka.app

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import shop.bobinka.stubs.AndroidKeyStore

/**
 * The start, not a test: Robolectric, the app's host here, starts MainActivity from the launcher
 * intent through the stand-ins in stubs/ and prints what the app did.
 * mvn test -Dtest=Start [-Ddeeplink=/path]
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        AndroidKeyStore.install()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        System.getProperty("deeplink")?.let { intent.putExtra("deeplink", it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val webView = root.getChildAt(0) as WebView
        val shown = { if (root.getChildAt(1).visibility == View.VISIBLE) "shown" else "hidden" }
        println("WebView loaded: ${shadowOf(webView).lastLoadedUrl}")
        println("User agent: ${webView.settings.userAgentString}")
        println("Splash/lock overlay: ${shown()}")
        // The renderer's part: the page starts, commits and finishes loading.
        val url = webView.url
        shadowOf(webView).webViewClient.run {
            onPageStarted(webView, url, null)
            onPageCommitVisible(webView, url)
            onPageFinished(webView, url)
        }
        println("Splash/lock overlay after the page loaded: ${shown()}")
        println("Bridge script the page got:\n${shadowOf(webView).lastEvaluatedJavascript}")
    }
}
