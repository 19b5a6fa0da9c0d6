/*
 * Deletes a batch of image files after the user confirms in a dialog. init stores the paths, the
 * callback and the two string resources, and it must run before showDeleteConfirm; confirming runs
 * deleteImages on a background thread. Each removed file is announced by a local broadcast,
 * removed from VideoDao and reported to the callback on the main thread, and each failed path gets
 * onDeleteFailed. One toast at the end reports success if at least one file was removed.
 */
package com.duapps.screen.recorder.main.videos;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.util.UsageReporter;
import com.duapps.screen.recorder.main.records.VideoDao;
import com.duapps.screen.recorder.ui.BaseDialog;
import com.duapps.screen.recorder.ui.ToastHelper;
import com.duapps.screen.recorder.utils.ExifHelper;
import com.briromex.base.thread.BackgroundExecutor;

import java.io.File;
import java.util.ArrayList;

public class ImageDeleter {

    private Context context;
    private DeleteCallback callback;
    private ArrayList<String> removeList;
    private int messageResId;
    private int successToastRes;

    public ImageDeleter(Context context) {
        this.context = context;
    }

    /**
     * Main-thread follow-up for one deleted file: the broadcast goes first, then the database row,
     * then the callback.
     */
    private void removeImage(final String onRemovePath) {
        BackgroundExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                sendRemoveBroadcast(onRemovePath);
                VideoDao.deleteByPath(onRemovePath);
                if (null != callback) {
                    callback.onDeleteSuccess();
                }
            }
        });
    }

    private synchronized void deleteImages(final ArrayList<String> removeList) {
        BackgroundExecutor.runInBackground(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                // For example, three paths where one fails give two success callbacks, one failure
                // callback and the success toast; an empty list gives only the failure toast.
                for (String onRemovePath : removeList) {

                    boolean deleted = false;
                    // Empty or null paths count as failures without touching the file system.
                    if (!TextUtils.isEmpty(onRemovePath)) {
                        File onRemoveImg = new File(onRemovePath);
                        if (ExifHelper.deleteFile(onRemoveImg)) {
                            deleted = true;
                            success = true;
                        }
                    }

                    if (deleted) {
                        removeImage(onRemovePath);
                    } else {
                        notifyCallbackFailed();
                    }
                }
                // success is true if any file was removed, so a partly failed batch still shows
                // the success toast.
                showDeleteResult(success);
            }
        });
    }

    private void showDeleteResult(final boolean success) {
        BackgroundExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    ToastHelper.showToast(successToastRes);
                } else {
                    ToastHelper.showToast(R.string.dugif_del_fail);
                }
            }
        });
    }

    private void notifyCallbackFailed() {
        BackgroundExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (null != callback) {
                    callback.onDeleteFailed();
                }
            }
        });
    }

    /**
     * Receivers read the removed file's path from key_image_path.
     */
    private void sendRemoveBroadcast(String onRemovePath) {
        Intent intent = new Intent("com.duapps.screen.recorder.action.REMOVE_IMAGE");
        intent.putExtra("key_image_path", onRemovePath);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void reportDeleteDialog() {
        UsageReporter.reportScreenView("删除弹框");
    }

    public void showDeleteConfirm() {
        BaseDialog alertDialog = new BaseDialog(context);
        alertDialog.setDialogTitle(null);
        alertDialog.setCanceledOnTouchOutside(true);
        View v = LayoutInflater.from(context).inflate(R.layout.durec_emoji_dialog_layout, null);
        ((ImageView) v.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_delete_dialog_icon);
        v.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) v.findViewById(R.id.emoji_message)).setText(messageResId);
        alertDialog.setView(v);
        alertDialog.setPositiveButton(R.string.dugif_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletes whatever list the removeList field holds at the moment of confirmation.
                deleteImages(removeList);
                dialog.dismiss();
            }
        });
        // Cancel has no listener, so nothing is deleted and the callback is never called.
        alertDialog.setNegativeButton(R.string.dugif_cancel, null);
        alertDialog.show();
        reportDeleteDialog();
    }

    /**
     * Must be called before showDeleteConfirm; the field keeps a reference to the caller's list.
     */
    public void init(ArrayList<String> removeList, DeleteCallback callback, int messageResId, int successToastRes) {
        this.removeList = removeList;
        this.callback = callback;
        this.messageResId = messageResId;
        this.successToastRes = successToastRes;
    }

    /**
     * Both methods are called on the main thread, once for each path.
     */
    public interface DeleteCallback {
        void onDeleteSuccess();

        void onDeleteFailed();
    }

}
