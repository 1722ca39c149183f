package signin

import app.ads2.SignInHelper

/** Receives the outcome of signing in through another service (Google, Facebook, Twitter, Samsung). */
interface SsoLoginCallback {
    fun onServiceTokenReceived(serviceId: String, token: String, tokenSecret: String?, serviceUserId: String?)

    fun onServiceLoginFailed(serviceId: String, errorMessage: String?, errorType: String?)

    fun onSignInMethodCancelled(method: SignInHelper.SignInMethod)
}
