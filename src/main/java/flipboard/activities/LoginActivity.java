package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;

import gm.l_2;
import flipboard.service.LoginResult;
import vl.e0_2;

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

        AccountLoginActivity.launchForResult(this,
                navFrom,
                null,
                true,
                false,
                fromBriefing,
                false,
                false,
                0x26da,
                new l_2<LoginResult, e0_2>() {
                    @Override
                    public e0_2 invoke(LoginResult loginResult) {
                        LoginActivity.this.setResult(loginResult.getResultCode());
                        LoginActivity.this.finish();
                        return null;
                    }
                });
    }

    @Override
    public String getUsageTag() {
        return "login";
    }

}
