// Stand-in for Google Smart Lock for Passwords (play-services-auth Credentials API), which this build can't include: never available.
package app.signin

import android.content.Context

/** Tells whether Smart Lock for Passwords can be used on this device. */
class SmartLockAvailability private constructor() {
    fun isAvailable(context: Context): Boolean = false

    companion object {
        @JvmStatic
        val instance = SmartLockAvailability()
    }
}
