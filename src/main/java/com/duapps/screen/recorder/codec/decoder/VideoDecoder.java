/*
 * Sets up a hardware or software decoder for the first video track of the file at sourcePath.
 * selectTrack opens a MediaExtractor, selects the first track whose MIME type starts with "video/"
 * and returns its format, or null when there is none or opening fails. configureFormat picks the
 * output color format and then hands the format to tryCodecs, which walks the platform codec list
 * until one decoder creates, configures and starts. setSurface has to be called before
 * configureFormat for decoding into that Surface to take effect.
 */
package com.duapps.screen.recorder.codec.decoder;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import com.duapps.screen.recorder.codec.MediaCodecWrapper;
import com.duapps.screen.recorder.codec.MediaUtil;
import com.duapps.screen.recorder.decoder.AbstractMediaDecoder;

/**
 * 用于解码视频使用的解码器
 *
 */
public class VideoDecoder extends AbstractMediaDecoder {
  /**
   * When null, decoded frames go to buffers in a color format chosen automatically; otherwise the
   * decoder is configured to render into this Surface.
   */
  private Surface surface;

  public void setSurface(Surface surface) {
    this.surface = surface;
  }

  @Override
  protected boolean isAudio() {
    return false;
  }

  @Override
  protected boolean configureFormat(MediaFormat format) {
    String mimeType = format.getString(MediaFormat.KEY_MIME);

    // If there is no surface specified by user, need to config color format automatically
    if (surface == null) {
      int colorFormat = MediaUtil.selectColorFormat(mimeType);
      logInfo("decoder select colorFormat: " + Integer.toHexString(colorFormat));

      // A negative result means no usable color format was found, so configuration fails before
      // any codec is tried.
      if (colorFormat < 0) {
        return false;
      }
      format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
    } else {
      // If surface is not null, create a decoder associating with it.
      format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities
          .COLOR_FormatSurface);
    }

    return tryCodecs(mimeType, format);
  }

  @Override
  protected MediaFormat selectTrack() {
    try {
      extractor = new MediaExtractor();
      extractor.setDataSource(sourcePath);

      int numTracks = extractor.getTrackCount();
      for (int i = 0; i < numTracks; ++i) {
        MediaFormat trackFormat = extractor.getTrackFormat(i);
        String mimeType = trackFormat.getString(MediaFormat.KEY_MIME);
        // Only the first video track is used; any later video tracks are ignored.
        if (mimeType.startsWith("video/")) {
          logInfo("prepare format:" + trackFormat);
          extractor.selectTrack(i);
          return trackFormat;
        }
      }
    } catch (Exception e) {
      // A failure here returns null, the same result as a file with no video track.
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Codecs are tried in list order, skipping encoders. A codec's types are scanned until the first
   * non-video type. On a MIME match, the first success returns true; a failure releases and clears
   * codec. After two matching decoders have failed it returns false, e.g. A and B both fail:
   * targetNum goes 2, 1, 0, and a third is never tried.
   */
  private boolean tryCodecs(String mimeType, MediaFormat format) {
    // try the matching decoders, giving up after two of them have been tried
    int targetNum = 2;
    int codecCount = MediaCodecList.getCodecCount();
    for (int i = 0; i < codecCount; i++) {
      MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
      if (codecInfo.isEncoder()) {
        continue;
      }

      String[] types = codecInfo.getSupportedTypes();
      for (String type : types) {
        if (!type.startsWith("video/")) {
          break;
        }

        if (!type.equalsIgnoreCase(mimeType)) {
          continue;
        }
        --targetNum;

        logInfo("codec:" + codecInfo.getName() + ",MIME=" + type);
        try {
          codec = MediaCodecWrapper.createByName(codecInfo.getName());
          codec.configure(format, surface, null, 0);
          codec.start();
          return true;
        } catch (Exception e) {
          e.printStackTrace();
          if (codec != null) {
            codec.release();
            codec = null;
          }
        }
        break;
      }
      if (targetNum <= 0) {
        return false;
      }
    }

    return false;
  }
}
