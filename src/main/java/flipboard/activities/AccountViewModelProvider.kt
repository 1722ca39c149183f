package flipboard.activities

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class AccountViewModelProvider(
    private val owner: FragmentActivity
) : () -> ViewModel {
    override fun invoke(): ViewModel {
        return ViewModelProvider(owner)[AccountLoginActivity.AccountLoginViewModel::class.java]
    }
}
