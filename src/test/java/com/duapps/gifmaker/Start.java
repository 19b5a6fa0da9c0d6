package com.duapps.gifmaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.gifencoder.AnimatedGifEncoder;
import com.duapps.ad.base.ToolboxCacheManager;
import com.duapps.ad.server.LocalAdServer;
import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.autoemoji.emojiprovider.NetworkEmojiProvider;
import com.duapps.giffeed.server.FeedServer;
import com.duapps.giffeed.stats.ApiUrlBuilder;
import com.duapps.screen.recorder.main.config.ConfigManager;
import com.duapps.screen.recorder.main.fontserver.LocalFontServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.emojiserver.EmojiServer;

/**
 * Starts the app in Robolectric the way Android does and reports what shows. Not a test of its
 * own (its name doesn't end in Test, so only -Dtest=Start runs it):
 *
 * <pre>mvn -B -o test -Dtest=Start [-Dstart.activity=CLASS] [-Dstart.uri=URI] [-Dstart.extras=k=v,k2=v2]</pre>
 *
 * Robolectric creates the application from the manifest. Without start.activity the launcher
 * activity of the manifest starts; start.uri makes it a VIEW intent on that Uri. Each activity
 * that the shown one starts is followed (up to five). The last one's class and visible texts are
 * printed and its screenshot is written to target/start-screenshot.png.
 *
 * Before that, the local stand-in servers the app talks to start on free ports of 127.0.0.1 and
 * the app is pointed at them: the GIF feed and the emoji server with three small sample GIFs made
 * here, the caption font server with the app's Gotham.ttf, and the ad server. They stop at the end.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private FeedServer feedServer;
    private EmojiServer emojiServer;
    private LocalFontServer fontServer;
    private LocalAdServer adServer;

    @Before
    public void startServers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = Files.createTempDirectory("start-gifs").toFile();
        File red = sampleGif(new File(dir, "red.gif"), Color.RED);
        File green = sampleGif(new File(dir, "green.gif"), Color.GREEN);
        File blue = sampleGif(new File(dir, "blue.gif"), Color.BLUE);

        feedServer = new FeedServer();
        feedServer.addCategory(1, "Moods");
        feedServer.addCategory(2, "Colors");
        feedServer.addTag(1, "happy", 1);
        feedServer.addTag(2, "calm", 1);
        feedServer.addTag(3, "bright", 2);
        feedServer.addGif(1, red, 1, 3);
        feedServer.addGif(2, green, 2, 3);
        feedServer.addGif(3, blue, 1, 2);
        feedServer.start(0);
        ApiUrlBuilder.setBaseUrl(feedServer.getBaseUrl());
        System.out.println("[start] feed server: " + feedServer.getBaseUrl());

        Map<String, List<File>> emojiTags = new LinkedHashMap<>();
        emojiTags.put("happy", Arrays.asList(red, blue));
        emojiTags.put("calm", Arrays.asList(green));
        emojiServer = new EmojiServer(app.getString(R.string.durec_current_language), emojiTags);
        emojiServer.start();
        NetworkEmojiProvider.setServerUrl(emojiServer.getBaseUrl());
        System.out.println("[start] emoji server: " + emojiServer.getBaseUrl());

        fontServer = new LocalFontServer(0);
        String fontUrl = fontServer.addFont("Gotham.ttf", new File("src/main/assets/fonts/Gotham.ttf"));
        ConfigManager.getInstance().setConfig(1, "{\"font\":[{\"name\":\"Gotham\",\"url\":\"" + fontUrl + "\",\"textSize\":14}]}");
        System.out.println("[start] font server: " + fontServer.getUrl());

        adServer = new LocalAdServer(0);
        ToolboxCacheManager.setServerUrl(adServer.getUrl());
        System.out.println("[start] ad server: " + adServer.getUrl());
    }

    @After
    public void stopServers() throws Exception {
        feedServer.stop();
        emojiServer.stop();
        fontServer.stop();
        adServer.stop();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        String activityName = System.getProperty("start.activity", "");
        if (activityName.isEmpty()) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        } else {
            intent = new Intent().setClassName(app, activityName);
        }
        String uri = System.getProperty("start.uri", "");
        if (!uri.isEmpty()) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(uri));
        }
        for (String pair : System.getProperty("start.extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        Activity shown = launch(intent);
        for (int hop = 0; hop < 5; hop++) {
            Intent next = shadowOf(shown).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                break;
            }
            System.out.println("[start] " + shown.getClass().getName() + " starts " + next.getComponent().getClassName());
            shown = launch(next);
        }
        System.out.println("[start] showing: " + shown.getClass().getName());
        View root = shown.getWindow().getDecorView();
        printTexts(root);
        screenshot(root, new File("target/start-screenshot.png"));
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Writes a 64x64 GIF of four frames, a square of the colour moving along the diagonal.
     */
    private static File sampleGif(File file, int color) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        encoder.start(out);
        encoder.setRepeat(0);
        encoder.setDelay(200);
        Paint paint = new Paint();
        paint.setColor(color);
        for (int frame = 0; frame < 4; frame++) {
            Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawRect(frame * 12, frame * 12, frame * 12 + 28, frame * 12 + 28, paint);
            encoder.addFrame(bitmap);
        }
        encoder.finish();
        out.close();
        return file;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[start] text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void screenshot(View root, File file) throws Exception {
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("[start] screenshot: " + file.getAbsolutePath());
    }
}
