package snackbarlistener;

import snackbar.SnackbarBuilder;

/** Follows a snackbar through its life: about to show, showing, shown, dismissed by its action, leaving, gone. */
public interface SnackbarCallback {
    void onShow(SnackbarBuilder snackbar);

    void onShowing(SnackbarBuilder snackbar);

    void onShown(SnackbarBuilder snackbar);

    void onDismiss(SnackbarBuilder snackbar);

    void onDismissing(SnackbarBuilder snackbar);

    void onDismissed(SnackbarBuilder snackbar);
}
