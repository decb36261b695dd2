/*
 * Application entry point that stores itself in the static `instance`, then initializes logging,
 * the beta expiry info, the headphone database, and the library, transport and settings singletons
 * in a fixed order. Log.init runs before the first Log.p call, and the headphone profiles are
 * loaded before the library, transport and settings are initialized.
 */
package kr.prinevia.keenhear

import android.app.Application
import android.content.Context
import kr.prinevia.keenhear.audio.Transport
import kr.prinevia.keenhear.data.Beta
import kr.prinevia.keenhear.data.Library
import kr.prinevia.keenhear.data.Log
import kr.prinevia.keenhear.data.Settings
import kr.prinevia.keenhear.dsp.HeadphoneDB
import kr.prinevia.keenhear.dsp.HeadphoneProfile
import org.json.JSONArray

class KeenhearApp : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this

        Log.init(this)
        Log.p("--- Keenhear Android 1.0 (440968) start, build 1793683681588")
        Beta.init(this)
        Log.p("beta build expires ${Beta.expiresText} (${Beta.daysLeft} days left)")

        loadHeadphoneDB()

        Library.init(this)
        Transport.init(this)
        Settings.init(this)
        Settings.shared.attach()
    }

    // 내장 + 사용자 커스텀 헤드폰 DB
    private fun loadHeadphoneDB() {
        // A missing or malformed bundled asset is only logged, and HeadphoneDB.builtin then keeps
        // whatever value it already had.
        try {
            val json = assets.open("headphones.json").bufferedReader().readText()
            HeadphoneDB.builtin = HeadphoneProfile.list(json)
        } catch (e: Exception) {
            Log.p("headphones.json missing or invalid: $e")
        }
        // Custom profiles are stored as one JSON array string under "hp.custom"; a parse failure
        // is swallowed and leaves the custom list unchanged.
        val prefs = getSharedPreferences("keenhear", Context.MODE_PRIVATE)
        prefs.getString("hp.custom", null)?.let {
            runCatching { HeadphoneDB.custom = HeadphoneProfile.list(it) }
        }
        // Each change rewrites the whole array, and apply() commits it asynchronously.
        HeadphoneDB.onCustomChanged = { list ->
            val arr = JSONArray(); list.forEach { arr.put(it.toJSON()) }
            prefs.edit().putString("hp.custom", arr.toString()).apply()
        }
        Log.p("headphone DB: ${HeadphoneDB.builtin.size} built-in, ${HeadphoneDB.custom.size} custom")
    }

    companion object {
        /**
         * Set once in onCreate; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: KeenhearApp
            private set
    }
}
