package com.daldato.notify.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;

import com.daldato.core.notify.AppContext;
import com.daldato.core.notify.model.NotifyItem;
import com.daldato.notify.ui.NotifyUi;
import com.daldato.notify.ui.UiResources;
import com.daldato.sdk.core.store.ConfigStoreTestSupport;
import com.duapps.gif.emoji.gifmaker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class NotifyDialogActivityTest {
    private static final String IMAGE_URL = "http://notify.test/images/promo.png";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContext.Builder builder = new AppContext.Builder();
        builder.context = app;
        builder.env = "prod";
        NotifyUi.init(builder);
    }

    private NotifyItem storeItem(String id, boolean withImage) throws Exception {
        NotifyItem item = new NotifyItem();
        item.id = id;
        item.actionType = NotifyUi.ACTION_OPEN_APP;
        item.display.type = "notfdialog";
        item.display.button = new NotifyItem.Button();
        item.display.button.text = "Open";
        item.display.button.textColor = Color.WHITE;
        item.image = new NotifyItem.Image(IMAGE_URL);
        AppContext.putNotifyItem(item);
        if (withImage) {
            File file = AppContext.getImageFile(IMAGE_URL, id);
            Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.RED);
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        }
        return item;
    }

    private NotifyDialogActivity start(String id) {
        Intent intent = new Intent(app, NotifyDialogActivity.class).putExtra("extra_notify_id", id);
        return Robolectric.buildActivity(NotifyDialogActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheItemAndTheOkButtonRunsItsActionAndMarksItOpened() throws Exception {
        storeItem("n1", true);
        SharedPreferences stored = ConfigStoreTestSupport.freshPrefs(app);
        NotifyDialogActivity activity = start("n1");

        assertFalse(activity.isFinishing());
        assertTrue(stored.getBoolean("opened_n1", false));
        View image = activity.findViewById(UiResources.ViewIds.push_image);
        assertTrue(image.getBackground() instanceof BitmapDrawable);
        // Twice as wide as high, like the image.
        assertEquals(image.getLayoutParams().width / 2, image.getLayoutParams().height);
        Button ok = (Button) activity.findViewById(R.id.btn_ok);
        assertEquals(View.VISIBLE, ok.getVisibility());
        assertEquals("Open", ok.getText().toString());

        ok.performClick();

        // The "open_app" action starts the app's launcher activity.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(app.getPackageName(), started.getComponent().getPackageName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownIdOrMissingImageFinishesTheDialog() throws Exception {
        assertTrue(start("no-such-id").isFinishing());

        storeItem("n2", false);
        assertTrue(start("n2").isFinishing());
    }
}
