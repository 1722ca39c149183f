// Stand-in for the OMID SDK (not served here): sessions and events do nothing.
package com.iab.omid.library.flipboard;

public final class ScriptInjector {
    private ScriptInjector() {}

    /** Returns the HTML unchanged. */
    public static String injectScriptContentIntoHtml(String scriptContent, String html) { return html; }
}
