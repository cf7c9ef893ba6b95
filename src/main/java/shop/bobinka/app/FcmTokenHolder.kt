package shop.bobinka.app

import android.content.Context

/**
 * The last FCM push token, kept across launches so the page gets it before Firebase answers.
 */
object FcmTokenHolder {
    private const val PREFS_NAME = "fcm"
    private const val KEY_TOKEN = "token"

    fun get(context: Context): String? = prefs(context).getString(KEY_TOKEN, null)

    fun save(context: Context, token: String) {
        prefs(context).edit().putString(KEY_TOKEN, token).apply()
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
