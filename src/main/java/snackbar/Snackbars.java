package snackbar;

/** Shows snackbars described by a {@link SnackbarBuilder}. */
public final class Snackbars {
    private Snackbars() {
    }

    public static void show(SnackbarBuilder builder) {
        builder.show();
    }
}
