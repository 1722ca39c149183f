// Stand-in for signing in through Google, Facebook, Twitter and Samsung accounts and Smart Lock, whose SDKs this build can't include: none is available.
package app.signin

import android.app.Activity
import android.content.Intent
import app.ads2.SignInHelper
import signin.SsoLoginCallback

/** Signs the user in through another service's account, and reads or saves the login through Smart Lock. */
class SsoLoginHelper(
    private val activity: Activity,
    private val isFirstRun: Boolean,
    private val callback: SsoLoginCallback
) {
    fun isGoogleSignInAvailable(requestCode: Int): Boolean = false

    fun isFacebookSignInAvailable(): Boolean = false

    fun isTwitterSignInAvailable(): Boolean = false

    fun isSamsungSignInAvailable(requestCode: Int, accountRequestCode: Int): Boolean = false

    fun startSignIn(method: SignInHelper.SignInMethod, inFirstLaunch: Boolean, isLoginOnly: Boolean, navFrom: String) {
        callback.onSignInMethodCancelled(method)
    }

    fun requestCredentials(showHints: Boolean, requestCode: Int, hintRequestCode: Int, credentialCallback: SmartLockHelper.CredentialCallback): Boolean = false

    fun saveCredential(credentials: SignInHelper.Credentials2?, requestCode: Int, onDone: () -> Unit) {
        onDone()
    }

    fun deleteCredential(credentials: SignInHelper.Credentials2) {
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }
}
