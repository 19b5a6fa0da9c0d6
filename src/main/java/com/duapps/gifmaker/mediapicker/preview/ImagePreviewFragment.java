package com.duapps.gifmaker.mediapicker.preview;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.mediapicker.adapter.PreviewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Swipeable full-screen preview of a list of image, GIF and video files, one page per path. The
 * list is kept by reference: removeItem shortens the caller's list too.
 */
public class ImagePreviewFragment extends Fragment {

    /**
     * Told of the page shown, also of the first page and of the page that takes a removed page's
     * place.
     */
    public interface OnPageSelectedListener {
        void onPageSelected(int position);
    }

    private List<String> paths = new ArrayList<>();
    private int currentIndex;
    private ViewPager viewPager;
    private PreviewPagerAdapter adapter;
    private View.OnClickListener imageClickListener;
    private OnPageSelectedListener pageSelectedListener;

    public static ImagePreviewFragment newInstance(Context context, List<String> paths, int index) {
        ImagePreviewFragment fragment = new ImagePreviewFragment();
        fragment.paths = paths;
        // An index outside the list shows the first page.
        fragment.currentIndex = index >= 0 && index < paths.size() ? index : 0;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewPager = (ViewPager) inflater.inflate(R.layout.picker_fragment_image_preview, container, false);
        adapter = new PreviewPagerAdapter(paths);
        adapter.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageClickListener != null) {
                    imageClickListener.onClick(v);
                }
            }
        });
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentIndex, false);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                adapter.onPageDeselected(currentIndex);
                selectPage(position);
            }
        });
        return viewPager;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The pager reports no selection for the page it opens on, so the first one is told here.
        selectPage(currentIndex);
    }

    private void selectPage(int position) {
        currentIndex = position;
        adapter.onPageSelected(position);
        if (pageSelectedListener != null) {
            pageSelectedListener.onPageSelected(position);
        }
    }

    public void setOnImageClickListener(View.OnClickListener listener) {
        this.imageClickListener = listener;
    }

    public void setOnPageSelectedListener(OnPageSelectedListener listener) {
        this.pageSelectedListener = listener;
    }

    /**
     * Leaves the current page, so a playing GIF or video stops before the screen closes.
     */
    public void handleBackPressed() {
        if (adapter != null) {
            adapter.onPageDeselected(currentIndex);
        }
    }

    public List<String> getPaths() {
        return paths;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Drops the page at the position from the pager and from the list, then selects the page
     * shown in its place.
     */
    public void removeItem(int position) {
        adapter.removeItem(position);
        selectPage(viewPager.getCurrentItem());
    }
}
