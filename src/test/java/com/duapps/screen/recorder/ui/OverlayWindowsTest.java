package com.duapps.screen.recorder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.duapps.gif.emoji.gifmaker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OverlayWindowsTest {
    private Context context;
    private WindowManager windowManager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    private List<View> windowViews() {
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    private static class TestWindow extends FloatingWindow {
        TestWindow(Context context) {
            super(context);
        }

        @Override
        protected String getTag() {
            return "test";
        }
    }

    @Test
    public void floatingWindowAddsItsContentAndRemovesItOnDismiss() {
        TestWindow window = new TestWindow(context);
        View content = new View(context);
        window.setContent(content);
        window.show();
        assertTrue(window.isShowing());
        assertSame(window.getContentView(), windowViews().get(0));

        window.dismiss();
        assertFalse(window.isShowing());
        assertTrue(windowViews().isEmpty());
    }

    @Test
    public void floatingWindowWhoseAddFailsStaysHiddenAndIsAddedOnTheNextShow() {
        // The system refuses the first add, as it does while the overlay permission is missing.
        final boolean[] refuse = {true};
        final WindowManager refusing = (WindowManager) Proxy.newProxyInstance(
                WindowManager.class.getClassLoader(), new Class<?>[] {WindowManager.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("addView") && refuse[0]) {
                        refuse[0] = false;
                        throw new WindowManager.BadTokenException("permission denied for window type");
                    }
                    try {
                        return method.invoke(windowManager, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        Context noOverlay = new ContextWrapper(context) {
            @Override
            public Object getSystemService(String name) {
                return Context.WINDOW_SERVICE.equals(name) ? refusing : super.getSystemService(name);
            }
        };
        TestWindow window = new TestWindow(noOverlay);
        window.setContent(new View(context));
        window.show();
        assertFalse(window.isShowing());
        assertTrue(windowViews().isEmpty());

        window.show();
        assertTrue(window.isShowing());
        assertSame(window.getContentView(), windowViews().get(0));
        window.dismiss();
    }

    @Test
    public void commonDialogShowsItsTextAndTheBackKeyCancelsIt() {
        final boolean[] events = {false, false};
        CommonDialog dialog = new CommonDialog(context);
        dialog.setTitle("Share");
        dialog.setMessage("Pick an app");
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(new CommonDialog.OnCancelListener() {
            @Override
            public void onCancel(CommonDialog d) {
                events[0] = true;
            }
        });
        dialog.setOnDismissListener(new CommonDialog.OnDismissListener() {
            @Override
            public void onDismiss(CommonDialog d) {
                events[1] = true;
            }
        });
        dialog.show();
        assertSame(dialog, windowViews().get(0));
        assertEquals("Share", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("Pick an app", ((TextView) dialog.findViewById(R.id.message)).getText().toString());

        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(events[0]);
        assertTrue(events[1]);
        assertTrue(windowViews().isEmpty());
    }
}
