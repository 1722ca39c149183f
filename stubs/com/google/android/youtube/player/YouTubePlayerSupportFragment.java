// Stand-in for the YouTube Player API's YouTubePlayerSupportFragment: an empty fragment whose initialize() always reports SERVICE_MISSING to the listener.
package com.google.android.youtube.player;

import androidx.fragment.app.Fragment;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        if (listener != null) {
            listener.onInitializationFailure(this, YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(getContext()));
        }
    }
}
