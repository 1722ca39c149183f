// Stand-in for GoldenGate's Callback: receives a value sent back from JavaScript running in the WebView.
package com.flipboard.goldengate;

public interface Callback<T> {
    void onResult(T result);
}
