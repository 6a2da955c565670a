// Stand-in for the YouTube Android Player API's YouTubeBaseActivity (YouTubeAndroidPlayerApi 1.2.2,
// not served on Maven Central): a plain stand-in written from the app's callers. The activity that
// hosts a YouTubePlayerView; the stand-in adds nothing to Activity.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
