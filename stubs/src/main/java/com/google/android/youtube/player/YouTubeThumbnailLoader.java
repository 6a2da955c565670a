// Stand-in for the YouTube Android Player API's YouTubeThumbnailLoader (YouTubeAndroidPlayerApi 1.2.2,
// not served on Maven Central): a plain stand-in written from the app's callers, with only the members
// the app uses.
package com.google.android.youtube.player;

public interface YouTubeThumbnailLoader {

    void setVideo(String videoId);

    void release();
}
