/*
 * Fills UriImportActivity's hooks for GIF files. A file that passes ExifHelper.isValidGif is
 * opened in VideoEditActivity in "gifeditor" mode, and a failed import shows a toast.
 */
package com.duapps.gifmaker.ui.activity;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.screen.recorder.main.videos.edit.activities.VideoEditActivity;
import com.duapps.screen.recorder.ui.ToastHelper;
import com.duapps.screen.recorder.utils.ExifHelper;

/**
 * GIF edit wrapper activity.
 */
public class EditWrapperActivity extends UriImportActivity {
	@Override
	protected void onImportFailed() {
		ToastHelper.showToast(R.string.dugif_fail_open_gif);
	}

	@Override
	protected boolean isValidFile(String inputGIF) {
		return ExifHelper.isValidGif(inputGIF);
	}

	@Override
	protected String getEventName() {
		return "edit";
	}

	@Override
	protected void onImportSuccess(String gif) {
		VideoEditActivity.launch(this, new String[]{gif}, "gifeditor");
	}
}
