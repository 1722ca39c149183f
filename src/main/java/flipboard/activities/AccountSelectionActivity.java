package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import flipboard.service.LoginResult;

/**
 * Kept only as a forwarding step: it starts AccountLoginActivity with request code 9946, hands
 * back its result code and finishes.
 */
@Deprecated
public class AccountSelectionActivity extends FlipboardActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Defaults to true when the caller did not set the extra.
        boolean login = intent.getBooleanExtra("extra_login_only", true);
        boolean fromBriefing = intent.getBooleanExtra("extra_initialized_from_briefing", false);
        // Coming from the briefing forces the nav source to "briefing", and the caller's
        // extra_nav_from is then ignored.
        AccountLoginActivity.startForResult(
                this,
                fromBriefing ? "briefing" : intent.getStringExtra("extra_nav_from"),
                null,
                login,
                false,
                fromBriefing,
                false,
                false,
                9946, new Function1<LoginResult, Unit>() {
                    @Override
                    public Unit invoke(LoginResult loginResult) {
                        // The caller sees the login flow's own result code, and this activity
                        // closes once that flow ends.
                        setResult(loginResult.getResultCode());
                        finish();
                        return null;
                    }
                }
        );
    }

    @Override
    public String getNavName() {
        return "account_selection";
    }
}
