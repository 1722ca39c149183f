// Stand-in for Google Smart Lock for Passwords (play-services-auth Credentials API), which this build can't include: no credential is ever stored or read.
package app.signin

import android.app.Activity
import android.content.Intent
import app.ads2.SignInHelper

/** Reads, saves and deletes the user's saved login through Smart Lock for Passwords. */
class SmartLockHelper(private val activity: Activity) {

    /** Told what Smart Lock found when credentials were requested. */
    interface CredentialCallback {
        fun onCredentialResult(info: SignInHelper.Credentials2?)

        fun onProviderChosen(method: SignInHelper.SignInMethod)

        fun onCredentialAccepted(userCredential: SignInHelper.Credentials2)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    fun deleteCredential(login: String, onDone: (Boolean) -> Unit) {
        onDone(false)
    }

    fun saveCredential(activity: Activity, login: String, password: String, requestCode: Int, onDone: () -> Unit) {
        onDone()
    }
}
