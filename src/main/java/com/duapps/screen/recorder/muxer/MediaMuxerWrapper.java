/*
 * Writes one optional video and one optional audio MediaSource into an MP4 file through
 * MediaMuxer. The expected call order is addSource, setPath, prepare and startSources. prepare
 * creates the muxer on a temporary ".rec" file in a ".recording" subfolder. Each source registers
 * its format through onAddTrack, and the muxer starts once every added source has a track. onFrame
 * blocks until then, and writeSample writes samples and reports progress. As sources stop,
 * stopMuxer counts down; after the last one it stops and releases the muxer, moves the temporary
 * file to the output path and reports onSaved, onStopped or onError. Most state changes are
 * synchronized on this instance.
 */
package com.duapps.screen.recorder.muxer;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.duapps.screen.recorder.codec.MediaBuffer;
import com.duapps.screen.recorder.media.muxer.source.MediaSource;
import com.duapps.screen.recorder.utils.ExifHelper;
import com.briromex.base.log.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link MediaMuxer} 的包装类
 * <p>
 *   包装了{@link MediaMuxer}的操作，支持视频、音频添加各自的{@link MediaSource}，支持接收{@link MediaCodec}输出的
 *   音视频数据通过{@link MediaMuxer}合成视频文件。<br/>
 *
 * </p>
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MediaMuxerWrapper {
  private static final String TAG = "MediaMuxerWrapper";

  private String path;
  /**
   * Set by stopSources so that frames waiting in onFrame stop waiting and are dropped.
   */
  private boolean muxerReady;
  private String tmpPath;

  private MuxerListener listener;
  private MediaMuxer muxer;
  /**
   * Incremented once per added track in startIfReady and decremented per stopped source in
   * stopMuxer; the muxer stops when it falls to zero.
   */
  private int startedCount;
  /**
   * Number of tracks that have written at least one sample; the file is saved only if this equals
   * trackCount.
   */
  private int firstFrameCount = 0;
  private int trackCount;
  /**
   * -1 means no sample seen yet; progress is measured from these first timestamps.
   */
  private long firstVideoTimestampUs = -1;
  private long firstAudioTimestampUs = -1;
  /**
   * Last progress value reported, in ms, so onProgress fires only when the value changes; the
   * larger value becomes the saved duration.
   */
  private long lastVideoMs = -1;
  private long lastAudioMs = -1;
  private boolean started;
  private boolean audioEnabled = true;
  private boolean cancelled = false;
  /**
   * Once set, further samples are dropped and later errors are not reported.
   */
  private boolean failed = false;
  private long lastAudioTimestampUs = -1;
  private long lastVideoTimestampUs = -1;
  /**
   * True when the failure came from writing a sample; the temporary file is then kept and
   * stopMuxer still tries to save it.
   */
  private boolean muxErrorOccurred = false;

  private final Object lock = new Object();

  private List<MediaBuffer> pendingSamples = new ArrayList<>();
  private MediaSource videoSource;
  private MediaSource audioSource;

  public interface MuxerListener {
    void onAllSourcesStarted();

    void onStartRequested();

    void onStopped();

    void onProgress(long progress, boolean audio);

    void onSaved(String path, long duration);

    void onError(Exception e);
  }



  public MediaMuxerWrapper(MuxerListener listener) {
    if (listener == null) {
      throw new NullPointerException("MediaMuxerListener is null");
    }
    startedCount = 0;
    trackCount = 0;
    started = false;
    this.listener = listener;
  }

  /**
   * Throws once the muxer is running, because MediaMuxer tracks must all be added before start.
   * Without a muxer it returns index 0 and adds nothing.
   */
  private synchronized int addTrack(MediaFormat format) {
    if (started) {
      throw new IllegalStateException("muxer already started");
    }
    int trackIx = 0;
    if (muxer != null) {
      trackIx = muxer.addTrack(format);
    }
    Logger.log(TAG, "addTrack:trackNum=" + trackCount + ",trackIx=" + trackIx + ",format=" + format);

    return trackIx;
  }

  /**
   * 写入sample需要同步，因为stop时会释放muxer
   */
  private synchronized void writeSample(int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo info) {
    try {
      // Samples arriving before start, after release or after a failure are silently dropped.
      if (!started || muxer == null || failed) {
        return;
      }

      // checkTimestamp throws when a track's timestamp goes backwards; the catch below turns that
      // into a mux error. A track index matching neither source is not written.
      if (checkTimestamp(trackIndex, info.presentationTimeUs)) {
        muxer.writeSampleData(trackIndex, buffer, info);
      }

      if (videoSource != null && trackIndex == videoSource.getTrackIndex()) {
        if (firstVideoTimestampUs == -1) {
          firstVideoTimestampUs = info.presentationTimeUs;
          ++firstFrameCount;
        }
        lastVideoTimestampUs = info.presentationTimeUs;

        // Example: first video sample at 1,000,000 us and current at 1,500,000 us gives 500 ms of
        // progress.
        long ms = (info.presentationTimeUs - firstVideoTimestampUs) / 1000;
        if (ms != lastVideoMs) {
          lastVideoMs = ms;
          listener.onProgress(ms, false);
        }
      } else if (audioSource != null && trackIndex == audioSource.getTrackIndex()) {
        if (firstAudioTimestampUs == -1) {
          firstAudioTimestampUs = info.presentationTimeUs;
          ++firstFrameCount;
        }
        lastAudioTimestampUs = info.presentationTimeUs;

        long ms = (info.presentationTimeUs - firstAudioTimestampUs) / 1000;
        if (ms != lastAudioMs) {
          lastAudioMs = ms;
          listener.onProgress(ms, true);
        }
      }
    } catch (Exception e) {
      Log.i(TAG, e.getMessage());
      String msg = "mux error";
      if (videoSource != null && trackIndex == videoSource.getTrackIndex()) {
        msg = "video mux error: " + started + " " + info.presentationTimeUs + " " + info.flags + " " + lastVideoTimestampUs;
        Log.i(TAG, msg);
      } else if (audioSource != null && trackIndex == audioSource.getTrackIndex()) {
        msg = "audio mux error: " + started + " " + info.presentationTimeUs + " " + info.flags + " " + lastAudioTimestampUs;
        Log.i(TAG, msg);
      }
      // Only the first failure decides whether the error counts as a write error.
      if (!failed)
        muxErrorOccurred = true;
      notifyError(new Exception(msg, e));
    }
  }

  private void flushSample(MediaBuffer buffer) {
    writeSample(buffer.trackIndex, buffer.buffer, buffer.bufferInfo);
    // writeSample catches its own exceptions, so the buffer is released after the write attempt.
    buffer.release();
  }

  /**
   * Reports only the first error. The temporary file is deleted unless the error came from
   * writing, in which case stopMuxer may still save it.
   */
  private void notifyError(Exception e) {
    if (!failed) {
      failed = true;
      // 不是写入时出的错误，直接删除临时文件
      if (!muxErrorOccurred) {
        ExifHelper.deleteFile(new File(tmpPath));
      }
      listener.onError(e);
    }
  }

  /**
   * Equal timestamps pass. The initial -1 lets any non-negative first timestamp through. The
   * result is false for a track index of neither source.
   */
  private boolean checkTimestamp(int trackIndex, long timestampUs) {
    if (videoSource != null && trackIndex == videoSource.getTrackIndex()) {
      if (timestampUs < lastVideoTimestampUs) {
        throw new IllegalArgumentException("timestampUs " + timestampUs + " < lastTimestampUs " + lastVideoTimestampUs + " for Video track");
      }
      return true;
    } else if (audioSource != null && trackIndex == audioSource.getTrackIndex()) {
      if (timestampUs < lastAudioTimestampUs) {
        throw new IllegalArgumentException("timestampUs " + timestampUs + " < lastTimestampUs " + lastAudioTimestampUs + " for Audio track");
      }
      return true;
    }

    return false;
  }

  /**
   * Example: "/sdcard/a/clip.mp4" becomes "/sdcard/a/.recording/clip.rec". The name must end with
   * ".mp4", which setPath checks.
   */
  private String getTmpPath(String path) {
    File originalFile = new File(path);
    String tmpFolderPath = originalFile.getParent() + File.separator + ".recording";
    ExifHelper.makeDirs(tmpFolderPath);
    String fileName = originalFile.getName();
    fileName = fileName.substring(0, fileName.length() - ".mp4".length());
    // 将未合并视频放入.recording子目录下
    String tmpPath = tmpFolderPath + File.separator + fileName + ".rec";
    return tmpPath;
  }

  /**
   * 软Stop，一个中间临时变量，判断是否音视频同时处于stop状态的了，是的话就释放muxer
   *
   * @param audio 停止的是否为音频source
   */
  private synchronized void onSourceStopped(boolean audio) {
    if (!audio) {
      videoSource = null;
    } else {
      audioSource = null;
    }
    if (videoSource == null && audioSource == null) {
      Logger.log(TAG, "softStop release!!!!!!");
      if (muxer != null) {
        try {
          muxer.release();
        } catch (Exception ex) {
          Logger.logException(TAG, "failed release muxer", ex);
        } finally {
          muxer = null;
        }
      }
      started = false;
      // 录制停止后才移除临时文件
      ExifHelper.deleteFile(new File(tmpPath));

      listener.onStopped();
    }
  }

  /**
   * 当已添加的track个数等于trackNum时，这里启动muxer
   *
   * @return 返回muxer是否已启动
   */
  private synchronized boolean startIfReady() {
    Logger.log(TAG, "start:");
    startedCount++;
    if ((trackCount > 0) && (startedCount == trackCount)) {
      if (muxer != null) {
        muxer.start();
        started = true;
      }

      // Wakes onFrame calls waiting on this monitor; without it they would notice the start only
      // after their 100 ms timeout.
      notifyAll();
      Logger.log(TAG, "MediaMuxer started:");

      // 如果开始录音之后修改了录音状态,muxer开启后应该根据audioEnabled关闭audioSource的录音
      setAudioEnabled(audioEnabled);
    }
    return started;
  }

  /**
   * 每个source停止时调用，所有source都停止后停止并释放muxer，然后保存输出文件并移除临时文件
   */
  private synchronized void stopMuxer() {
    Logger.log(TAG, "stop:mStartedCount=" + startedCount);
    startedCount--;
    if ((trackCount > 0) && (startedCount <= 0)) {
      if (muxer != null) {
        try {
          Logger.log(TAG, "stop release!!!!!!");

          muxer.stop();
        } catch (Exception e) {
          Logger.logException(TAG, "failed stopping muxer", e);
        } finally {
          try {
            muxer.release();
          } catch (Exception e) {
            Logger.logException(TAG, "failed releasing muxer", e);
          }
          muxer = null;
        }
      }

      if (started) {
        if (cancelled) {
          Logger.log(TAG, "MediaMuxer cancelled:");
          listener.onStopped();
        } else {
          // Saving goes ahead when nothing failed or when the failure came from writing samples,
          // so data written before a write error is kept.
          if (!failed || muxErrorOccurred) {
            Logger.log(TAG, "stop notify " + firstFrameCount + " " + trackCount + " " + muxErrorOccurred);
            // Example: two tracks but audio never produced a sample, so firstFrameCount is 1 and
            // only onStopped is reported.
            if (firstFrameCount == trackCount) {
              File file = new File(path);
              // Any existing file at the output path is removed before the temporary file is moved
              // there.
              ExifHelper.deleteFile(file);
              // 将临时文件移动到输出路径
              if (ExifHelper.moveFile(tmpPath, path)) {
                listener.onSaved(path, Math.max(lastVideoMs, lastAudioMs));
              } else {
                notifyError(new IOException("save file failed. " + path + " <tmp file(" + tmpPath + ")" +
                        (new File(tmpPath).exists() ? "" : " not") + " exists>"));
              }
            } else {
              listener.onStopped();
            }

            Logger.log(TAG, "MediaMuxer stopped:");
          }
        }
        started = false;
      } else {
        listener.onStopped();
      }
      // 移除临时文件
      ExifHelper.deleteFile(new File(tmpPath));
    }
  }

  /**
   * Counts sources that reported onStarted.
   */
  private int readyTrackCount;

  /**
   * onAllSourcesStarted fires only after at least one track has been added and the started sources
   * equal the added tracks.
   */
  private synchronized void onSourceStarted() {
    readyTrackCount++;
    if (startedCount > 0 && readyTrackCount == startedCount) {
      listener.onAllSourcesStarted();
    }
  }

  /**
   * At most one video and one audio source can be added.
   */
  public void addSource(MediaSource source) {
    if (source == null) {
      throw new IllegalArgumentException("source cannot be null");
    }
    if (!source.isAudio()) {
      if (videoSource != null) {
        throw new IllegalStateException("Video source already added.");
      }
      videoSource = source;
      videoSource.setListener(sourceListener);
    } else if (source.isAudio()) {
      if (audioSource != null) {
        throw new IllegalStateException("Audio source already added.");
      }
      audioSource = source;
      audioSource.setListener(sourceListener);
    } else {
      throw new IllegalArgumentException("unsupported source");
    }

    // Recomputed from the sources present, so it is 0, 1 or 2.
    trackCount = (videoSource == null ? 0 : 1) + (audioSource == null ? 0 : 1);
  }

  public void setPath(String outputPath) {
    if (TextUtils.isEmpty(outputPath) || !outputPath.endsWith(".mp4")) {
      throw new IllegalArgumentException("The path cannot be null and must end with .mp4");
    }
    path = outputPath;
    tmpPath = getTmpPath(outputPath);
    Logger.log(TAG, "tmp path: " + tmpPath);
  }

  /**
   * The flag is stored so startIfReady can reapply it when the muxer starts, as the audio source
   * may not have been running earlier.
   */
  public synchronized void setAudioEnabled(boolean enabled) {
    Logger.log(TAG, "setAudioON " + enabled);
    audioEnabled = enabled;

    if (audioSource != null) {
      if (enabled) {
        audioSource.resume();
      } else {
        audioSource.pause();
      }
    }
  }

  /**
   * Resets all per-recording state, so one wrapper can record again. Audio is prepared only if
   * video succeeded. On failure the muxer is released and nulled, so startSources then throws. The
   * IOException from the MediaMuxer constructor is rethrown unchecked.
   */
  public boolean prepare() {
    try {
      if (TextUtils.isEmpty(path)) {
        throw new IllegalStateException("You must set path first!");
      }

      File tmpFile = new File(tmpPath);
      ExifHelper.makeDirs(tmpFile.getParent());
      // init文件重录的时候，这里清理一下
      ExifHelper.deleteFile(tmpFile);

      // 每次Prepared的时候，都根据赋值的文件path，创建写入临时文件的muxer
      muxer = new MediaMuxer(tmpPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
      firstFrameCount = 0;
      firstVideoTimestampUs = -1;
      firstAudioTimestampUs = -1;
      lastVideoTimestampUs = -1;
      lastAudioTimestampUs = -1;
      lastVideoMs = -1;
      lastAudioMs = -1;
      started = false;
      muxerReady = false;
      cancelled = false;
      failed = false;
      muxErrorOccurred = false;

      boolean succ = true;
      if (videoSource != null) {
        succ = videoSource.prepare();
      }
      if (succ && audioSource != null) {
        succ = audioSource.prepare();
      }

      // 准备失败，移除临时文件并释放muxer
      if (!succ) {
        Logger.log(TAG, "prepare sources failed, release muxer");
        ExifHelper.deleteFile(tmpFile);
        muxer.release();
        muxer = null;
      }

      return succ;
    } catch (IOException e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * see {@link MediaSource#start()}
   */
  public synchronized void startSources() {
    if (muxer == null) {
      throw new IllegalStateException("You must prepare first!");
    }

    if (videoSource != null) {
      videoSource.start();
    }

    if (audioSource != null) {
      audioSource.start();
    }

    listener.onStartRequested();
  }

  /**
   * see {@link MediaSource#release()}
   */
  public synchronized void stopSources() {
    muxerReady = true;

    if (videoSource != null) {
      videoSource.release();
      videoSource = null;
    }

    if (audioSource != null) {
      audioSource.release();
      audioSource = null;
    }
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private MediaSource.Listener sourceListener = new MediaSource.Listener() {
    @Override
    public void onStarting(MediaSource source, boolean audio) {
    }

    @Override
    public void onStarted(MediaSource source, boolean audio) {
      onSourceStarted();
    }

    @Override
    public void onFormatChanged(MediaSource source, boolean audio, MediaFormat newFormat) {
    }

    @Override
    public void onFrame(MediaSource source, boolean audio, MediaBuffer buffer) {
      // Wait until the muxer has started before writing the sample
      if (!started) {
        synchronized (MediaMuxerWrapper.this) {
          while (!muxerReady && !started) {
            Logger.log(TAG, "wait muxer ready isaudio:" + audio);
            try {
              MediaMuxerWrapper.this.wait(100);
            } catch (InterruptedException e) {
              break;
            }
          }
          if (!started) {
            buffer.release();
            return;
          }
        }
      }

      flushSample(buffer);
    }

    @Override
    public void onError(MediaSource source, boolean audio, Exception e) {
      Logger.log(TAG, "onError " + audio);
      // Source errors remove the temp file.
      muxErrorOccurred = false;
      notifyError(e);
      // muxer已启动时走stopMuxer，否则只释放该source
      if (started) {
        stopMuxer();
      } else {
        onSourceStopped(audio);
      }
    }

    @Override
    public int onAddTrack(MediaSource source, boolean audio, MediaFormat newFormat) {
      // Only video formats carry rotation. MediaMuxer accepts just 0, 90, 180 and 270 as
      // orientation hints, and the hint must be set before start, which is why it comes before
      // startIfReady.
      if (!audio && newFormat.containsKey("rotation-degrees")) {
        synchronized (MediaMuxerWrapper.this) {
          // pass the rotation of the video to the MediaMuxer
          if (muxer != null) {
            int rotationDegrees = newFormat.getInteger("rotation-degrees");
            if (rotationDegrees == 0 || rotationDegrees == 90 || rotationDegrees == 180
                    || rotationDegrees == 270) {
              muxer.setOrientationHint(rotationDegrees);
            }
          }
        }
      }

      // Each added track counts toward startIfReady; the last one starts the muxer before the
      // index is returned.
      int trackIndex = addTrack(newFormat);
      startIfReady();
      return trackIndex;
    }

    @Override
    public void onStopped(MediaSource source, boolean audio) {
      Logger.log(TAG, "onStop " + audio);
      // A started muxer is counted down by stopMuxer; otherwise the source is only forgotten.
      if (started) {
        stopMuxer();
      } else {
        // muxer未启动时只释放该source
        onSourceStopped(audio);
      }
    }
  };
}
