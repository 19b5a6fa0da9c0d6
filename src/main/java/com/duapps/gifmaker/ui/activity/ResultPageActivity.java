/*
 * Result screen for a saved GIF. start puts the file Uri into the "source_path" extra, onPreInit
 * reads it back into sourceUri, and initViews inflates the layout and binds the gif_player
 * ImageView. sourceUri stays null when the activity is launched without that extra.
 */
package com.duapps.gifmaker.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import com.duapps.gif.emoji.gifmaker.R;

public class ResultPageActivity extends BaseActivity {

    private Uri sourceUri;
    private ImageView gifPlayer;

    public static void start(Activity activity, Uri uri){
        Intent i = new Intent(activity, ResultPageActivity.class);
        i.putExtra("source_path", uri);
        activity.startActivity(i);
    }

    @Override
    protected void onPreInit() {
        Intent i = getIntent();
        if(i != null){
            sourceUri = i.getParcelableExtra("source_path");
        }
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_result_page);
        gifPlayer = (ImageView)findViewById(R.id.gif_player);
        if(sourceUri == null){

        }
    }

    @Override
    protected void onPostInit() {

    }

    @Override
    public String getActivityAlias() {
        return "结果页面";
    }
}
