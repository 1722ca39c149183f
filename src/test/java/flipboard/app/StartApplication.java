package flipboard.app;

/**
 * The app's Application, started as if the user had already set the content server's address
 * ({@code -Dstart.server}) in the app's own setting, and its ad server's (the same stand-in): the app reads them when it starts.
 */
public class StartApplication extends FlipboardApplication {

    @Override
    public void onCreate() {
        String server = System.getProperty("start.server");
        if (server != null) {
            // the setting holds the address as the app's own default has it, without a trailing slash: FlapClient appends "/v1/..."
            server = server.replaceAll("/+$", "");
            // commit writes at once, so the values are stored before super.onCreate reads them.
            getSharedPreferences("flipboard_settings", MODE_PRIVATE).edit()
                    .putString("pref_key_flap_base_url_override", server)
                    .putString("pref_key_flint_base_url_override", server).commit();
        }
        // runs last so the app starts with the overrides in place.
        super.onCreate();
    }
}
