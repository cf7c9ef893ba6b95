/*
 * Hosts the shop website in a full-screen WebView under a splash/lock overlay and links it to
 * biometric storage of the site's auth token. onCreate builds the views, configures the WebView
 * and registers the BobinkaPort listener. It then either shows the biometric prompt or loads the
 * site. At each trusted page start, window.BobinkaNative is injected with the token, FCM token and
 * biometric flag; its calls post JSON back to onBridgeMessage, which updates the in-memory token
 * and TokenStore and bumps tokenGen so older biometric callbacks know they are stale. A watchdog
 * and onRenderProcessGone recover a hung or dead renderer by reloading or recreating the Activity.
 */
package shop.bobinka.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject

/**
 * Тонкая оболочка: WebView грузит сайт магазина; биометрия разблокирует
 * сохранённый токен авторизации, который передаётся странице.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Replaced by a new instance only through recreate(); once rendererDead is set it is already
     * destroyed, so later uses check that flag first.
     */
    private lateinit var webView: WebView
    private lateinit var root: FrameLayout
    /**
     * Overlay stacked above the WebView; it serves both as the splash before the first page
     * appears and as the biometric lock screen.
     */
    private lateinit var lockView: FrameLayout
    private lateinit var altLogin: TextView
    /**
     * Assigned first in onCreate because the lock decision there, the overlay's click listener and
     * every shim injection query it.
     */
    private lateinit var tokenStore: TokenStore

    /**
     * Main-looper handler that runs both the watchdog and the delayed recreate(); onDestroy clears
     * everything queued on it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Liveness check that reposts itself every WATCHDOG_INTERVAL_MS while in the foreground. Each
     * tick either sends a trivial evaluateJavascript probe or, if the last probe has gone
     * unanswered longer than STALE_MS and the grace period since loading has passed, first tries
     * webView.reload() and on the next stale probe calls scheduleRecover(). Example: probe sent at
     * t=0 and never answered; the ticks at 10 s and 20 s just wait, and the tick at 30 s sees 30 >
     * 25 s and reloads.
     */
    private val watchdog = object : Runnable {
        override fun run() {
            // Returns without reposting; onResume starts the chain again.
            if (!foreground) return
            val now = SystemClock.uptimeMillis()
            // Probing only makes sense once the first load is issued, the lock is off and the
            // renderer lives; isInitialized guards the lateinit field.
            val canProbe = appLoaded && !locked && !rendererDead &&
                this@MainActivity::webView.isInitialized
            if (canProbe) {
                if (probePending && now - probeSentAt > STALE_MS &&
                    now - watchdogStartedAt > GRACE_MS
                ) {
                    // softReloadTried is cleared by any answered probe, so a reload that brings
                    // the page back earns another reload before a recreate is tried.
                    if (!softReloadTried) {
                        softReloadTried = true
                        try { webView.reload() } catch (_: Exception) {}
                    } else {
                        scheduleRecover()
                    }
                    // Cleared so the next tick sends a fresh probe instead of judging the stale
                    // one again.
                    probePending = false
                } else if (!probePending) {
                    probePending = true
                    probeSentAt = now
                    try {
                        // The callback only arrives if the renderer actually runs the script, so
                        // its arrival is the proof of life.
                        webView.evaluateJavascript("1") {
                            probePending = false
                            softReloadTried = false
                        }
                    } catch (_: Exception) {
                        probePending = false
                    }
                }
            } else {
                // A probe left over from a locked or unloaded phase is dropped so it cannot later
                // count as stale.
                probePending = false
            }
            // Ends the loop once a recreate is pending or the renderer is gone; the recreated
            // Activity starts its own watchdog in onResume.
            if (!recoverScheduled && !rendererDead) {
                mainHandler.postDelayed(this, WATCHDOG_INTERVAL_MS)
            }
        }
    }

    /**
     * Path beginning with '/', held until the page may navigate: loadApp uses it as the start URL,
     * otherwise consumePendingDeeplink opens it after unlock.
     */
    private var pendingDeeplink: String? = null
    /**
     * Token in memory: set by a page authToken message or a successful biometric decrypt, nulled
     * on logout or by loginAnotherWay.
     */
    private var unlockedToken: String? = null
    /**
     * Empty string means no push token yet; replaced when Firebase delivers one.
     */
    private var fcmToken: String = ""
    /**
     * Bumped on every change of the token or its storage; biometric callbacks capture it when they
     * start and only save if it is unchanged. Example: login at gen 1 opens the enable prompt, a
     * logout moves it to 2, and the late fingerprint success no longer stores the old token.
     */
    private var tokenGen = 0

    /**
     * While true, the shim hands the page an empty token and deeplinks wait.
     */
    private var locked = false
    /**
     * Set by the first page commit/finish callback or by the splash timeout; until then the
     * overlay stays up as a splash.
     */
    private var firstLoadDone = false
    /**
     * Whether WEB_MESSAGE_LISTENER is supported; without it no URL counts as trusted and onCreate
     * never locks at startup.
     */
    private var bridgeReady = false
    /**
     * Set once loadApp has issued the first loadUrl; further loadApp calls do nothing.
     */
    private var appLoaded = false
    /**
     * Never cleared on this instance; only a recreated Activity starts with it false.
     */
    private var rendererDead = false
    /**
     * Keeps the watchdog and the render-process callback from queuing more than one recreate().
     */
    private var recoverScheduled = false
    /**
     * Mirrors onResume/onPause so a watchdog tick that slips through while paused does nothing.
     */
    private var foreground = false
    private var probePending = false
    private var probeSentAt = 0L
    private var softReloadTried = false
    private var watchdogStartedAt = 0L
    /**
     * Uses elapsedRealtime so time the device spends asleep counts toward LOCK_AFTER_MS; zero
     * means not yet paused.
     */
    private var pausedAt = 0L

    /**
     * Callback of the open file chooser; it must receive exactly one value, which deliverFiles
     * guarantees by clearing it before answering.
     */
    private var pendingFileCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Launchers are field initialisers because the Activity Result API requires registration
     * before the Activity is started.
     */
    private val notifPermLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* result unused */ }

    private val openSingleDocLauncher =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            deliverFiles(uri?.let { arrayOf(it) })
        }
    /**
     * An empty selection becomes null, the same answer the page gets for a cancel.
     */
    private val openMultipleDocsLauncher =
        registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
            deliverFiles(if (uris.isNullOrEmpty()) null else uris.toTypedArray())
        }

    /**
     * Order matters: tokenStore before anything reads it, webView before configureWebView and
     * installBridge, and installBridge before the lock decision because it sets bridgeReady.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tokenStore = TokenStore(this)

        root = FrameLayout(this)
        webView = WebView(this)
        lockView = buildSplashOverlay()
        root.addView(webView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        root.addView(lockView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        setContentView(root)

        configureWebView()
        installBridge()
        // Captured before loadApp so the launching deeplink can serve as the start URL.
        pendingDeeplink = extractDeeplink(intent)

        // Cached FCM token is available immediately from previous launch
        fcmToken = FcmTokenHolder.get(this) ?: ""

        maybeRequestNotifPermission()
        initFcmToken()

        // With a stored token the site is not loaded until promptUnlock lifts the lock or the user
        // chooses another login; the overlay stays up meanwhile.
        if (tokenStore.isEnabled() && bridgeReady) {
            locked = true
            showLock(true)
            promptUnlock()
        } else {
            showLock(false)
            loadApp()
        }

        // Fallback so a page that never reports commit or finish cannot keep the splash up;
        // updateOverlay still keeps the overlay while locked.
        webView.postDelayed({
            if (!firstLoadDone) {
                firstLoadDone = true
                updateOverlay()
            }
        }, SPLASH_TIMEOUT_MS)
    }

    /**
     * Sets up settings, the file chooser, navigation routing and renderer-crash handling; called
     * once from onCreate before any URL loads.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            userAgentString = "$userAgentString $USER_AGENT_SUFFIX"
        }
        webView.setBackgroundColor(Color.parseColor("#FEFDFB"))

        // WebView blocks third-party cookies by default on Android 5 and later, so they are
        // switched on explicitly for this view.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // A previous unresolved callback must be cancelled before starting a new one
                pendingFileCallback?.onReceiveValue(null)
                // Stored before launching so the launcher's result can find it.
                pendingFileCallback = filePathCallback
                val types = resolveAcceptTypes(fileChooserParams)
                return try {
                    if (fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
                        openMultipleDocsLauncher.launch(types)
                    } else {
                        openSingleDocLauncher.launch(types)
                    }
                    true
                } catch (_: Exception) {
                    // If the picker cannot start, the page is answered with null at once;
                    // returning true still tells WebView the request was handled.
                    deliverFiles(null)
                    true
                }
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // Runs on every navigation; injectBridgeShim itself ignores pages that are not
                // https on APP_HOST.
                injectBridgeShim(url)
            }

            override fun onRenderProcessGone(
                view: WebView,
                detail: RenderProcessGoneDetail
            ): Boolean {
                // Return true → app stays alive. Activity is recovered by scheduleRecover().
                if (!isFinishing && !rendererDead) {
                    // Set before destroying so the watchdog, shim, back press and deeplink paths
                    // stop touching the dead view.
                    rendererDead = true
                    mainHandler.removeCallbacks(watchdog)
                    // Detach and destroy the dead WebView; it cannot be reused.
                    try {
                        (webView.parent as? ViewGroup)?.removeView(webView)
                    } catch (_: Exception) {}
                    try {
                        webView.destroy()
                    } catch (_: Exception) {}
                    scheduleRecover()
                }
                return true
            }

            // Whichever of commit-visible or finished arrives first hides the splash; the second
            // call changes nothing.
            override fun onPageCommitVisible(view: WebView, url: String?) {
                firstLoadDone = true
                updateOverlay()
            }

            override fun onPageFinished(view: WebView, url: String?) {
                firstLoadDone = true
                updateOverlay()
            }

            // Routing: any non-http(s) scheme goes to another app, http or https on APP_HOST stays
            // in the WebView, and a link to any other host opens externally.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val url = request.url
                val scheme = url.scheme?.lowercase()
                if (scheme != "http" && scheme != "https") {
                    openExternally(url)
                    return true
                }
                if (url.host == APP_HOST) return false
                openExternally(url)
                return true
            }
        }
    }

    /**
     * Answers the waiting page callback at most once; a second call finds null and returns.
     */
    private fun deliverFiles(result: Array<Uri>?) {
        val callback = pendingFileCallback ?: return
        pendingFileCallback = null
        callback.onReceiveValue(result)
    }

    private fun resolveAcceptTypes(params: WebChromeClient.FileChooserParams?): Array<String> {
        val types = params?.acceptTypes.orEmpty()
            .flatMap { it.split(',') }
            .map { it.trim() }
            .filter { it.isNotEmpty() && it.contains('/') }
            .distinct()
        return if (types.isEmpty()) arrayOf("*/*") else types.toTypedArray()
    }

    /**
     * tel: links open the dialer with the number filled in rather than calling; everything else
     * uses ACTION_VIEW. A missing handler is swallowed, so an unsupported link does nothing.
     */
    private fun openExternally(uri: Uri) {
        val action = if (uri.scheme.equals("tel", ignoreCase = true)) {
            Intent.ACTION_DIAL
        } else {
            Intent.ACTION_VIEW
        }
        try {
            startActivity(Intent(action, uri))
        } catch (_: Exception) {}
    }

    /**
     * Trusted means the bridge exists and the URL is https with host exactly APP_HOST; null or
     * unparseable input is untrusted. The auth token is only injected into pages that pass.
     */
    private fun isTrustedUrl(url: String?): Boolean {
        if (!bridgeReady || url == null) return false
        val uri = try { Uri.parse(url) } catch (_: Exception) { return false }
        return uri.scheme == "https" && uri.host == APP_HOST
    }

    /**
     * Issues the first navigation once per Activity, consuming any deeplink as the start URL, and
     * resets the watchdog so its grace period counts from this load.
     */
    private fun loadApp() {
        if (appLoaded) return
        val target = pendingDeeplink?.let(::absoluteUrl) ?: APP_URL
        pendingDeeplink = null
        webView.loadUrl(target)
        appLoaded = true
        probePending = false
        softReloadTried = false
        watchdogStartedAt = SystemClock.uptimeMillis()
    }

    /**
     * Queues one recreate(), rate-limited by the companion counters. Example: the first two
     * recovers within 90 s wait 250 ms each; a third inside the window finds recoverCount = 2,
     * waits 60 s and restarts the count at 1. More than 90 s since the last recover resets the
     * count to 0.
     */
    private fun scheduleRecover() {
        if (isFinishing || recoverScheduled) return
        val now = SystemClock.uptimeMillis()
        if (now - lastRecoverAt > RECOVER_WINDOW_MS) recoverCount = 0
        val paused = recoverCount >= MAX_RECOVERS_PER_WINDOW
        val delay = if (paused) RECOVER_PAUSE_MS else RECOVER_DELAY_MS
        if (paused) recoverCount = 0
        recoverCount++
        lastRecoverAt = now
        recoverScheduled = true
        mainHandler.postDelayed({
            recoverScheduled = false
            // recreate() builds a fresh Activity and WebView; the companion counters survive it,
            // the instance flags do not.
            if (!isFinishing) recreate()
        }, delay)
    }

    /**
     * Only a string extra named deeplink beginning with '/' is accepted, so a full URL is rejected
     * and the value is always joined onto APP_URL.
     */
    private fun extractDeeplink(intent: Intent?): String? {
        val dl = intent?.getStringExtra("deeplink") ?: return null
        if (!dl.startsWith("/")) return null
        return dl
    }

    private fun absoluteUrl(path: String): String =
        if (path.startsWith("/")) APP_URL.trimEnd('/') + path else APP_URL

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33; the result is not acted on.
     */
    private fun maybeRequestNotifPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) return
        notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Fetches the FCM token asynchronously and caches it via FcmTokenHolder. If a trusted page is
     * showing, it re-injects the shim so getFcmToken returns the new value. Firebase setup errors
     * are swallowed, leaving the cached or empty token.
     */
    private fun initFcmToken() {
        try {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                if (token.isNullOrEmpty()) return@addOnSuccessListener
                fcmToken = token
                FcmTokenHolder.save(this, token)
                // The listener may fire after destruction or a renderer crash, hence the checks
                // before touching webView.
                if (!isDestroyed && appLoaded && !rendererDead && isTrustedUrl(webView.url)) {
                    // Push the fresh token to the page if it is currently trusted
                    injectBridgeShim()
                }
            }
        } catch (_: Exception) {
            // Firebase unavailable — no push token
        }
    }

    /**
     * Exposes BobinkaPort only to frames of the listed https origin; subframe messages and
     * messages without data are dropped, the rest reach onBridgeMessage.
     */
    private fun installBridge() {
        bridgeReady = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        if (!bridgeReady) return
        WebViewCompat.addWebMessageListener(
            webView, "BobinkaPort", setOf("https://webapp.example"),
            object : WebViewCompat.WebMessageListener {
                override fun onPostMessage(
                    view: WebView,
                    message: WebMessageCompat,
                    sourceOrigin: Uri,
                    isMainFrame: Boolean,
                    replyProxy: JavaScriptReplyProxy
                ) {
                    if (!isMainFrame) return
                    val data = message.data ?: return
                    onBridgeMessage(data)
                }
            }
        )
    }

    /**
     * Defines window.BobinkaNative in the current trusted page with the token, biometric flag and
     * FCM token baked in as literals, replacing any earlier copy. The default argument reads
     * webView.url only while the renderer lives. Called at each page start, after lock changes and
     * when a new FCM token arrives.
     */
    private fun injectBridgeShim(url: String? = if (rendererDead) null else webView.url) {
        if (rendererDead || !isTrustedUrl(url)) return
        // While locked the page gets an empty token even if one is held in memory.
        val token = if (locked) "" else (unlockedToken ?: "")
        // JSONObject.quote yields a double-quoted, escaped string that is also a valid JavaScript
        // string literal, so quotes or backslashes in the token stay inside the string.
        val tokenLit = JSONObject.quote(token)
        val enabledLit = if (tokenStore.isEnabled()) "true" else "false"
        val fcmLit = JSONObject.quote(fcmToken)
        // The page keeps its own copies of t and en: onAuthToken and onLogout update t and post
        // authToken/logout, enableBiometric/disableBiometric post enable/disable, each as a JSON
        // string sent only when BobinkaPort exists.
        val js = """
            (function(){
              var t = $tokenLit; var en = $enabledLit; var fcm = $fcmLit;
              function post(o){ try { if (window.BobinkaPort) window.BobinkaPort.postMessage(JSON.stringify(o)); } catch(e){} }
              window.BobinkaNative = {
                getToken: function(){ return t; },
                getFcmToken: function(){ return fcm; },
                isBiometricEnabled: function(){ return en; },
                onAuthToken: function(tok){ t = tok || ""; post({type:'authToken', token: t}); },
                onLogout: function(){ t = ""; post({type:'logout'}); },
                enableBiometric: function(){ post({type:'enable'}); },
                disableBiometric: function(){ en = false; post({type:'disable'}); }
              };
            })();
        """.trimIndent()
        try {
            webView.evaluateJavascript(js, null)
        } catch (_: Exception) {}
    }

    /**
     * Handles JSON from the shim; malformed JSON and unknown types are ignored. Each branch that
     * changes the token or its storage bumps tokenGen so pending biometric saves for the old token
     * are dropped.
     */
    private fun onBridgeMessage(data: String) {
        val msg = try { JSONObject(data) } catch (_: Exception) { return }
        when (msg.optString("type")) {
            "authToken" -> {
                val tok = msg.optString("token")
                // An empty token is ignored, so onAuthToken("") from the page does not act as a
                // logout.
                if (tok.isNotEmpty()) {
                    unlockedToken = tok
                    tokenGen++
                    if (!tokenStore.isEnabled()) {
                        // With nothing stored, the user is offered biometric storage; with storage
                        // already on, the new token replaces the stored one after a fresh
                        // confirmation.
                        askEnable(tok, tokenGen)
                    } else {
                        resaveToken(tok, tokenGen)
                    }
                }
            }
            "logout" -> {
                unlockedToken = null
                tokenGen++
                tokenStore.clear()
            }
            "enable" -> {
                val tok = unlockedToken
                // Needs a token reported or unlocked in this session; the current tokenGen is
                // captured so a later change cancels the save.
                if (tok != null) startEnable(tok, tokenGen)
            }
            "disable" -> {
                tokenGen++
                tokenStore.clear()
            }
        }
    }

    /**
     * Runs callbacks on the main thread. onAuthenticationFailed is not overridden, so a rejected
     * fingerprint keeps the system prompt open for another try and onFail fires only when the
     * prompt ends with an error or cancel.
     */
    private fun buildPrompt(
        onSuccess: (BiometricPrompt.CryptoObject?) -> Unit,
        onFail: () -> Unit
    ) = BiometricPrompt(
        this,
        ContextCompat.getMainExecutor(this),
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                onSuccess(result.cryptoObject)
            }
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                onFail()
            }
        }
    )

    /**
     * No negative button is set; with DEVICE_CREDENTIAL allowed, the prompt offers the device PIN,
     * pattern or password instead.
     */
    private fun promptInfo(title: String) = BiometricPrompt.PromptInfo.Builder()
        .setTitle(title)
        .setSubtitle(getString(R.string.unlock_subtitle))
        .setAllowedAuthenticators(AUTHENTICATORS)
        .build()

    /**
     * True only when a strong biometric or device credential is enrolled and usable now.
     */
    private fun canAuthenticate(): Boolean =
        BiometricManager.from(this).canAuthenticate(AUTHENTICATORS) ==
            BiometricManager.BIOMETRIC_SUCCESS

    /**
     * Unlocks the stored token through a biometric-bound cipher. Without a cipher the store is
     * cleared and the site loads unlocked. On success the decrypted token goes into memory, or the
     * store is cleared if decryption yields nothing; either way the lock lifts and the site loads.
     * An error or cancel leaves the lock up with the retry hint, and tapping the overlay calls
     * this again.
     */
    private fun promptUnlock() {
        val cipher = tokenStore.decryptCipher() ?: run {
            tokenStore.clear()
            showLock(false)
            loadApp()
            return
        }
        val prompt = buildPrompt(onSuccess = { cryptoObj ->
            val result = cryptoObj?.cipher?.let { tokenStore.decryptToken(it) }
            if (result != null) {
                unlockedToken = result
                tokenGen++
            } else {
                tokenStore.clear()
            }
            showLock(false)
            loadApp()
        }, onFail = { showRetryLock() })
        prompt.authenticate(promptInfo(getString(R.string.unlock_title)),
            BiometricPrompt.CryptoObject(cipher))
    }

    /**
     * Encrypts and stores the token once the user confirms. The save happens only if neither
     * tokenGen nor the in-memory token changed since the prompt opened; a failing write clears the
     * store, and a cancel does nothing.
     */
    private fun startEnable(token: String, gen: Int) {
        if (!canAuthenticate()) return
        val cipher = try { tokenStore.encryptCipher() } catch (_: Exception) { return }
        val prompt = buildPrompt(onSuccess = { cryptoObj ->
            if (gen == tokenGen && unlockedToken == token) {
                try {
                    cryptoObj?.cipher?.let { tokenStore.saveEncrypted(it, token) }
                } catch (_: Exception) {
                    tokenStore.clear()
                }
            }
        }, onFail = {})
        prompt.authenticate(promptInfo(getString(R.string.enable_biometric_title)),
            BiometricPrompt.CryptoObject(cipher))
    }

    /**
     * Replaces an already stored token behind a fresh confirmation; unlike startEnable, a stale
     * generation or a failed prompt clears the store.
     */
    private fun resaveToken(token: String, gen: Int) {
        if (!canAuthenticate()) return
        val cipher = try { tokenStore.encryptCipher() } catch (_: Exception) { return }
        val prompt = buildPrompt(onSuccess = { cryptoObj ->
            if (gen == tokenGen && unlockedToken == token) {
                try {
                    cryptoObj?.cipher?.let { tokenStore.saveEncrypted(it, token) }
                } catch (_: Exception) {
                    tokenStore.clear()
                }
            } else {
                // superseded by a newer auth cycle — don't persist a stale token
                tokenStore.clear()
            }
        }, onFail = {
            // Biometric failed during re-save: wipe the stored token rather than keep a stale one.
            tokenStore.clear()
        })
        prompt.authenticate(promptInfo(getString(R.string.update_biometric_title)),
            BiometricPrompt.CryptoObject(cipher))
    }

    /**
     * 'Later' just closes the dialog, and the store stays disabled, so the offer reappears on the
     * next authToken message.
     */
    private fun askEnable(token: String, gen: Int) {
        if (!canAuthenticate()) return
        AlertDialog.Builder(this)
            .setTitle(R.string.enable_biometric_title)
            .setMessage(R.string.enable_biometric_message)
            .setPositiveButton(R.string.enable) { _, _ -> startEnable(token, gen) }
            .setNegativeButton(R.string.later, null)
            .show()
    }

    /**
     * Logo at 72% of screen width in the centre, retry hint 100 dp and the alternative-login link
     * 44 dp above the bottom, both hidden at first. Assigns retryHint and altLogin as a side
     * effect, so it must run before updateOverlay or showLock.
     */
    private fun buildSplashOverlay(): FrameLayout {
        val overlay = FrameLayout(this).apply {
            setBackgroundColor(Color.parseColor("#FEFDFB"))
            // Being clickable, the overlay consumes touches so they do not reach the WebView
            // beneath; a tap retries unlocking only when a stored token exists.
            isClickable = true
            setOnClickListener { if (tokenStore.isEnabled()) retryUnlock() }
        }
        overlay.addView(ImageView(this).apply {
            setImageResource(R.drawable.splash_logo)
            adjustViewBounds = true
        }, FrameLayout.LayoutParams(
            (resources.displayMetrics.widthPixels * 0.72f).toInt(),
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        ))
        retryHint = TextView(this).apply {
            text = getString(R.string.lock_hint)
            setTextColor(Color.parseColor("#7C3AED"))
            textSize = 14f
            gravity = Gravity.CENTER
            visibility = View.GONE
        }
        overlay.addView(retryHint, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
        ).apply { bottomMargin = (100 * resources.displayMetrics.density).toInt() })

        // Visible only while locked. Drops the biometric token and loads the site,
        // so the user can log in another way.
        val pad = (10 * resources.displayMetrics.density).toInt()
        altLogin = TextView(this).apply {
            text = getString(R.string.login_another_way)
            setTextColor(Color.parseColor("#7C3AED"))
            textSize = 15f
            gravity = Gravity.CENTER
            setPadding(pad, pad, pad, pad)
            isClickable = true
            visibility = View.GONE
            setOnClickListener { loginAnotherWay() }
        }
        overlay.addView(altLogin, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
        ).apply { bottomMargin = (44 * resources.displayMetrics.density).toInt() })

        return overlay
    }

    /**
     * Assigned inside buildSplashOverlay, which onCreate calls before anything reads it.
     */
    private lateinit var retryHint: TextView

    /**
     * Single place deriving overlay visibility: shown while locked or before the first page
     * appears; the alternative-login link only while locked.
     */
    private fun updateOverlay() {
        lockView.visibility = if (locked || !firstLoadDone) View.VISIBLE else View.GONE
        altLogin.visibility = if (locked) View.VISIBLE else View.GONE
    }

    /**
     * Abandons biometric unlock: clears memory and storage, bumps tokenGen to void pending prompts
     * and brings the splash back. An already loaded page is reloaded so its next shim carries an
     * empty token; otherwise the first load starts.
     */
    private fun loginAnotherWay() {
        // Wipe the stored credential.
        tokenStore.clear()
        unlockedToken = null
        tokenGen++
        locked = false
        retryHint.visibility = View.GONE
        // Reset so the splash covers the page until the reload commits.
        firstLoadDone = false
        updateOverlay()
        if (rendererDead) return
        if (appLoaded) webView.reload() else loadApp()
    }

    /**
     * Without a token in memory the stored one must be decrypted again; with one, a plain
     * confirmation is enough.
     */
    private fun retryUnlock() {
        if (unlockedToken == null) promptUnlock() else reAuthOverlay()
    }

    /**
     * No CryptoObject here: the prompt only gates the overlay, since the token is already in
     * memory. Success lifts the lock; error or cancel shows the retry hint.
     */
    private fun reAuthOverlay() {
        val prompt = buildPrompt(
            onSuccess = { showLock(false) },
            onFail = { showRetryLock() }
        )
        prompt.authenticate(promptInfo(getString(R.string.unlock_title)))
    }

    /**
     * Central lock switch: updates the overlay, re-injects the shim so the page sees the token
     * vanish or return, and on unlock opens any waiting deeplink.
     */
    private fun showLock(show: Boolean) {
        locked = show
        if (!show) retryHint.visibility = View.GONE
        updateOverlay()
        if (appLoaded && !rendererDead) injectBridgeShim()
        if (!show) consumePendingDeeplink()
    }

    private fun showRetryLock() {
        retryHint.visibility = View.VISIBLE
        showLock(true)
    }

    /**
     * Stops the watchdog so no probes run in the background.
     */
    override fun onPause() {
        super.onPause()
        pausedAt = SystemClock.elapsedRealtime()
        foreground = false
        mainHandler.removeCallbacks(watchdog)
    }

    /**
     * Re-locks after more than LOCK_AFTER_MS away, only when a stored token exists and one is in
     * memory, then restarts the watchdog with a fresh grace period. Example: back after 90 s stays
     * unlocked; back after 3 minutes asks again.
     */
    override fun onResume() {
        super.onResume()
        val pausedLong = pausedAt > 0L &&
            SystemClock.elapsedRealtime() - pausedAt > LOCK_AFTER_MS
        if (tokenStore.isEnabled() && unlockedToken != null && pausedLong) {
            showLock(true)
            reAuthOverlay()
        }
        foreground = true
        probePending = false
        softReloadTried = false
        watchdogStartedAt = SystemClock.uptimeMillis()
        // Removing first keeps a single watchdog chain even if onResume runs twice in a row.
        mainHandler.removeCallbacks(watchdog)
        mainHandler.postDelayed(watchdog, WATCHDOG_INTERVAL_MS)
    }

    /**
     * Clears every queued callback, including a pending recreate, and destroys the WebView unless
     * onRenderProcessGone already did.
     */
    override fun onDestroy() {
        mainHandler.removeCallbacksAndMessages(null)
        if (!rendererDead && ::webView.isInitialized) {
            try { webView.destroy() } catch (_: Exception) {}
        }
        super.onDestroy()
    }

    /**
     * A new valid deeplink replaces any waiting one; an invalid extra leaves it as is. Posting
     * defers the load past this callback, and consumePendingDeeplink still waits while locked or
     * before the first load.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        extractDeeplink(intent)?.let { pendingDeeplink = it }
        if (!rendererDead) webView.post { consumePendingDeeplink() }
    }

    /**
     * Otherwise the deeplink stays pending for loadApp or the next unlock.
     */
    private fun consumePendingDeeplink() {
        if (rendererDead) return
        val dl = pendingDeeplink ?: return
        if (locked || !appLoaded) return
        pendingDeeplink = null
        webView.loadUrl(absoluteUrl(dl))
    }

    @Suppress("DeprecatedCallableAddReplaceWith")
    @Deprecated("Legacy back handling")
    override fun onBackPressed() {
        // Back walks WebView history first and leaves the Activity only when there is none or the
        // view is gone.
        if (!rendererDead && webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    companion object {
        /**
         * APP_URL, APP_HOST and the origin passed to addWebMessageListener name one site and must
         * change together.
         */
        private const val APP_URL = "https://webapp.example/"
        private const val APP_HOST = "webapp.example"
        private const val USER_AGENT_SUFFIX = "BobinkaApp/1.0"
        private const val SPLASH_TIMEOUT_MS = 8_000L
        private const val RECOVER_DELAY_MS = 250L
        // At most this many quick recovers within the window; after that the next
        // recreate() is delayed by RECOVER_PAUSE_MS.
        private const val MAX_RECOVERS_PER_WINDOW = 2
        private const val RECOVER_WINDOW_MS = 90_000L
        // Delay before the next recreate() once the quick recovers in the window are used up.
        private const val RECOVER_PAUSE_MS = 60_000L
        private const val WATCHDOG_INTERVAL_MS = 10_000L
        /**
         * With 10 s ticks, a stale probe is first noticed on the third tick after sending, 30 s
         * later.
         */
        private const val STALE_MS = 25_000L
        // Grace period after load before the watchdog may act on a stale probe
        private const val GRACE_MS = 15_000L
        /**
         * Two minutes, compared against elapsedRealtime in onResume.
         */
        private const val LOCK_AFTER_MS = 2 * 60 * 1000L
        /**
         * Used for both the availability check and the prompt, so the two always agree on what is
         * allowed.
         */
        private const val AUTHENTICATORS =
            BiometricManager.Authenticators.BIOMETRIC_STRONG or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL

        // across Activity recreations within one process (static, not instance)
        private var recoverCount = 0
        /**
         * Time of the last scheduled recover, compared with RECOVER_WINDOW_MS to decide whether
         * the quick-recover count restarts.
         */
        private var lastRecoverAt = 0L
    }
}
