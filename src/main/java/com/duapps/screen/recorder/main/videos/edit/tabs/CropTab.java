/*
 * Lets the user pick a crop region with a CropImageView laid over the player and keeps it in
 * cropRect as fractions of the video view size. Moving or resizing the box passes its pixel
 * rectangle to applyCrop, which divides by the view size and sends the result to the activity.
 * When the view size changes, the stored fractions are scaled back to pixels to place the box
 * again. While the tab is shown the activity gets the full frame and captions are hidden; on hide,
 * cropRect is applied and captions return.
 */
package com.duapps.screen.recorder.main.videos.edit.tabs;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.util.UsageReporter;
import com.duapps.screen.recorder.main.crop.view.CropHandle;
import com.duapps.screen.recorder.main.crop.view.CropImageView;
import com.duapps.screen.recorder.main.player.exo.DuExoGLVideoView;
import com.duapps.screen.recorder.main.videos.edit.activities.BaseEditPage;
import com.duapps.screen.recorder.main.videos.edit.activities.VideoEditActivity;
import com.duapps.screen.recorder.main.videos.edit.player.VideoEditPlayer;

public class CropTab extends BaseEditPage {
    private final VideoEditPlayer player;
    private CropImageView cropView;
    private int imageWidth;
    private int imageHeight;
    /**
     * The whole frame, 0..1 on both axes. It is also the no-crop baseline that hasChanges compares
     * against.
     */
    public static final RectF FULL_RECT = new RectF(0, 0, 1, 1);
    /**
     * Crop edges as fractions of the view width and height, starting as the full frame.
     */
    private RectF cropRect;
    private final VideoEditActivity activity;

    public CropTab(VideoEditActivity activity, VideoEditPlayer player) {
        super(activity);
        this.player = player;
        this.activity = activity;
        setupViews(LayoutInflater.from(activity).inflate(getRootLayout(), this));
    }

    /**
     * Converts pixels to fractions: in a 1000x500 view, the rect 100,50,600,450 becomes
     * 0.1,0.1,0.6,0.9. It does nothing until a positive view size is known, which also avoids
     * dividing by zero.
     */
    private void applyCrop(Rect rect) {
        if (imageWidth <= 0 || imageHeight <= 0) {
            return;
        }
        cropRect.left = rect.left * 1.0f / imageWidth;
        cropRect.right = rect.right * 1.0f / imageWidth;
        cropRect.top = rect.top * 1.0f / imageHeight;
        cropRect.bottom = rect.bottom * 1.0f / imageHeight;
        activity.setOverlayRect(cropRect, hasChanges());
    }

    private void setCropRect(Rect bounds, RectF rect) {
        cropView.reset();
        cropView.setCropRect(bounds, rect);
        cropView.setHandleLocation(CropHandle.Location.In);
        cropView.setLimitSize(true);
    }

    private void setupViews(View paramView) {
        TextView confirm = (TextView) findViewById(R.id.confirm);
        confirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UsageReporter.reportCropConfirm();
                activity.showTrimTab();
            }
        });

        cropRect = new RectF(FULL_RECT);
        cropView = new CropImageView(getContext());
        cropView.setOnCropImageViewListener(new CropImageView.CropListener() {


            @Override
            public void onCropMoveBy(float deltaX, float deltaY) {

            }

            @Override
            public void onCropAdjustBy(float percWidth, float percHeight) {

            }

            @Override
            public void onCropMove() {
                UsageReporter.reportCropMove();
                applyCrop(cropView.getCropRect());
            }

            @Override
            public void onCropAdjust() {
                UsageReporter.reportCropAdjust();
                applyCrop(cropView.getCropRect());

            }
        });

        DuExoGLVideoView.OnVideoSizeChangedListener listener = new DuExoGLVideoView.OnVideoSizeChangedListener() {
            @Override
            public void onVideoViewSizeChanged(int width, int height) {
                imageWidth = width;
                imageHeight = height;
                if (cropView != null) {
                    // Scales the stored fractions to the new size so the box covers the same
                    // relative area after a resize.
                    RectF adjusted = new RectF(cropRect.left * width, cropRect.top * height, cropRect.right * width, cropRect.bottom * height);
                    setCropRect(new Rect(0, 0, width, height), adjusted);
                }
            }
        };

        // Hidden until the tab is shown.
        cropView.setVisibility(INVISIBLE);
        player.addOverlay(cropView);
        player.addViewSizeListener(listener);
    }

    private int getRootLayout() {
        return R.layout.du_fragment_video_crop;
    }

    @Override
    public boolean hasChanges() {
        // Any crop other than the full frame counts as a change. RectF.equals compares the four
        // floats exactly.
        return !cropRect.equals(FULL_RECT);
    }

    @Override
    public void onTabShown() {
        cropView.setVisibility(VISIBLE);
        // Shows the full frame while editing so the whole video is visible behind the crop box.
        activity.applyCropRect(FULL_RECT);
        activity.hideCaptions();
    }

    @Override
    public void onTabHidden() {
        cropView.setVisibility(INVISIBLE);
        activity.applyCropRect(cropRect);
        activity.showCaptions();
    }

    @Override
    public void onTabDestroy() {

    }

    @Override
    public void onVideoLoaded() {

    }

    /**
     * Returns the field itself, which applyCrop keeps updating.
     */
    public RectF getCropInfo() {
        return cropRect;
    }

    @Override
    public String getTabName() {
        return "crop_page";
    }
}
