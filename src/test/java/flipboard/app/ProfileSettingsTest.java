package flipboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import androidx.appcompat.app.AlertDialog;

import flipboard.activities.GenericActivity;
import flipboard.service.FlipboardManager;

import java.io.File;

/** The signed-in reader's account settings, on a server of their own (they change the sample account). */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class ProfileSettingsTest extends ContentServer {
    /** The settings' profile page changes the email (confirmed by the password), then the password; each screen closes once the server took it, and the reader, signed out, signs in with both. */
    @Test
    public void theEmailAndThePasswordAreChangedFromTheSettings() {
        // Dana's account (uid 1001) is signed in at a first start; later asserts rely on that uid.
        Activity home = AccountTest.signedInAtFirstStart();
        Activity settings = StartApp.tap(home, "Settings");
        // The profile row is tapped first, and the email page opens from the row below on the same
        // settings activity, which the next assert checks is a GenericActivity.
        StartApp.tap(settings, "Settings profile");
        Activity email = StartApp.tap(settings, "Settings notifications");
        assertEquals(GenericActivity.class, email.getClass());
        ((EditText) email.findViewById(R.id.change_email_new)).setText("dana@example.org");
        ((EditText) email.findViewById(R.id.change_email_password)).setText("flip-1234");
        email.findViewById(R.id.change_email_button).performClick();
        // Lets the server's answer arrive; the page finishes only after the server takes the
        // change.
        StartApp.settle();
        assertTrue(email.isFinishing());
        // The password page opens from the same settings activity, which is still open after the
        // email page closed.
        Activity password = StartApp.tap(settings, "Settings preferences");
        ((EditText) password.findViewById(R.id.update_password_existing)).setText("flip-1234");
        ((EditText) password.findViewById(R.id.update_password_new)).setText("flip-5678");
        password.findViewById(R.id.update_password_button).performClick();
        // The existing password given here is the one that confirmed the email change.
        StartApp.settle();
        assertTrue(password.isFinishing());
        // Both requests are checked under uid 1001, so they changed the signed-in account. The
        // whole log is the failure message.
        assertTrue(ContentServer.log.toString(), ContentServer.log.toString().contains("/v1/flipboard/updateAccount/1001")
                && ContentServer.log.toString().contains("/v1/flipboard/changePassword/1001"));
        // Signing out and back in with the new email and password shows that the server kept both,
        // not just the app.
        NotificationsTest.signOut(home);
        home = AccountTest.signedInAtFirstStart("dana@example.org", "flip-5678");
        // The same uid as before, so sign-in reached the changed account and did not create a new
        // one.
        assertEquals("1001", FlipboardManager.getInstance().getUser().uid);
        String texts = ServerStartTest.textsOf(home);
        // textsOf lower-cases, so "login\n" matches a Login line. Its absence together with the
        // handle means the profile shows a signed-in reader.
        assertTrue(texts, texts.contains("@danareads\n") && !texts.contains("login\n"));
    }

    /** A new reader creates an account from the profile's Login: the server answers a fresh account, so the details page (name, username) follows, and the profile shows the new account. */
    @Test
    public void aNewReaderCreatesAnAccountWithNameAndUsername() {
        // A signed-out reader after picking three topics; the profile then offers Login.
        Activity home = StartApp.pickTopicsAtFirstStart(3);
        StartApp.tap(home, "Settings profile");
        Activity login = StartApp.tap(home, "Login");
        AccountTest.enterEmail(login, "kim@example.com");
        ((EditText) login.findViewById(R.id.edit_password)).setText("kim-secret");
        // An email the server does not know gets a fresh account back, so the details page follows
        // on this same activity.
        login.findViewById(R.id.email_next_button).performClick();
        StartApp.settle();
        ((EditText) login.findViewById(R.id.edit_name)).setText("Kim Writer");
        ((EditText) login.findViewById(R.id.username_edit_text)).setText("kimwrites");
        // Settles after typing, so Next is tapped once whatever the typed username started has
        // answered.
        StartApp.settle();
        login.findViewById(R.id.details_next_button).performClick();
        StartApp.settle();
        // The login flow closes only after the details were sent and taken.
        assertTrue(login.isFinishing());
        String texts = ServerStartTest.textsOf(home);
        // The handle's line is matched with its two leading spaces, as the profile shows it.
        assertTrue(texts, !texts.contains("login\n") && texts.contains("  @kimwrites\n"));
    }

    /** The settings' update account page saves a new name and bio, which the account then holds; a username taken by another reader is shown as taken, and the reader stays signed in. */
    @Test
    public void theNameAndBioAreUpdatedAndATakenUsernameIsRefused() {
        Activity home = AccountTest.signedInAtFirstStart();
        Activity update = StartApp.tap(StartApp.tap(home, "Settings"), "Settings update account");
        ((EditText) update.findViewById(R.id.usernameEditText)).setText("riverlee");
        StartApp.settle();
        String texts = ServerStartTest.textsOf(update);
        // A taken username shows its message and disables Save (actionbarButton).
        assertTrue(texts, texts.contains("username is taken\n") && !update.findViewById(R.id.actionbarButton).isEnabled());
        ((EditText) update.findViewById(R.id.usernameEditText)).setText("danareads");
        ((EditText) update.findViewById(R.id.nameEditText)).setText("Dana Writer");
        ((EditText) update.findViewById(R.id.bioEditText)).setText("Maps and rivers");
        // Save closes the page and stores the name on the account held by FlipboardManager.
        StartApp.tap(update, "Save");
        assertTrue(update.isFinishing());
        // The uid is unchanged, so the reader stays signed in after saving.
        assertEquals("1001", FlipboardManager.getInstance().getUser().uid);
        assertEquals("Dana Writer", FlipboardManager.getInstance().getUser().getAccount("flipboard").getName());
        texts = ServerStartTest.textsOf(home);
        // The profile lines are lower-cased by textsOf, so they are matched in lower case.
        assertTrue(texts, texts.contains("dana writer\n") && texts.contains("maps and rivers\n"));
    }

    /** The update account page's private toggle, once confirmed, makes the profile private: the server keeps it and says so. */
    @Test
    public void theProfileIsMadePrivateFromTheUpdateAccountPage() {
        Activity home = AccountTest.signedInAtFirstStart();
        Activity update = StartApp.tap(StartApp.tap(home, "Settings"), "Settings update account");
        update.findViewById(R.id.privateToggleContainer).performClick();
        StartApp.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.settle();
        // Read from the user after the server answered, so it reflects what the server kept.
        assertTrue(FlipboardManager.getInstance().getUser().privateProfile);
    }

    /** The update account page's avatar, picked from the library (a sample image), is uploaded; the server keeps and serves it, and gives it as the reader's profile image once saved. */
    @Test
    public void anAvatarPickedFromTheLibraryIsUploaded() {
        Activity home = AccountTest.signedInAtFirstStart();
        Activity update = StartApp.tap(StartApp.tap(home, "Settings"), "Settings update account");
        update.findViewById(R.id.avatarImageView).performClick();
        StartApp.settle();
        // the chooser's second option: Choose from library
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // The library choice starts a GET_CONTENT picker; its intent is needed to send the result
        // back.
        Intent pick = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // An absolute file URI, so the app can open the sample image whatever directory it
        // resolves paths from.
        Uri image = Uri.fromFile(new File("stubs/server/sample/articles/tide-pools.png").getAbsoluteFile());
        shadowOf(update).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        // the image is read, scaled and uploaded off the main thread: a busy machine may take longer
        for (int i = 0; i < 20 && !ContentServer.log.toString().contains("/v1/flipboard/uploadImage/1001"); i++) StartApp.settle();
        // The latest toast goes in the failure message, so an upload error shows next to the log.
        assertTrue(ShadowToast.getTextOfLatestToast() + "\n" + ContentServer.log, ContentServer.log.toString().contains("/v1/flipboard/uploadImage/1001"));
        StartApp.tap(update, "Save");
        String avatar = FlipboardManager.getInstance().getUser().getAccount("flipboard").getProfileImageUrl();
        // The profile image is the server's copy under /uploads/, not the local file URI.
        assertTrue(avatar, avatar.contains("/uploads/"));
        // The server served that path with 200, so the upload is kept and reachable.
        assertTrue(ContentServer.log.toString(), ContentServer.log.toString().contains("GET " + Uri.parse(avatar).getPath() + " -> 200"));
    }
}
