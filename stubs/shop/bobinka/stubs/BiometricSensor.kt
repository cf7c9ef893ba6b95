// Stand-in for the phone's biometric sensor: a Robolectric shadow of the framework BiometricPrompt
// that keeps the prompt the app shows open until a test's own call answers it, with success
// (handing back the CryptoObject that the app gave) or with an error.
package shop.bobinka.stubs

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.concurrent.Executor

@Implements(BiometricPrompt::class)
class BiometricSensor {

    private class Pending(
        val crypto: BiometricPrompt.CryptoObject?,
        val executor: Executor,
        val callback: BiometricPrompt.AuthenticationCallback
    )

    @Implementation
    protected fun authenticate(
        crypto: BiometricPrompt.CryptoObject,
        cancel: CancellationSignal,
        executor: Executor,
        callback: BiometricPrompt.AuthenticationCallback
    ) {
        pending = Pending(crypto, executor, callback)
    }

    @Implementation
    protected fun authenticate(
        cancel: CancellationSignal,
        executor: Executor,
        callback: BiometricPrompt.AuthenticationCallback
    ) {
        pending = Pending(null, executor, callback)
    }

    companion object {
        private var pending: Pending? = null

        /** Whether a prompt is waiting for an answer. */
        @JvmStatic
        fun isShowing(): Boolean {
            ShadowLooper.idleMainLooper()
            return pending != null
        }

        @JvmStatic
        fun succeed() {
            val p = take()
            val result = ReflectionHelpers.callConstructor(
                BiometricPrompt.AuthenticationResult::class.java,
                ClassParameter.from(BiometricPrompt.CryptoObject::class.java, p.crypto),
                ClassParameter.from(Int::class.javaPrimitiveType, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
            )
            p.executor.execute { p.callback.onAuthenticationSucceeded(result) }
            ShadowLooper.idleMainLooper()
        }

        @JvmStatic
        fun fail(errorCode: Int = BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT) {
            val p = take()
            p.executor.execute { p.callback.onAuthenticationError(errorCode, "error $errorCode") }
            ShadowLooper.idleMainLooper()
        }

        private fun take(): Pending {
            ShadowLooper.idleMainLooper()
            return checkNotNull(pending) { "no biometric prompt is showing" }.also { pending = null }
        }

        @Resetter
        @JvmStatic
        fun reset() {
            pending = null
        }
    }
}
