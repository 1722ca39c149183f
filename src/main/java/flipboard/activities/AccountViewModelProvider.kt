/*
 * Makes the login view model scoped to the given activity on each call, and ViewModelProvider
 * gives back the same instance for that owner.
 */
package flipboard.activities

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider

class AccountViewModelProvider(
    private val owner: FragmentActivity
) : () -> AccountLoginActivity.AccountLoginViewModel {
    override fun invoke(): AccountLoginActivity.AccountLoginViewModel {
        return ViewModelProvider(owner)[AccountLoginActivity.AccountLoginViewModel::class.java]
    }
}
