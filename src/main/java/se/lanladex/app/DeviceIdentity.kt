/*
 * Returns a random UUID kept under "deviceId" in the "trainer" preferences, creating and saving
 * one on the first call.
 */
package se.lanladex.app

import android.content.Context
import java.util.UUID

/** A stable per-install identifier. */
object DeviceIdentity {
    fun id(context: Context): String {
        val prefs = context.getSharedPreferences("trainer", Context.MODE_PRIVATE)
        return prefs.getString("deviceId", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("deviceId", it).apply()
        }
    }
}
