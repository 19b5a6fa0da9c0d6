package com.duapps.screen.recorder.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {
    private static class CountingCallback implements PermissionHelper.PermissionCallback {
        int calls;
        final boolean done;

        CountingCallback(boolean done) {
            this.done = done;
        }

        @Override
        public boolean onTrigger() {
            calls++;
            return done;
        }
    }

    /**
     * PermissionHelper is static: a window or dialog that an earlier test left open keeps its
     * callback, and with it the receiver on that test's app. Start with none.
     */
    @Before
    public void forgetEarlierCallbacks() throws Exception {
        Field callbacks = PermissionHelper.class.getDeclaredField("callbacks");
        callbacks.setAccessible(true);
        ((Map<?, ?>) callbacks.get(null)).clear();
        Field receiverContext = PermissionHelper.class.getDeclaredField("receiverContext");
        receiverContext.setAccessible(true);
        receiverContext.set(null, null);
    }

    private void closeSystemDialogs(Context context) {
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void leavingForTheSystemRunsCallbacksUntilTheyAreDoneOrUnregistered() {
        Context context = RuntimeEnvironment.getApplication();
        CountingCallback once = new CountingCallback(true);
        CountingCallback kept = new CountingCallback(false);
        PermissionHelper.register(context, "once", once);
        PermissionHelper.register(context, "kept", kept);

        closeSystemDialogs(context);
        closeSystemDialogs(context);
        assertEquals(1, once.calls);
        assertEquals(2, kept.calls);

        PermissionHelper.unregister(context, "kept");
        closeSystemDialogs(context);
        assertEquals(2, kept.calls);
    }
}
