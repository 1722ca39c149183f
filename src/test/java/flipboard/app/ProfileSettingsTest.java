package flipboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import flipboard.activities.GenericActivity;

/** The signed-in reader's account settings, on a server of their own (they change the sample account). */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class ProfileSettingsTest extends ContentServer {
    /** The settings' profile page changes the email (confirmed by the password), then the password; each screen closes once the server took it. */
    @Test
    public void theEmailAndThePasswordAreChangedFromTheSettings() {
        Activity home = StartApp.pickTopicsAtFirstStart(3);
        StartApp.tap(home, "Settings profile");
        AccountTest.signInWithTheSampleAccount(StartApp.tap(home, "Login"));
        Activity settings = StartApp.tap(home, "Settings");
        StartApp.tap(settings, "Settings profile");
        Activity email = StartApp.tap(settings, "Settings notifications");
        assertEquals(GenericActivity.class, email.getClass());
        ((EditText) email.findViewById(R.id.change_email_new)).setText("dana@example.org");
        ((EditText) email.findViewById(R.id.change_email_password)).setText("flip-1234");
        email.findViewById(R.id.change_email_button).performClick();
        StartApp.settle();
        assertTrue(email.isFinishing());
        Activity password = StartApp.tap(settings, "Settings preferences");
        ((EditText) password.findViewById(R.id.update_password_existing)).setText("flip-1234");
        ((EditText) password.findViewById(R.id.update_password_new)).setText("flip-5678");
        password.findViewById(R.id.update_password_button).performClick();
        StartApp.settle();
        assertTrue(password.isFinishing());
        assertTrue(ContentServer.log.toString(), ContentServer.log.toString().contains("/v1/flipboard/updateAccount/1001")
                && ContentServer.log.toString().contains("/v1/flipboard/changePassword/1001"));
    }
}
