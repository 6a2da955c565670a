/*
 * Plays one YouTube video, whose id comes from the "VIDEOID" extra, in a full-screen
 * YouTubePlayerView. onCreate stores the id and starts player initialization with this activity as
 * the listener. onInitializationSuccess then loads the video on a fresh start, or resumes playback
 * when the player was restored. getYouTubePlayerProvider hands the same view to
 * YouTubeFailureRecoveryActivity.
 */
package com.qualanor.android.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.qualanor.android.R;

public class YouTubeVideoPlayerActivity extends YouTubeFailureRecoveryActivity {

    String videoID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_you_tube_video_player);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);

        // Touches outside the window do not finish this activity.
        setFinishOnTouchOutside(false);

        // The launching Intent must carry extras; getExtras returns null otherwise, and this line
        // throws.
        videoID = getIntent().getExtras().getString("VIDEOID");
        YouTubePlayerView youTubePlayerView = (YouTubePlayerView) findViewById(R.id.youtube_view);

        youTubePlayerView.initialize("YOUR_YOUTUBE_API_KEY", this);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {

        // When wasRestored is true the player kept its state, so playback resumes instead of
        // loading the video from the start.
        if (!wasRestored) {
            player.loadVideo(videoID);
            player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
            player.setShowFullscreenButton(true);
        } else {
            player.play();
        }
    }

    @Override
    protected YouTubePlayer.Provider getYouTubePlayerProvider() {
        return (YouTubePlayerView) findViewById(R.id.youtube_view);
    }

    /**
     * Public with a single View parameter, the signature Android requires for a handler named in
     * an XML android:onClick attribute; it acts like the back button.
     */
    public void onCancelButton(View view){
        onBackPressed();
    }
}
