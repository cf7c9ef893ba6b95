package shop.bobinka.app

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.messaging.FirebaseMessaging
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import shop.bobinka.stubs.AndroidKeyStore
import shop.bobinka.stubs.BiometricSensor
import shop.bobinka.stubs.WebMessageListeners

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val root get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    private val web get() = root.getChildAt(0) as WebView
    private val overlay get() = root.getChildAt(root.childCount - 1) as ViewGroup
    private val retryHint get() = overlay.getChildAt(1) as TextView
    private val altLogin get() = overlay.getChildAt(2) as TextView
    private val loaded get() = shadowOf(web).lastLoadedUrl
    private val script get() = shadowOf(web).lastEvaluatedJavascript
    private val stored get() = app.getSharedPreferences("token_store", 0).all

    @Before
    fun newPhone() {
        AndroidKeyStore.install()
        // A new process: the recover limits start over.
        ReflectionHelpers.setStaticField(MainActivity::class.java, "recoverCount", 0)
        ReflectionHelpers.setStaticField(MainActivity::class.java, "lastRecoverAt", 0L)
    }

    private fun launch(deeplink: String? = null) {
        val intent = Intent(app, MainActivity::class.java)
        deeplink?.let { intent.putExtra("deeplink", it) }
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
    }

    private fun relaunch(deeplink: String? = null) {
        controller.pause().stop().destroy()
        launch(deeplink)
    }

    private fun idle(duration: Duration = Duration.ZERO) =
        ShadowLooper.idleMainLooper(duration.toMillis(), TimeUnit.MILLISECONDS)

    /** The renderer's part: the page at [url] starts loading and commits. */
    private fun page(url: String = loaded) {
        shadowOf(web).webViewClient.onPageStarted(web, url, null)
        shadowOf(web).webViewClient.onPageCommitVisible(web, url)
    }

    private fun post(json: String) = WebMessageListeners.post("BobinkaPort", json, "https://webapp.example")

    private fun dialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        idle()
    }

    /** The page hands over [token] and the user saves it with biometrics. */
    private fun saveToken(token: String) {
        post("""{"type":"authToken","token":"$token"}""")
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        BiometricSensor.succeed()
    }

    private fun shown(view: View) = view.visibility == View.VISIBLE

    @Test
    fun launchOpensShopBehindSplashThatHidesOnCommitOrAfter8s() {
        launch()
        assertEquals("https://webapp.example/", loaded)
        assertTrue(web.settings.userAgentString.endsWith(" BobinkaApp/1.0"))
        assertTrue(shown(overlay))
        page()
        assertFalse(shown(overlay))

        relaunch()
        idle(Duration.ofMillis(7_900))
        assertTrue(shown(overlay))
        idle(Duration.ofMillis(200))
        assertFalse(shown(overlay))
    }

    @Test
    fun deeplinkOpensItsPageAtLaunchAndOnNewIntent() {
        launch("/catalog/shoes")
        assertEquals("https://webapp.example/catalog/shoes", loaded)
        controller.newIntent(Intent().putExtra("deeplink", "/cart"))
        idle()
        assertEquals("https://webapp.example/cart", loaded)
    }

    @Test
    fun deeplinkWithoutSlashIsIgnoredAndOneWhileLockedWaitsForUnlock() {
        launch("/catalog")
        controller.newIntent(Intent().putExtra("deeplink", "https://evil.example/"))
        idle()
        assertEquals("https://webapp.example/catalog", loaded)

        page()
        saveToken("tok-1")
        controller.pause()
        idle(Duration.ofSeconds(121))
        controller.resume()
        controller.newIntent(Intent().putExtra("deeplink", "/orders"))
        idle()
        assertEquals("https://webapp.example/catalog", loaded)
        BiometricSensor.succeed()
        assertEquals("https://webapp.example/orders", loaded)
    }

    @Test
    fun shopHostStaysOtherHostsAndSchemesLeaveTelDials() {
        launch()
        fun open(url: String): Boolean {
            val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ ->
                if (m.name == "getUrl") Uri.parse(url) else null
            } as WebResourceRequest
            return shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request)
        }
        val started = shadowOf(app).apply { clearNextStartedActivities() }
        assertFalse(open("https://webapp.example/item/1"))
        assertNull(started.nextStartedActivity)
        assertTrue(open("https://other.example/"))
        assertEquals(Intent.ACTION_VIEW, started.nextStartedActivity.action)
        assertTrue(open("tel:+420123456789"))
        started.nextStartedActivity.let {
            assertEquals(Intent.ACTION_DIAL, it.action)
            assertEquals("tel:+420123456789", it.dataString)
        }
    }

    private class Chooser(private val mode: Int, private vararg val types: String) :
        WebChromeClient.FileChooserParams() {
        override fun getMode() = mode
        override fun getAcceptTypes() = arrayOf(*types)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent()
    }

    private fun chooseFiles(params: Chooser): MutableList<Array<Uri>?> {
        val answers = mutableListOf<Array<Uri>?>()
        shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { answers += it }, params)
        idle()
        return answers
    }

    @Test
    fun fileInputOpensDocumentPickerAndGetsTheFiles() {
        launch()
        val answers = chooseFiles(Chooser(WebChromeClient.FileChooserParams.MODE_OPEN, "image/png, image/jpeg", ".pdf"))
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
        assertEquals(listOf("image/png", "image/jpeg"), request.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        val file = Uri.parse("content://docs/photo.png")
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(file))
        idle()
        assertEquals(listOf(file), answers.single()!!.toList())

        val cancelled = chooseFiles(Chooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE))
        val multiple = shadowOf(activity).nextStartedActivityForResult.intent
        assertTrue(multiple.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        shadowOf(activity).receiveResult(multiple, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(listOf<Array<Uri>?>(null), cancelled)
    }

    @Test
    fun fileChooserThatCannotStartAnswersNull() {
        launch()
        shadowOf(app).checkActivities(true)
        assertEquals(listOf<Array<Uri>?>(null), chooseFiles(Chooser(WebChromeClient.FileChooserParams.MODE_OPEN)))
    }

    @Test
    fun bridgeOnTrustedPagesOnlyAndPageMessagesReachTheApp() {
        launch()
        for (untrusted in listOf("http://webapp.example/", "https://m.webapp.example/", "https://other.example/")) {
            web.evaluateJavascript("marker", null)
            page(untrusted)
            assertEquals(untrusted, "marker", script)
        }
        page("https://webapp.example/item/1")
        assertTrue(script.contains("window.BobinkaNative"))

        post("""{"type":"authToken","token":"tok-1"}""")
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun pageTokenIsSavedEncryptedWithBiometricsAndResaved() {
        launch()
        page()
        post("""{"type":"authToken","token":"tok-1"}""")
        dialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(BiometricSensor.isShowing())
        post("""{"type":"enable"}""")
        BiometricSensor.succeed()
        assertTrue(stored.isNotEmpty())
        assertFalse(stored.values.joinToString().contains("tok-1"))

        post("""{"type":"authToken","token":"tok-2"}""")
        BiometricSensor.succeed()
        relaunch()
        BiometricSensor.succeed()
        page()
        assertTrue(script.contains("var t = \"tok-2\""))
    }

    @Test
    fun tokenChangedBeforePromptCompletesIsNotSaved() {
        launch()
        page()
        post("""{"type":"authToken","token":"tok-1"}""")
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        post("""{"type":"authToken","token":"tok-2"}""")
        BiometricSensor.succeed()
        assertTrue(stored.isEmpty())
    }

    @Test
    fun storedTokenLocksTheAppAndUnlockHandsItToThePage() {
        launch()
        page()
        saveToken("tok-1")
        relaunch()
        assertTrue(shown(overlay))
        assertTrue(shown(altLogin))
        assertNull(loaded)
        BiometricSensor.succeed()
        assertEquals("https://webapp.example/", loaded)
        page()
        assertFalse(shown(overlay))
        assertTrue(script.contains("var t = \"tok-1\"; var en = true;"))
    }

    @Test
    fun unlockErrorKeepsLockWithRetryHintTapRetriesOtherLoginDropsToken() {
        launch()
        page()
        saveToken("tok-1")
        relaunch()
        BiometricSensor.fail()
        assertTrue(shown(overlay))
        assertTrue(shown(retryHint))
        overlay.performClick()
        assertTrue(BiometricSensor.isShowing())
        BiometricSensor.fail()

        altLogin.performClick()
        idle()
        assertTrue(stored.isEmpty())
        assertEquals("https://webapp.example/", loaded)
        page()
        assertFalse(shown(overlay))
        assertTrue(script.contains("var t = \"\"; var en = false;"))
    }

    @Test
    fun relocksAfterTwoMinutesInBackground() {
        launch()
        page()
        saveToken("tok-1")
        controller.pause()
        idle(Duration.ofSeconds(60))
        controller.resume()
        assertFalse(BiometricSensor.isShowing())
        controller.pause()
        idle(Duration.ofSeconds(121))
        controller.resume()
        assertTrue(shown(overlay))
        BiometricSensor.succeed()
        assertFalse(shown(overlay))
    }

    @Test
    fun logoutAndDisableFromThePageWipeTheStoredToken() {
        launch()
        page()
        saveToken("tok-1")
        post("""{"type":"logout"}""")
        assertTrue(stored.isEmpty())
        saveToken("tok-2")
        post("""{"type":"disable"}""")
        assertTrue(stored.isEmpty())
    }

    @Test
    fun asksForNotificationsAndHandsTheFcmTokenToThePage() {
        launch()
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        val token = FirebaseMessaging.getInstance().token.result
        page()
        assertTrue(script.contains("var fcm = \"$token\""))
        assertEquals(token, FcmTokenHolder.get(app))
        relaunch()
        page()
        assertTrue(script.contains("var fcm = \"$token\""))
    }

    private fun rendererGone() {
        shadowOf(web).webViewClient.onRenderProcessGone(web, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
    }

    @Test
    fun rendererGoneRecreatesTheActivity() {
        launch()
        val first = activity
        rendererGone()
        idle(Duration.ofMillis(250))
        assertTrue(first !== activity)
        assertEquals("https://webapp.example/", loaded)
    }

    @Test
    fun recoverAllowsTwoQuickRecreatesIn90sThenPauses60s() {
        launch()
        repeat(2) {
            val before = activity
            rendererGone()
            idle(Duration.ofMillis(250))
            assertTrue(before !== activity)
        }
        val third = activity
        rendererGone()
        idle(Duration.ofSeconds(59))
        assertTrue(third === activity)
        idle(Duration.ofSeconds(1))
        assertTrue(third !== activity)
    }

    @Test
    fun watchdogReloadsOnFirstStaleProbeAndRecreatesOnSecond() {
        launch()
        page()
        val first = activity
        idle(Duration.ofSeconds(40))
        assertEquals(1, shadowOf(web).reloadInvocations)
        idle(Duration.ofSeconds(30))
        assertTrue(first === activity)
        idle(Duration.ofSeconds(10) + Duration.ofMillis(250))
        assertTrue(first !== activity)
    }

    @Test
    fun backGoesThroughWebHistoryFirstThenLeaves() {
        launch()
        shadowOf(web).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(web).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
