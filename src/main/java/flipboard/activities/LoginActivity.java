/*
 * Pass-through screen that starts the account login flow for a result. When the callback delivers
 * the login result, it copies that result's code as its own result and finishes. A launch from the
 * briefing forces the navigation source to "briefing" and ignores the nav extra. The fixed request
 * code and boolean flags are passed on unchanged.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;

import kotlin.jvm.functions.Function1;
import flipboard.service.LoginResult;
import kotlin.Unit;

/**
 * Opens AccountLoginActivity and finishes when the activity returns
 */
@Deprecated
public class LoginActivity extends FlipboardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        boolean fromBriefing = intent.getBooleanExtra("extra_initialized_from_briefing", false);
        String navFrom = fromBriefing ? "briefing" :
                intent.getStringExtra("extra_nav_from");

        AccountLoginActivity.startForResult(this,
                navFrom,
                null,
                true,
                false,
                fromBriefing,
                false,
                false,
                0x26da,
                new Function1<LoginResult, Unit>() {
                    @Override
                    public Unit invoke(LoginResult loginResult) {
                        LoginActivity.this.setResult(loginResult.getResultCode());
                        LoginActivity.this.finish();
                        // The Kotlin Unit return is ignored by the caller here, so null is
                        // returned.
                        return null;
                    }
                });
    }

    @Override
    public String getUsageTag() {
        return "login";
    }

}
