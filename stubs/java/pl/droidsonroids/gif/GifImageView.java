package pl.droidsonroids.gif;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;

/**
 * Stand-in for android-gif-drawable's GifImageView (its native library runs only on a device): an
 * ImageView that shows a GIF file given by URI as an animated GifDrawable, and any other image as
 * ImageView does.
 */
public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageURI(Uri uri) {
        if (uri != null && ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && uri.getPath() != null) {
            try {
                setImageDrawable(new GifDrawable(uri.getPath()));
                return;
            } catch (IOException e) {
                // Not a GIF: ImageView shows it as a still image.
            }
        }
        super.setImageURI(uri);
    }
}
