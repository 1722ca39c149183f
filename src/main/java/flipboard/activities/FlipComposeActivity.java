/*
 * Shows a screen where the user writes a comment and flips it into a magazine, with an optional
 * uploaded image, or hands off to a URL picker screen. onCreate binds the views and resolves the
 * target magazine from the "remoteId" extra, either from the user's own magazines or, for
 * community sections, from a fetched community list; if no magazine is found, the screen closes
 * with an error. The layout switches between a plain text mode and an image compose mode through
 * prepareComposeMode and restoreComposeLayout, which share composeOffset to remember the
 * container's vertical position. An uploaded image's URL lands in imageUrl[0], and postToMagazine
 * later sends it along with the comment. The post button's state follows the text length, and
 * compose mode also turns it on.
 */
package flipboard.activities;

import androidx.core.content.res.ResourcesCompat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import flipboard.gui.FLEditText;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.TriangleView;
import flipboard.gui.section.SectionCoverUtil;
import flipboard.model.Magazine;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User2;
import flipboard.toolbox.usage.UsageEvent;

import java.util.List;

import observers.SimpleObserver;

import picker.ImagePickerContract;

import resources.Attrs;
import resources.Colors;
import resources.Drawables;
import resources.Ids;
import resources.Layouts;
import resources.Strings;

import app.ads2.CrashReporter;
import app.ads2.ImageManager;
import app.ads2.SocialHelper;

import app.android.util.AndroidExtensionsKt;
import app.android.util.ColorUtils;

import kotlin.Pair;

public class FlipComposeActivity extends FlipboardActivity {
    private static final app.ads2.FlipLog LOG = app.ads2.FlipLog.get("flip_compose");

    private FLTextView postButton;
    private FLTextView nameText;
    private FLEditText editText;
    private LinearLayout composeLayout;
    private View inputSpacer;
    private FLMediaView mediaView;
    RelativeLayout mainOptions;
    LinearLayout urlOptions;
    View rootView;

    private Magazine magazine;
    /**
     * Holds the profile image URL of the "flipboard" account; it stays null when the user has no
     * such account.
     */
    private String[] avatarUrl = new String[1];
    /**
     * Starts as an empty string and is replaced by the URL returned from the upload;
     * postToMagazine always passes it, so a text-only post sends "".
     */
    String[] imageUrl = new String[]{""};
    /**
     * The container's Y position, captured when entering compose mode so that restoreComposeLayout
     * can put the box back where it was.
     */
    private float composeOffset;
    /**
     * Set once in onCreate from the editor's line height; onTextChanged multiplies it by the line
     * count to size the spacer.
     */
    private static int lineHeight;

    private final ActivityResultLauncher<Uri> imagePicker;
    private final ActivityResultLauncher<Intent> urlPicker;

