/*
 * ViewPager adapter for the preview screen that picks a page builder by file extension and keeps
 * each built holder by position. instantiateItem looks up the creator for the path's extension,
 * falls back to the image builder, and passes firstLoad as true only for the first page it ever
 * builds. onPageSelected and onPageDeselected forward to the holder stored at that position, which
 * is how GIF and video pages start and stop. getItemPosition always returns POSITION_NONE, so
 * every notifyDataSetChanged, such as the one in removeItem, makes ViewPager destroy and rebuild
 * its pages.
 */
package com.duapps.gifmaker.mediapicker.adapter;

import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.duapps.screen.recorder.utils.StorageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PreviewPagerAdapter extends PagerAdapter {

    private List<String> paths = new ArrayList<>();
    /**
     * 根据文件路径，创建不同的view，比如gif，使用gifdrawable
     */
    private HashMap<String, PreviewItemCreator> creators = new HashMap<>();
    private final PreviewItemCreator defaultCreator;
    /**
     * 只有第一个创建的页面直接加载内容
     */
    private boolean firstLoad = true;
    private View.OnClickListener clickListener;
    private final SparseArrayCompat<PreviewItemHolder> holders;

    public PreviewPagerAdapter(List<String> paths) {
        this.paths = paths;
        this.holders = new SparseArrayCompat<>(paths.size());
        ImageItemCreator imageItemCreator = new ImageItemCreator();
        // Keys are matched exactly, case included, against the value from
        // StorageUtils.getFileExtension; any other extension uses the image creator.
        creators.put(".jpeg", imageItemCreator);
        creators.put(".jpg", imageItemCreator);
        creators.put(".png", imageItemCreator);
        creators.put(".gif", new GifItemCreator());
        creators.put(".mp4", new VideoItemCreator());
        defaultCreator = imageItemCreator;
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        String path = paths.get(position);
        String extension = StorageUtils.getFileExtension(path);
        PreviewItemCreator creator;
        if (creators.containsKey(extension)) {
            creator = creators.get(extension);
        } else {
            creator = defaultCreator;
        }
        PreviewItemHolder holder = creator.createHolder(container, path, clickListener, firstLoad);
        // The flag is cleared after the first page, so later pages, including pages rebuilt after
        // notifyDataSetChanged, get false.
        firstLoad = false;
        container.addView(holder.getView());
        // This replaces any holder already stored for this position. destroyItem does not remove
        // entries, so a destroyed page's holder stays here until it is overwritten or removeItem
        // runs.
        holders.put(position, holder);
        return holder;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE
        return -2;
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        PreviewItemHolder holder = (PreviewItemHolder) object;
        container.removeView(holder.getView());
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((PreviewItemHolder) object).getView();
    }

    public void releasePage(int position) {

    }

    /**
     * 当前页显示的时候调用
     */
    public void onPageSelected(int position) {
        if (this.holders.get(position) != null) {
            this.holders.get(position).onSelected();
        }
    }

    /**
     * 当前页没有显示的时候调用
     */
    public void onPageDeselected(int position) {
        if (this.holders.get(position) != null) {
            this.holders.get(position).onDeselected();
        }
    }

    public void removeItem(int pos) {
        // notifyDataSetChanged with POSITION_NONE rebuilds the pages, and instantiateItem stores
        // their holders again at their new positions.
        this.holders.remove(pos);
        this.paths.remove(pos);
        notifyDataSetChanged();
    }
}
