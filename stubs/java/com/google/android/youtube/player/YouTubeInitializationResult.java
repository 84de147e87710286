// Local stand-in for the YouTube Android Player API: the answers of YouTubeApiServiceUtil.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS, SERVICE_MISSING
}
