/*
 * Shows a YouTube thumbnail for a plan's video and opens a player when it is tapped. onCreateView
 * reads "videoUrl" from the arguments and initialises the thumbnail view. On success it pulls the
 * video id out of the URL with a regex, hands the id to the thumbnail loader and records the
 * loader in a map. A tap runs the same extraction and starts YouTubeVideoPlayerActivity with the
 * id as "VIDEOID". onStop releases the loaders recorded in the map.
 */
package com.qualanor.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.qualanor.android.R;
import com.qualanor.android.activity.YouTubeVideoPlayerActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FragmentTrainingPlanVideo extends Fragment {

    /**
     * Set in onCreateView and read later by both callbacks, which run after that method has
     * returned.
     */
    private String videoUrl;

    private static final String TEXT_FRAGMENT = "TEXT_FRAGMENT";
    private FragmentActivity myContext;

    public FragmentTrainingPlanVideo newInstance(String text) {
        FragmentTrainingPlanVideo f = new FragmentTrainingPlanVideo();
        Bundle b = new Bundle();
        b.putString(TEXT_FRAGMENT, text);

        f.setArguments(b);

        return f;
    }

    public void onAttach(Context activity) {
        myContext = (FragmentActivity) activity;
        super.onAttach(activity);
    }

    /**
     * Stays null until onInitializationSuccess finds an id; onStop takes null to mean there is no
     * loader to release.
     */
    private Map<YouTubeThumbnailView, YouTubeThumbnailLoader> thumbnailViewToLoaderMap = null;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_training_plan_video_player, container, false);
        Bundle bundle = this.getArguments();
        videoUrl = bundle.getString("videoUrl");
        YouTubeThumbnailView thumbnailView = (YouTubeThumbnailView) view.findViewById(R.id.youtube_view);

        thumbnailView.initialize("YOUR_YOUTUBE_API_KEY",
                new YouTubeThumbnailView.OnInitializedListener() {
                    @Override
                    public void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader) {
                        // Extracts the video id from a YouTube URL
                        Pattern pattern = Pattern.compile("(?<=(v=|v/))([-a-zA-Z0-9_]+)|(?<=youtu\\.be/)([-a-zA-Z0-9_]+)");
                        // Both alternatives use zero-width lookbehind, so the whole match is just
                        // the id. For a URL ending in "watch?v=Ab_c-9&t=5", the first alternative
                        // matches "Ab_c-9" and stops at "&", which is outside the id character
                        // class.
                        Matcher matcher = pattern.matcher(videoUrl);
                        if (matcher.find()) {
                            // A new map replaces any earlier one, so it holds only the loader from
                            // the latest successful initialisation.
                            thumbnailViewToLoaderMap = new HashMap<>();
                            thumbnailViewToLoaderMap.put(view, loader);
                            loader.setVideo(matcher.group());
                        } else {
                            // No id, so nothing to load and no map entry for onStop: released now.
                            loader.release();
                        }
                    }

                    @Override
                    public void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult errorReason) {

                    }
                });
        thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Pattern pattern = Pattern.compile("(?<=(v=|v/))([-a-zA-Z0-9_]+)|(?<=youtu\\.be/)([-a-zA-Z0-9_]+)");
                Matcher matcher = pattern.matcher(videoUrl);
                // When the URL holds no id, the tap does nothing.
                if (matcher.find()) {
                    Intent intent = new Intent(getActivity(), YouTubeVideoPlayerActivity.class);
                    intent.putExtra("VIDEOID", matcher.group());
                    myContext.startActivity(intent);
                }
            }
        });

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Reached when no id was found or initialisation never succeeded.
        if (thumbnailViewToLoaderMap == null) {
            return;
        }
        for (YouTubeThumbnailLoader loader : thumbnailViewToLoaderMap.values()) {
            loader.release();
        }
    }
}
