/*
 * Plain holder for one text decoration: the string, size, ARGB colour and typeface, plus ratio,
 * which makes TextDecorationTarget scale size by the surface width.
 */
package com.duapps.screen.recorder.media.video.effect.decoration.item.text;

import com.duapps.screen.recorder.main.videos.edit.activities.caption.font.TypefaceInfo;

/**
 * 描述：描述文字数据
 */
public class TextConfig{
    public String text;
    public float size;
    public int color;  //ARGB, e.g. Color.BLUE
    public boolean ratio;

    public TypefaceInfo typeface;

    public TextConfig() {
    }

    @Override
    public String toString() {
        return "Text(" + text + " size:" + size + " color:" + color + " ratio:" + ratio + ")";
    }

}
