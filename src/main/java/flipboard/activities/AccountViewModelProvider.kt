package flipboard.activities

import androidx.fragment.app.f_2
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class AccountViewModelProvider(
    private val owner: f_2
) : () -> ViewModel {
    override fun invoke(): ViewModel {
        return ViewModelProvider(owner)[AccountLoginActivity.AccountLoginViewModel::class.java]
    }
}
