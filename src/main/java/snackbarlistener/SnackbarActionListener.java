package snackbarlistener;

import snackbar.SnackbarBuilder;

/** Called when the action button of a snackbar is tapped. */
public interface SnackbarActionListener {
    void onAction(SnackbarBuilder snackbar);
}