    /**
     * registerForActivityResult must be called before the activity reaches STARTED, so both
     * launchers are created during construction and kept final for reuse.
     */
    public FlipComposeActivity() {
        //Register the image picker callback in the constructor
        imagePicker = registerForActivityResult(new ImagePickerContract(), this::onImagePicked);
        //Register the url picker callback in the constructor
        urlPicker = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), this::onUrlPicked);
    }

    /**
     * Runs after each magazine lookup and does nothing when one was found; otherwise it shows a
     * toast, records a non-fatal exception and closes the screen.
     */
    private void finishIfNoMagazine() {
        if (magazine == null) {
            getToaster().showError(getResources().getString(Strings.flip_compose_magazine_error));
            CrashReporter.recordException(new IllegalStateException("Magazine null in flip compose"), null);
            finish();
        }
    }

    @Override
    public String getNavFrom() {
        return "flip_compose";
    }

    /**
     * Each of the three steps here (secondary text color, no background, disabled) is undone by
     * enablePostButton, so the two must stay symmetric.
     */
    private void disablePostButton() {
        postButton.setTextColor(AndroidExtensionsKt.getThemeDataValue(this, Attrs.secondaryTextColor));
        postButton.setBackground(null);
        postButton.setEnabled(false);
    }

    private void enablePostButton() {
        postButton.setEnabled(true);
        postButton.setBackgroundResource(Drawables.post_button_background);
        postButton.setTextColor(ContextCompat.getColor(this, Colors.post_button_text));
    }

    private void postToMagazine(Magazine magazine, String comment) {
        SocialHelper.shareMagazine(this, magazine, imageUrl[0], comment);
    }

    /**
     * Shows a progress dialog, then loads the bitmap from the picked uri and delivers it on the
     * main thread so the callbacks can touch views. prepareComposeMode runs right away, before the
     * upload finishes, so the layout switches while the image is still loading.
     */
    private void uploadImage(Uri uri) {
        newProgressBuilder().show();
        FlipboardManager.requireInstance().getFlapClient().loadBitmapImage(this, uri, 1024).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(this::onImageLoaded)
                .doOnError(this::onImageError)
                .subscribe(new SimpleObserver<Pair<String, Bitmap>>());
        prepareComposeMode();
    }

    private void restoreComposeLayout() {
        //changes aspect of UI after exiting compose&preview mode
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mediaView.setVisibility(View.GONE);
        mediaView.setDrawable(null);
        composeLayout.setY(composeOffset);
        editText.setHint(Strings.flip_compose_hint);
        editText.setTextSize(25);
        editText.setHintTextColor(AndroidExtensionsKt.getThemeDataValue(this, Attrs.secondaryTextColor));
        editText.setTextColor(AndroidExtensionsKt.getThemeDataValue(this, Attrs.primaryTextColor));
        nameText.setTextColor(AndroidExtensionsKt.getThemeDataValue(this, Attrs.primaryTextColor));
        inputSpacer.setVisibility(View.VISIBLE);
        // Main options come back only if the editor is unfocused, because a focused editor shows
        // the URL options instead (see animateOptions).
        if (!editText.hasFocus()) {
            mainOptions.setVisibility(View.VISIBLE);
        }
        urlOptions.setVisibility(View.GONE);
        // Only an empty editor disables posting; existing text keeps the button enabled after
        // leaving compose mode.
        if (editText.getText().length() == 0) {
            disablePostButton();
        }
    }

    /**
     * The pair's first value is the uploaded image URL, kept for posting, and its second is the
     * bitmap shown in the preview; the dialog opened in uploadImage is then dismissed.
     */
    private void onImageLoaded(Pair<String, Bitmap> imageBitmapState) throws Throwable {
        String url = imageBitmapState.getFirst();
        Bitmap bmp = imageBitmapState.getSecond();
        imageUrl[0] = url;
        mediaView.setVisibility(View.VISIBLE);
        mediaView.setBitmap(bmp);
        dismissProgressDialog();
    }

    /**
     * On failure the error is logged and the dialog closed, but the layout stays in compose mode
     * and imageUrl keeps its previous value.
     */
    private void onImageError(Throwable throwable) throws Throwable {
        LOG.errorThrowable(throwable);
        dismissProgressDialog();
    }

    private void onImagePicked(Uri uri) {
        // A null uri starts no upload, so the screen stays as it is.
        if (uri != null) {
            uploadImage(uri);
        }
    }

    /**
     * Only RESULT_OK from the URL picker is passed on to this activity's caller and closes the
     * compose screen; any other result leaves it open.
     */
    private void onUrlPicked(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void positionComposeBox() {
        DisplayMetrics m = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(m);
        // For example, on a 2000 px tall display the box is placed at Y = 200.
        float composeOffset = (float) (m.heightPixels * 0.10); //leave 10% of vertical screen space empty on top
        LinearLayout composeLayout = findViewById(Ids.flip_compose_container);
        composeLayout.setY(composeOffset);
    }

    /**
     * ADJUST_PAN makes the keyboard pan the window instead of resizing it. The current Y must be
     * saved before setY(0); reversing the order would store 0 and restoreComposeLayout could never
     * return the box to its offset.
     */
    private void prepareComposeMode() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        composeOffset = composeLayout.getY();
        mediaView.setVisibility(View.VISIBLE);
        composeLayout.setY(0);
        editText.setHint(Strings.flip_compose_image_hint);
        editText.setTextSize(15);
        editText.setHintTextColor(ContextCompat.getColor(this, Colors.compose_hint_text));
        editText.setTextColor(ContextCompat.getColor(this, Colors.compose_text));
        nameText.setTextColor(ContextCompat.getColor(this, Colors.compose_name_text));
        inputSpacer.setVisibility(View.GONE);
        mainOptions.setVisibility(View.GONE);
        urlOptions.setVisibility(View.GONE);
        enablePostButton();
    }

    /**
     * Returns early while the image preview is visible, so neither options row reappears in
     * compose mode. Gaining focus swaps in the URL options and losing it brings back the main
     * options; the row being shown fades from 0 to full opacity over 300 ms after a 100 ms delay.
     */
    public void animateOptions(boolean hasFocus) {
        if (mediaView.getVisibility() == View.VISIBLE) {
            return;
        }

        View currentView;
        if (hasFocus) {
            mainOptions.setVisibility(View.GONE);
            urlOptions.setVisibility(View.VISIBLE);
            urlOptions.setAlpha(0f);
            currentView = urlOptions;
        } else {
            mainOptions.setVisibility(View.VISIBLE);
            urlOptions.setVisibility(View.GONE);
            mainOptions.setAlpha(0f);
            currentView = mainOptions;
        }
        ViewCompat.animate(currentView)
                .alpha(1f)
                .setStartDelay(100)
                .setDuration(300)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // on screens at least 600dp tall the main options stay visible
                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                        // For example, a root view 1800 px tall at density 3 is 600 dp, so the
                        // main options replace the URL row once the fade ends.
                        float heightDp = rootView.getHeight() / metrics.density;
                        if (heightDp >= 600f) {
                            mainOptions.setVisibility(View.VISIBLE);
                            urlOptions.setVisibility(View.GONE);
                        }
                    }
                }).setInterpolator(new DecelerateInterpolator())
                .withLayer()
                .start();
    }

    public void onTextChanged() {
        if (editText.getText().length() > 0) {
            enablePostButton();
        } else {
            disablePostButton();
        }
        // Spacer height is lines times line height; for example, 3 lines at a 60 px line height
        // gives 180 px.
        int height = editText.getLineCount() * lineHeight;
        int lineCount = editText.getLineCount();

        // the input spacer only grows with the text from 2 up to 4 lines
        if (lineCount > 1 && lineCount < 5) {
            inputSpacer.getLayoutParams().height = height;
            inputSpacer.requestLayout();
        }
    }

    /**
     * Returns silently while no magazine is resolved, which covers the wait for the community
     * fetch. After sharing, a usage event records whether the magazine is public or private and
     * how many magazines the user has in total.
     */
    void submitPost() {
        if (magazine == null) {
            return;
        }
        String comment = editText.getText().toString();
        postToMagazine(magazine, comment);
        UsageEvent.create(UsageEvent.EventAction.flip, UsageEvent.EventCategory.item)
                .set(UsageEvent.CommonEventData.type, magazine.isMagazineVisible()
                        ? UsageEvent.EventDataType.public_mag
                        : UsageEvent.EventDataType.private_mag)
                .set(UsageEvent.CommonEventData.number_items, FlipboardManager.requireInstance().getCurrentUser().getAllMagazines().size())
                .set(UsageEvent.CommonEventData.nav_from, "flip_compose")
                .submit(true);
    }

    public void openUrlPicker() {
        if (magazine == null) {
            return;
        }
        Intent urlPickerIntent = new Intent(this, FlipComposeUrlPickerActivity.class);
        // The picker uses this id to look up the same magazine among the current user's magazines.
        urlPickerIntent.putExtra("remoteId", magazine.remoteid);
        urlPicker.launch(urlPickerIntent);
    }

    /**
     * Hides the keyboard, enters compose mode and clears focus, then schedules the picker launch
     * 100 ms later on this thread's looper. restoreComposeLayout runs immediately afterwards,
     * before the delayed launch. The picker opens only if a target uri can be created.
     */
    public void openImagePicker() {
        //close keyboard before launching the image picker
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        prepareComposeMode();
        editText.clearFocus();
        //wait 100ms before bringing up the image picker
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Uri uri = ImagePickerContract.createImageUri(FlipComposeActivity.this);
                if (uri != null) {
                    mainOptions.setVisibility(View.VISIBLE);
                    imagePicker.launch(uri);
                }
            }
        }, 100);
        restoreComposeLayout();
    }

    @Override
    public void onBackPressed() {
        // A container at Y 0 or hidden main options marks compose mode or a focused editor, so the
        // normal layout is restored before the default back handling.
        if (composeLayout.getY() == 0 || mainOptions.getVisibility() == View.GONE) {
            restoreComposeLayout();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.flip_compose);
        postButton = findViewById(Ids.flip_compose_post_button);
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPost();
            }
        });
        ImageView authorImage = findViewById(Ids.author_image);
        nameText = findViewById(Ids.user_name);
        editText = findViewById(Ids.flip_compose_text);
        composeLayout = findViewById(Ids.flip_compose_container);
        inputSpacer = findViewById(Ids.input_spacer);
        mediaView = findViewById(Ids.flip_compose_image);
        mainOptions = findViewById(Ids.main_options);
        FLMediaView photosButton = findViewById(Ids.photos_button);
        FLMediaView photosButtonEnabled = findViewById(Ids.photos_button_enabled);
        urlOptions = findViewById(Ids.url_options);
        FLMediaView urlButton = findViewById(Ids.url_button);
        FLMediaView urlButtonEnabled = findViewById(Ids.url_button_enabled);
        TriangleView triangleView = findViewById(Ids.triangle);
        rootView = findViewById(Ids.root_view);

        findViewById(Ids.photos_option).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openImagePicker();
            }
        });
        findViewById(Ids.photos_option_enabled).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openImagePicker();
            }
        });
        findViewById(Ids.url_option).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUrlPicker();
            }
        });
        findViewById(Ids.url_option_enabled).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUrlPicker();
            }
        });
        // Every text change re-evaluates the post button and the spacer height; every focus change
        // swaps the options rows.
        com.jakewharton.rxbinding4.widget.RxTextView.afterTextChangeEvents(editText)
                .subscribe(new io.reactivex.rxjava3.functions.Consumer<com.jakewharton.rxbinding4.widget.TextViewAfterTextChangeEvent>() {
                    @Override
                    public void accept(com.jakewharton.rxbinding4.widget.TextViewAfterTextChangeEvent event) {
                        onTextChanged();
                    }
                });
        com.jakewharton.rxbinding4.view.RxView.focusChanges(editText)
                .subscribe(new io.reactivex.rxjava3.functions.Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean hasFocus) {
                        animateOptions(hasFocus);
                    }
                });

        User2 currentUser = FlipboardManager.requireInstance().getCurrentUser();
        Account flipboardAccount = currentUser.findAccount("flipboard");
        if (flipboardAccount != null) {
            avatarUrl[0] = (flipboardAccount.getProfileImageUrl());
        }
        if (authorImage != null) {
            ImageManager.with(this)
                    .circleCrop()
                    .load(avatarUrl[0])
                    .placeholder(Drawables.avatar_placeholder)
                    .into(authorImage);
        }
        // The name view keeps its layout default when there is no account or the account has no
        // name.
        if (flipboardAccount != null && flipboardAccount.getName() != null) {
            nameText.setText(flipboardAccount.getName());
        }

        // lineHeight must be read here, before typing triggers onTextChanged, which depends on it.
        lineHeight = editText.getLineHeight();
        positionComposeBox();

        //set background for image and link buttons
        mediaView.setForeground(SectionCoverUtil.createGradientDrawable(ContextCompat.getColor(this, Colors.image_overlay), 8, 48));
        int iconColor = AndroidExtensionsKt.getThemeDataValue(this, Attrs.iconColor);
        photosButtonEnabled.setBackground(ColorUtils.tintDrawable(ResourcesCompat.getDrawable(getResources(), Drawables.option_button_background_enabled, null), iconColor));
        photosButton.setBackground(ColorUtils.tintDrawable(ResourcesCompat.getDrawable(getResources(), Drawables.option_button_background, null), iconColor));
        urlButtonEnabled.setBackground(ColorUtils.tintDrawable(ResourcesCompat.getDrawable(getResources(), Drawables.option_button_background_enabled, null), iconColor));
        urlButton.setBackground(ColorUtils.tintDrawable(ResourcesCompat.getDrawable(getResources(), Drawables.option_button_background, null), iconColor));
        triangleView.setFillColor(ContextCompat.getColor(this, Colors.triangle_fill));

        final String remoteId = getIntent().getStringExtra("remoteId");
        Section section = currentUser.findSectionByRemoteId(remoteId);
        // For community sections the magazine arrives asynchronously, and until then magazine is
        // null, so posting and the URL picker do nothing. doFinally runs after success or error,
        // so a failed fetch or a list with no match also ends the screen.
        if (section != null && section.isCommunity()) {
            FlipboardManager.requireInstance().getFlapClient().fetchCommunities()
                    .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                    .doFinally(new io.reactivex.rxjava3.functions.Action() {
                        @Override
                        public void run() {
                            finishIfNoMagazine();
                        }
                    })
                    .subscribe(new SimpleObserver<List<Magazine>>() {
                        @Override
                        public void onResult(List<Magazine> magazines) {
                            // Both ids are compared with an "auth/" prefix added when it is
                            // missing, so "abc" and "auth/abc" match; the first matching magazine
                            // wins.
                            String magazineRemoteId = remoteId;
                            if (!magazineRemoteId.startsWith("auth/")) {
                                magazineRemoteId = "auth/" + magazineRemoteId;
                            }
                            for (Magazine magazine : magazines) {
                                String remoteId = magazine.remoteid;
                                if (!remoteId.startsWith("auth/")) {
                                    remoteId = "auth/" + remoteId;
                                }
                                if (remoteId.equals(magazineRemoteId)) {
                                    FlipComposeActivity.this.magazine = magazine;
                                    break;
                                }
                            }
                        }
                    });
        } else {
            // Any other section resolves synchronously from the user's own magazines and is
            // checked straight away.
            magazine = currentUser.findMagazineByRemoteId(remoteId);
            finishIfNoMagazine();
        }
    }
}
