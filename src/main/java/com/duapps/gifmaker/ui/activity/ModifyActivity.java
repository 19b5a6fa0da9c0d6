/*
 * Turns picked source files into a GIF while showing a progress bar. onPreInit reads the
 * "for_what" extra and picks a decoder for video (1), photos (2) or GIF (3), together with the
 * source list. onPostInit then decodes on a background thread into a FrameSource and encodes it to
 * outputPath, each stage driving the same bar from 0 to 100. onPreviewOnClick opens the resulting
 * file in the media previewer.
 */
package com.duapps.gifmaker.ui.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import com.briromex.base.log.Logger;
import com.briromex.base.thread.BackgroundExecutor;
import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.decoder.GifFileDecoder;
import com.duapps.gifmaker.decoder.ImageSetDecoder;
import com.duapps.gifmaker.decoder.VideoFileDecoder;
import com.duapps.gifmaker.convert.GifConverter;
import com.duapps.gifmaker.decoder.ImageDecoder;
import com.duapps.gifmaker.callback.ProgressListener;
import com.duapps.gifmaker.edit.gif.GifEncoder2;
import com.duapps.gifmaker.mediapicker.MediaItem;
import com.duapps.gifmaker.mediapicker.MediaPreviewLauncher;
import com.duapps.gifmaker.source.FrameSource;
import com.duapps.gifmaker.util.FileUtil;
import com.duapps.screen.recorder.ui.ToastHelper;

import java.util.ArrayList;
import java.util.List;

public class ModifyActivity extends BaseActivity {
    private static final String TAG = "ModifyActivity";
    private List<MediaItem> sourceFiles;
    private FrameSource gifProcessTask;
    private ImageDecoder processor;//文件解析器
    private GifConverter exporter;
    private ProgressBar progressBar;
    /**
     * The random file name is fixed when the activity object is created, so the encoder writes to
     * and the preview button reads from the same path.
     */
    private String outputPath = FileUtil.getRootDir(this) + "/" + Math.random() + ".gif";
    @Override
    protected void onPreInit() {
        Intent intent = getIntent();

        // A missing intent or a for_what of 0 leaves all three fields null, which onPostInit
        // treats as nothing to process.
        if(intent ==null||intent.getIntExtra("for_what",0)==0){
            Logger.debug(TAG,"intent error");
        }else {
            /**
             * 主要是为了判别原始文件的格式
             */
            switch (intent.getIntExtra("for_what", 1)) {
                case 1://video
                    sourceFiles = intent.getParcelableArrayListExtra("SourcePath");
                    processor = new VideoFileDecoder();
                    break;
                case 2://photo
                    sourceFiles = intent.getParcelableArrayListExtra("SourcePath");
                    processor = new ImageSetDecoder(1000L);
                    break;
                case 3://gif
                    sourceFiles = intent.getParcelableArrayListExtra("SourcePath");
                    processor = new GifFileDecoder();
                    break;
                // An unknown for_what leaves sourceFiles and processor null while exporter is
                // still set; onPostInit then stops on the null processor.
                default:
                    break;
            }
            exporter = new GifEncoder2(10);
        }
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_modify);
        progressBar = (ProgressBar)findViewById(R.id.seekbar);
        progressBar.setMax(100);
    }

    @Override
    protected void onPostInit() {
        if (sourceFiles == null || processor == null || exporter == null) {
            Logger.debug(TAG, "nothing to process");
            return;
        }
        BackgroundExecutor.executeInBackground(new Runnable() {
            @Override
            public void run() {
                // The log reads the first item, so sourceFiles must hold at least one entry.
                Logger.debug(TAG,"the file path = "+ sourceFiles.get(0).getPath());
                List<String> paths = new ArrayList<>(sourceFiles.size());
                for(MediaItem i:sourceFiles){
                    paths.add(i.getPath());
                }
                // The FrameSource that decode returns is passed straight to encode, so the two
                // stages run one after the other on this thread.
                gifProcessTask = processor.decode(paths.toArray(new String[0]),new ProgressListener() {
                    @Override
                    public void onProgress(final int current, final int all) {
                        Logger.debug(TAG,"current = "+ current +" all = "+all);
                        // Integer percent: frame 5 of 20 gives 5*100/20 = 25.
                        progressBar.setProgress(current*100/all);
                        // The last step of each stage posts a "finished" toast, so one full run
                        // shows two.
                        if(current == all){
                            BackgroundExecutor.post(new Runnable() {
                                @Override
                                public void run() {
                                    ToastHelper.showLongToast(getApplicationContext(),"finished");
                                }
                            });
                        }
                    }
                });
                Logger.debug(TAG,"duration = "+gifProcessTask.getDuration());
                exporter.encode(gifProcessTask,outputPath,new ProgressListener() {
                    @Override
                    public void onProgress(final int current, final int all) {
                        Logger.debug(TAG,"current = "+ current +" all = "+all);
                        // Encoding drives the same bar, so it drops back from 100 and climbs
                        // again.
                        progressBar.setProgress(current*100/all);
                        if(current == all){
                            BackgroundExecutor.post(new Runnable() {
                                @Override
                                public void run() {
                                    ToastHelper.showLongToast(getApplicationContext(),"finished");
                                }
                            });
                        }
                    }
                });

            }
        });

    }

    @Override
    public String getActivityAlias() {
        return "修改页面";
    }

    public void onPreviewOnClick(View view){
        ArrayList<String> set = new ArrayList<>();
        set.add(outputPath);
        // Opens the single outputPath entry with request code 927.
        MediaPreviewLauncher.newBuilder().setMediaItems(set).setCurrentItem(0).start(this,927);
    }
}
