// Stand-in for the WebView renderer's message-listener feature, which Robolectric's WebView lacks:
// WEB_MESSAGE_LISTENER is reported supported, and the listener that addWebMessageListener registers
// is kept so a test can post a page message to it, as the page's script would.
package shop.bobinka.stubs

import android.net.Uri
import android.webkit.WebView
import androidx.webkit.JavaScriptExecutionException
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import androidx.webkit.WebViewOutcomeReceiver
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowLooper

@Implements(WebViewFeature::class)
class WebMessageListenerFeature {
    companion object {
        @Implementation
        @JvmStatic
        fun isFeatureSupported(feature: String): Boolean = feature == WebViewFeature.WEB_MESSAGE_LISTENER
    }
}

@Implements(WebViewCompat::class)
class WebMessageListeners {
    private class Registered(val view: WebView, val name: String, val listener: WebViewCompat.WebMessageListener)

    companion object {
        private val registered = mutableListOf<Registered>()

        @Implementation
        @JvmStatic
        fun addWebMessageListener(
            view: WebView,
            jsObjectName: String,
            allowedOriginRules: Set<String>,
            listener: WebViewCompat.WebMessageListener
        ) {
            registered += Registered(view, jsObjectName, listener)
        }

        /** Posts [data] on the page's [jsObjectName] object, as the main frame at [origin] would. */
        @JvmStatic
        fun post(jsObjectName: String, data: String, origin: String) {
            val r = registered.last { it.name == jsObjectName }
            r.listener.onPostMessage(r.view, WebMessageCompat(data), Uri.parse(origin), true, NoReply)
            ShadowLooper.idleMainLooper()
        }

        @Resetter
        @JvmStatic
        fun reset() {
            registered.clear()
        }
    }

    private object NoReply : JavaScriptReplyProxy() {
        override fun postMessage(message: String) {}
        override fun postMessage(message: ByteArray) {}
        override fun executeJavaScript(
            script: String,
            receiver: WebViewOutcomeReceiver<String, JavaScriptExecutionException>?
        ) {}
    }
}
