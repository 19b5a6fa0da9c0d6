/*
 * Screen for a single tag. It reads the tag id, name and source from the launching intent, shows
 * the upper-cased name as its title and hosts one GifFeedFragment in R.id.content. The play button
 * flips the shared play state and forwards it to that fragment. The icon is refreshed on each
 * resume, and tapping the header area closes the screen.
 */
package com.duapps.giffeed;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.duapps.giffeed.fragment.GifFeedFragment;
import com.duapps.giffeed.log.CommonUtil;
import com.duapps.giffeed.stats.FeedPreferences;
import com.duapps.giffeed.stats.GifFeedTracker;

public class GifTagListActivity extends BaseActivity {
    private TextView titleView;
    private ImageView playButton;
    private GifFeedFragment tagFragment;

    /**
     * Set from the extras "tag_id" (0 if absent), "tag_name" and "from" before initViews runs,
     * since the title, fragment arguments and report all use them.
     */
    private int tagId;
    private String tagName;
    private String from;

    private void initViews() {
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(CommonUtil.toUpper(tagName));
        playButton = (ImageView) findViewById(R.id.iv_play_btn);
        playButton.setVisibility(View.VISIBLE);
        findViewById(R.id.ll_clickRect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setupPlayButton();
        addFragment();
        // Reports the screen with the source that launched it, for example "tab" from
        // CategoryListAdapter.
        GifFeedTracker.reportTagShow(this, from, tagId, tagName);
    }

    private void setupPlayButton() {
        boolean isPlaying = CommonUtil.isNetworkAllowed();
        playButton.setImageResource(isPlaying ? R.drawable.stop : R.drawable.play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same toggle as the main feed: 0 or 1 goes to FeedPreferences, the fragment is
                // told to stop or start, and the action is reported.
                boolean currentState = CommonUtil.isNetworkAllowed();
                if (currentState) {// playing
                    FeedPreferences.setAutoPlayState(0);
                    stopPlayback();
                    playButton.setImageResource(R.drawable.play);
                    GifFeedTracker.reportGifStop(GifTagListActivity.this);
                } else {
                    playButton.setImageResource(R.drawable.stop);
                    FeedPreferences.setAutoPlayState(1);
                    startPlayback();
                    GifFeedTracker.reportGifPlay(GifTagListActivity.this);
                }
            }
        });
    }

    /**
     * When the activity is recreated, the fragment manager has already restored the fragment in
     * R.id.content, so that one is reused rather than adding a second. Otherwise a new fragment is
     * made with source "from_tag_list".
     */
    private void addFragment() {
        if (getSupportFragmentManager().findFragmentById(R.id.content) instanceof GifFeedFragment) {
            tagFragment = (GifFeedFragment) getSupportFragmentManager().findFragmentById(R.id.content);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("from", "from_tag_list");
        bundle.putInt("id", tagId);
        bundle.putString("title", tagName);
        tagFragment = GifFeedFragment.newInstance(bundle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.content, tagFragment);
        transaction.commit();
    }

    @Override
    protected String getFeedSource() {
        return "tag";
    }

    @Override
    void stopPlayback() {
        // tagFragment is null until addFragment has run, so an earlier call does nothing.
        if (tagFragment != null) {
            tagFragment.stopPlaying();
        }
    }

    @Override
    void startPlayback() {
        if (tagFragment != null) {
            tagFragment.startPlaying();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_list_layout);
        tagId = getIntent().getIntExtra("tag_id", 0);
        tagName = getIntent().getStringExtra("tag_name");
        from = getIntent().getStringExtra("from");
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the icon in step with the state that BaseActivity.onResume just applied.
        boolean isPlaying = CommonUtil.isNetworkAllowed();
        playButton.setImageResource(isPlaying ? R.drawable.stop : R.drawable.play);
    }
}
