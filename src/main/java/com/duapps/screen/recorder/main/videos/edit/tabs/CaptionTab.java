/*
 * Lets the user add, edit and remove timed text captions over the video in the edit screen. A
 * Timeline, subtitleManager, holds each caption's time segment under an id. CaptionWall holds the
 * text for the same id and is laid over the player. Player progress is pushed into the Timeline on
 * the main thread, and its selected and deselected callbacks set selectedSnippet and focus or
 * unfocus the matching wall item. The edit button, wall focus events and the underlined start and
 * end time labels open CaptionEditDialog or TimePickerDialog, whose results update the segment and
 * the wall. syncSubtitles builds a sorted SubtitleItem list from the segments and wall state and
 * stores it through VideoEditPlayerInfoManager.
 */
package com.duapps.screen.recorder.main.videos.edit.tabs;

import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.util.UsageReporter;
import com.duapps.screen.recorder.main.player.exo.ExoMediaPlayer;
import com.duapps.screen.recorder.main.videos.edit.activities.BaseEditPage;
import com.duapps.screen.recorder.main.videos.edit.activities.VideoEditActivity;
import com.duapps.screen.recorder.main.videos.edit.activities.caption.CaptionEditDialog;
import com.duapps.screen.recorder.main.videos.edit.activities.caption.CaptionWall;
import com.duapps.screen.recorder.main.videos.edit.info.VideoEditPlayerInfo;
import com.duapps.screen.recorder.main.videos.edit.info.VideoEditPlayerInfoManager;
import com.duapps.screen.recorder.main.videos.edit.player.VideoEditPlayer;
import com.duapps.screen.recorder.main.videos.edit.player.BaseVideoEditPlayer;
import com.duapps.screen.recorder.main.videos.edit.timepicker.TimePickerDialog;
import com.duapps.screen.recorder.utils.TimeFormatter;
import com.briromex.base.log.Logger;
import com.briromex.base.thread.BackgroundExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CaptionTab extends BaseEditPage {
    private final VideoEditPlayer player;
    /**
     * Caption segments keyed by id; its position follows player progress and drives the selected
     * and deselected callbacks set up in setupSnippetManager.
     */
    private Timeline subtitleManager;
    private TextView editButton;
    private TextView subtitleText;
    private TextView startTimeView;
    private TextView endTimeView;
    private View subtitleLine;
    /**
     * True while the timeline position is inside a segment: set by onSegmentSelected and cleared
     * by onSegmentDeselected. refreshSnippet reads it.
     */
    private boolean inSnippet;
    /**
     * Segment last entered or added. adjustRange, the time labels and showTimePicker write its
     * start and end directly. Null until a segment is first selected or added.
     */
    private Timeline.Segment selectedSnippet;
    /**
     * Video length in ms, read in onVideoLoaded. It is the fallback range when nothing is trimmed
     * and the reference passed to TimeFormatter.
     */
    private int videoDuration;
    /**
     * True while this tab is shown, set by onTabShown and onTabHidden. The player state listener
     * passes it to onPlaybackChanged as the previous state.
     */
    private boolean playing = false;
    private final VideoEditActivity activity;

    /**
     * Last dialog opened. The edit button checks it so a second dialog does not open over a
     * showing one, and onTabDestroy dismisses it.
     */
    CaptionEditDialog captionDialog;

    private CaptionWall captionWall;

    public CaptionTab(VideoEditActivity activity, VideoEditPlayer player) {
        super(activity);
        this.activity = activity;
        this.player = player;
        setupViews(LayoutInflater.from(activity).inflate(getRootLayout(), this));
    }

    /**
     * Clamps selectedSnippet to the given range and writes the result into selectedSnippet as a
     * side effect. If the two ranges don't overlap, the range is used unchanged. For example, sel
     * 0..5000 with a selected snippet of 1000..6000 gives 1000..5000. Needs a non-null
     * selectedSnippet.
     */
    private Range adjustRange(Range sel) {
        Timeline.Segment videoSelection = selectedSnippet;
        long videoStart = videoSelection.start;
        long videoEnd = videoSelection.end;

        Range range = sel.intersect(new Range(videoStart, videoEnd));
        long start;
        long end;
        if (range.isValid()) {
            start = range.start;
            end = range.end;
        } else {
            start = sel.start;
            end = sel.end;
        }

        selectedSnippet.start = start;
        selectedSnippet.end = end;
        return new Range(start, end);
    }

    /**
     * Time span in ms with both ends included. An intersection of disjoint spans comes out
     * inverted, for example 0..5000 with 6000..8000 gives 6000..5000, and isValid reports that.
     */
    private class Range {
        long start;
        long end;

        Range(long start, long end) {
            this.start = start;
            this.end = end;
        }

        Range intersect(Range rhs) {
            long st = Math.max(start, rhs.start);
            long et = Math.min(end, rhs.end);
            return new Range(st, et);
        }

        boolean isValid() {
            // A zero-length span, start equal to end, counts as valid.
            return start <= end;
        }
    }

    /**
     * Trim range from a copy of the shared edit info, or 0..videoDuration when there is no info or
     * no trim.
     */
    private Range getSelectedRange() {
        VideoEditPlayerInfo info = VideoEditPlayerInfoManager.getCopy();
        if (info == null || info.trimInfo == null) {
            return new Range(0, videoDuration);
        }
        return new Range(info.trimInfo.startTime, info.trimInfo.endTime);
    }

    /**
     * Opens the add dialog with start at the given time and end at the trim end, both bounded by
     * the trim range. On confirm it creates the segment, makes it selected, adds its text to the
     * wall and seeks to its start.
     */
    private void addCaption(final int time) {
        final Range range = getSelectedRange();
        final long initialStart = time;
        final long initialEnd = range.end;
        captionDialog = new CaptionEditDialog(activity);
        captionDialog.setTitleRes(R.string.dugif_add_text);
        captionDialog.setStartTime(range.start, range.end, initialStart);
        captionDialog.setEndTime(range.start, range.end, initialEnd);
        captionDialog.setListener(new CaptionEditDialog.Listener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm(String text, int start, int end) {
                Logger.debug("VideoAddCaptionFragment", "add caption " + text + " start = " + start + " end = " + end);

                // Snaps a picked time to the exact trim boundary when both fall in the same 100 ms
                // step. For example, a trim start of 1234 and a pick of 1200 both give 12, so
                // start becomes 1234.
                if (start / 100 == range.start / 100) {
                    start = (int) range.start;
                }

                if (end / 100 == range.end / 100) {
                    end = (int) range.end;
                }

                // addSegment takes a start and a length, hence end - start. The returned id links
                // the segment to its text on the wall.
                long id = subtitleManager.addSegment(start, end - start);
                selectedSnippet = subtitleManager.findSegmentById(id);
                captionWall.addCaption(id, text);
                player.seekTo(start);
            }
        });
        captionDialog.show();
    }

    /**
     * Clamps selectedSnippet to the trim range and shows it, then opens the edit dialog. The
     * initial times come from selectedSnippet, and the text is the wall's current text for id. On
     * confirm it writes the times and text back and seeks to the start.
     */
    private void editCaption(final long id) {
        final Range range = getSelectedRange();
        final Range selRange = adjustRange(range);

        showSnippetInfo(selectedSnippet);

        captionDialog = new CaptionEditDialog(activity);
        captionDialog.setTitleRes(R.string.dugif_edit_text);
        captionDialog.setStartTime(range.start, range.end, selRange.start);
        captionDialog.setEndTime(range.start, range.end, selRange.end);
        String text = captionWall.getCaptionText(id);
        if (text != null) {
            captionDialog.setEditText(text);
        }
        captionDialog.setListener(new CaptionEditDialog.Listener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm(String text, int start, int end) {
                if (start / 100 == range.start / 100) {
                    start = (int) range.start;
                }

                if (end / 100 == range.end / 100) {
                    end = (int) range.end;
                }

                // Unlike addSegment, updateSegment takes an absolute start and end.
                subtitleManager.updateSegment(id, start, end);
                captionWall.updateCaptionText(id, text);
                showSnippetInfo(subtitleManager.findSegmentById(id));
                player.seekTo(start);
            }
        });
        captionDialog.show();
    }

    private void setupViews(View paramView) {
        setupSnippetManager();
        setupCaptionWall();
        setupTimeViews();
        setupEditButton();

        player.addStateListener(new ExoMediaPlayer.OnPlayerStateListener() {
            @Override
            public void onStateChanged(boolean playing, int playbackState, int previousState) {

                // The callback parameter shadows the field, so CaptionTab.this.playing passes the
                // tab-shown flag as wasPlaying. The wall becomes editable only when the tab is
                // shown and the player is stopped.
                onPlaybackChanged(CaptionTab.this.playing, playing);
            }
        });

        player.addProgressListener(new BaseVideoEditPlayer.ProgressListener() {
            @Override
            public void onProgress(final int position, int duration) {
                BackgroundExecutor.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Moving the timeline position here is what fires the segment selected and
                        // deselected callbacks, which change views, so it runs on the main thread.
                        subtitleManager.setPosition(position);
                    }
                });
            }
        });
    }

    /**
     * The picker is bounded by min and max. A start pick snaps to the trim start and seeks there;
     * an end pick snaps to the trim end. The picked time is written into selectedSnippet, and
     * showSnippetInfo then redraws the label with the snapped value.
     */
    private void showTimePicker(final TextView view, int min, int max, int value) {
        TimePickerDialog dialog = new TimePickerDialog(activity);
        dialog.setTimeRange(min, max, value);
        dialog.setOnTimeSelectedListener(new TimePickerDialog.OnTimeSelectedListener() {
            @Override
            public void onTimeSelected(int ms) {
                view.setText(TimeFormatter.format(ms, videoDuration));
                Range range = getSelectedRange();
                if (view == startTimeView) {

                    if (ms / 100 == range.start / 100) {
                        ms = (int) range.start;
                    }

                    selectedSnippet.start = ms;
                    player.seekTo(ms);
                } else {

                    if (ms / 100 == range.end / 100) {
                        ms = (int) range.end;
                    }

                    selectedSnippet.end = ms;
                }
                showSnippetInfo(selectedSnippet);
            }
        });
        dialog.show();
    }

    /**
     * Makes the caption line visible and shows the text flattened to one line, with newlines
     * turned into spaces. Needs the wall to hold text for snippet.id, since the text is
     * dereferenced.
     */
    private void showSnippetInfo(Timeline.Segment snippet) {
        String text = captionWall.getCaptionText(snippet.id);
        subtitleLine.setVisibility(VISIBLE);
        subtitleText.setText(text.replace("\n", " "));
        startTimeView.setText(TimeFormatter.format(snippet.start, videoDuration));
        endTimeView.setText(TimeFormatter.format(snippet.end, videoDuration));
    }

    private int getRootLayout() {
        return R.layout.du_fragment_video_caption;
    }

    private void setupTimeViews() {
        subtitleLine = findViewById(R.id.subtitle_line);
        subtitleText = (TextView) subtitleLine.findViewById(R.id.subtitle);

        startTimeView = (TextView) subtitleLine.findViewById(R.id.start_time);
        startTimeView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        startTimeView.getPaint().setAntiAlias(true);
        // Pauses, clamps the selected segment to the trim range, then offers a start between the
        // trim start and the segment end, so the start cannot pass the end. For example, with trim
        // 0..10000 and segment 2000..6000, the picker runs 0..6000 with 2000 set.
        startTimeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                player.pausePlayback();

                UsageReporter.reportEditPageAction("text_time_adjust");
                Range range = getSelectedRange();
                adjustRange(range);
                showSnippetInfo(selectedSnippet);
                showTimePicker(startTimeView,
                        (int) range.start,
                        (int) selectedSnippet.end, (int) selectedSnippet.start);
            }
        });

        endTimeView = (TextView) subtitleLine.findViewById(R.id.end_time);
        endTimeView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        endTimeView.getPaint().setAntiAlias(true);
        // Mirror of the start label: the end may range from the segment start to the trim end.
        endTimeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                player.pausePlayback();

                UsageReporter.reportEditPageAction("text_time_adjust");
                Range range = getSelectedRange();
                adjustRange(range);
                showSnippetInfo(selectedSnippet);
                showTimePicker(endTimeView,
                        (int) selectedSnippet.start, (int) range.end, (int) selectedSnippet.end);

            }
        });
    }

    private void setupSnippetManager() {
        subtitleManager = new Timeline();
        subtitleManager.setListener(new Timeline.Listener() {
            @Override
            public void onSegmentSelected(Timeline.Segment snippet) {
                Logger.info("VideoAddCaptionFragment", "snippet enter " + snippet.start + "--" + snippet.end);
                selectedSnippet = snippet;
                captionWall.selectItem(snippet.id);
                editButton.setText(R.string.dugif_edit_text);
                inSnippet = true;
            }

            @Override
            public void onSegmentDeselected(Timeline.Segment snippet) {
                Logger.info("VideoAddCaptionFragment", "snippet exit " + snippet.start + "--" + snippet.end);
                // Leaving a segment only unfocuses its item. selectedSnippet keeps pointing at it,
                // and refreshSnippet uses that.
                captionWall.unfocusItem(snippet.id);
                inSnippet = false;
            }
        });
    }

    private void setupCaptionWall() {
        captionWall = new CaptionWall(activity, new CaptionWall.ItemListener() {
            @Override
            public void onItemFocused(long id) {
                editCaption(id);
            }

            @Override
            public void onItemClosed(long id) {
                subtitleLine.setVisibility(INVISIBLE);
                subtitleManager.removeSegment(id);
                updateEditButtonText();
                syncSubtitles();
            }
        });
        captionWall.setTextListener(new CaptionWall.TextListener() {
            @Override
            public void onTextChanged(long id, String text) {
                showSnippetInfo(subtitleManager.findSegmentById(id));
                updateEditButtonText();
                syncSubtitles();
            }
        });

        // Starts read-only; onPlaybackChanged switches it as playback and tab visibility change.
        captionWall.setEditable(false);

        player.addOverlay(captionWall.getView());
        activity.attachCaptionView(captionWall);
    }

    private void updateEditButtonText() {
        if (subtitleManager.getSegments().size() == 0) {
            editButton.setText(R.string.dugif_add_text);
        } else {
            editButton.setText(R.string.dugif_edit_text);
        }
    }

    private void setupEditButton() {
        editButton = (TextView) findViewById(R.id.edit);
        editButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks are ignored while a dialog is showing.
                if (captionDialog == null || !captionDialog.isShowing()) {
                    player.pausePlayback();

                    // The mode comes from the button's current label: the add text means add,
                    // anything else means edit.
                    if (TextUtils.equals(editButton.getText(), activity.getString(R.string.dugif_add_text))) {
                        // Adds only where the timeline accepts a zero-length segment at the
                        // current position. The add report is sent either way.
                        if (subtitleManager.canInsert(subtitleManager.getPosition(), 0)) {
                            addCaption(subtitleManager.getPosition());
                        }

                        UsageReporter.reportAddText();
                    } else {
                        UsageReporter.reportTextEdit();
                        // Edit mode opens the first segment returned by getSegments, not
                        // necessarily the one under the playhead.
                        Timeline.Segment snippet = subtitleManager.getSegments().get(0);

                        if (snippet != null) {
                            editCaption(snippet.id);
                        }
                    }
                }
            }
        });
    }

    /**
     * Editable only for a true-to-false change. onTabShown passes true, so a paused player gives
     * an editable wall; onTabHidden passes false, so the wall is always read-only.
     */
    public void onPlaybackChanged(boolean wasPlaying, boolean isPlaying) {
        if (!isPlaying && wasPlaying) {
            captionWall.setEditable(true);
        } else {
            captionWall.setEditable(false);
        }
    }

    @Override
    public boolean hasChanges() {
        // Any caption at all counts as a change.
        return getSubtitleInfos().size() > 0;
    }

    @Override
    public void onTabShown() {
        playing = true;
        onPlaybackChanged(true, player.isPlaying());
    }

    @Override
    public void onTabHidden() {
        playing = false;
        // Stores the current captions in the shared info before editing is switched off.
        syncSubtitles();
        onPlaybackChanged(false, player.isPlaying());
    }

    @Override
    public void onTabDestroy() {
        if (captionDialog != null) {
            captionDialog.dismiss();
            captionDialog = null;
        }
    }

    @Override
    public void onVideoLoaded() {
        videoDuration = player.getDuration();
        subtitleManager.setLimit(videoDuration);
        subtitleManager.setPosition(0);
    }

    /**
     * Rebuilds the selected caption on the wall from the stored info. It removes the caption,
     * restores the stored item with the same id, and unfocuses it when the playhead is outside it.
     * With no matching stored item the caption stays removed.
     */
    public void refreshSnippet() {
        if (selectedSnippet != null) {
            captionWall.removeCaption(selectedSnippet.id);
            // Restores the stored subtitle item of the selected snippet, if it was stored.
            VideoEditPlayerInfo.SubtitleInfo subInfo = VideoEditPlayerInfoManager.getCopy().subtitleInfo;
            if (subInfo != null && subInfo.items != null) {
                for (VideoEditPlayerInfo.SubtitleItem item : subInfo.items) {
                    if (item.id == selectedSnippet.id) {
                        captionWall.restoreCaption(selectedSnippet.id, item);
                        break;
                    }
                }
            }
            if (!inSnippet) {
                captionWall.unfocusItem(selectedSnippet.id);
            }
        }
    }

    /**
     * Stores null rather than an empty list when there are no captions, then writes the whole copy
     * back.
     */
    public void syncSubtitles() {
        VideoEditPlayerInfo playerInfo = VideoEditPlayerInfoManager.getCopy();
        List<VideoEditPlayerInfo.SubtitleItem> items = getSubtitleInfos();

        if (items != null && items.size() > 0) {
            playerInfo.subtitleInfo = new VideoEditPlayerInfo.SubtitleInfo();
            playerInfo.subtitleInfo.items = items;
        } else {
            playerInfo.subtitleInfo = null;
        }
        VideoEditPlayerInfoManager.update(playerInfo);
    }

    /**
     * One item per segment, with the times from the segment and the remaining state filled in by
     * the wall, sorted by start time.
     */
    public List<VideoEditPlayerInfo.SubtitleItem> getSubtitleInfos() {
        List<VideoEditPlayerInfo.SubtitleItem> items = new ArrayList<VideoEditPlayerInfo.SubtitleItem>();

        for (Timeline.Segment snippet : subtitleManager.getSegments()) {
            VideoEditPlayerInfo.SubtitleItem info = new VideoEditPlayerInfo.SubtitleItem();
            info.startTime = snippet.start;
            info.endTime = snippet.end;
            captionWall.fillCaptionState(snippet.id, info);
            items.add(info);
        }

        Collections.sort(items, new Comparator<VideoEditPlayerInfo.SubtitleItem>() {
            @Override
            public int compare(VideoEditPlayerInfo.SubtitleItem s1, VideoEditPlayerInfo.SubtitleItem s2) {
                // Clamps the long difference to -1, 0 or 1 before the cast so a large gap cannot
                // overflow int. For example, starts of 5000 and 2000 give 3000, which becomes 1.
                return (int) Math.max(Math.min((s1.startTime - s2.startTime), 1), -1);
            }
        });

        return items;
    }

    @Override
    public String getTabName() {
        return "text_page";
    }

    public void hideCaptions() {
        captionWall.hide();
    }

    public void showCaptions() {
        captionWall.show();
    }

    public void hideColorPalette() {
        captionWall.hideColorPalette();
    }
}
