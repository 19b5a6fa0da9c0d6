package com.duapps.gifmaker.autoemoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.IAccessibilityServiceConnection;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityInteractionClient;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.IAccessibilityInteractionConnectionCallback;

import com.briromex.base.AppSettings;
import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.autoemoji.cache.DiskCache;
import com.duapps.gifmaker.autoemoji.manager.GeneralGIFKeyboardAppManager;
import com.duapps.gifmaker.util.FileUtil;
import com.duapps.screen.recorder.main.share.FileProviderTestSupport;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;

import stubs.emojiserver.EmojiServer;

/**
 * The GIF keyboard: typing a tag in a Messenger chat shows the tag's GIF sets above the input
 * field, and tapping one sends it to Messenger; an app that isn't enabled gets nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class GifKeyboardTest {
    private static final String MESSENGER = "com.facebook.orca";
    private static final int CONNECTION_ID = 4711;

    private EmojiServer server;
    private EmojiAccessibilityService service;
    private AccessibilityNodeInfo input;
    /** The nodes of the chat screen by their source node id, for the fake window connection. */
    private final Map<Long, AccessibilityNodeInfo> nodes = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        EmojiPreloadCacheTest.resetEmojiSingletons();
        setStatic(GeneralGIFKeyboardAppManager.class, "instance", null);
        setStatic(EmojiFloatWindow.class, "instance", null);
        DiskCache.getInstance().clear(null);
        FileProviderTestSupport.forgetCachedRoots();
        AppSettings.removeKeyboardEnabledPackage(MESSENGER);

        File dir = Files.createTempDirectory("keyboard-gifs").toFile();
        List<File> gifs = new ArrayList<>();
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN};
        for (int i = 0; i < colours.length; i++) {
            gifs.add(EmojiPreloadCacheTest.sampleGif(dir, i + ".gif", colours[i]));
        }
        Application app = RuntimeEnvironment.getApplication();
        server = new EmojiServer(app.getString(R.string.durec_current_language), Collections.singletonMap("happy", gifs));
        server.start();
        com.duapps.gifmaker.autoemoji.emojiprovider.NetworkEmojiProvider.setServerUrl(server.getBaseUrl());

        service = Robolectric.setupService(EmojiAccessibilityService.class);
        shadowOf(service).setRootInActiveWindow(buildChatScreen());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void typingATagInMessengerShowsItsGifsAndTapSendsOne() throws Exception {
        AppSettings.addKeyboardEnabledPackage(MESSENGER);
        EmojiFloatWindow window = EmojiFloatWindow.getInstance();

        // The first event also starts the tag list's load; typing goes on until the strip shows.
        EmojiPreloadCacheTest.waitFor(() -> {
            service.onAccessibilityEvent(typed("so happy"));
            return window.isShowing();
        });
        RecyclerView list = (RecyclerView) getField(window, "recyclerView");
        EmojiPreloadCacheTest.waitFor(() -> list.getAdapter() != null
                && list.getAdapter().getClass().getSimpleName().equals("EmojiAdapter"));
        assertEquals(5, list.getAdapter().getItemCount());

        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(0));
        adapter.bindViewHolder(holder, 0);
        holder.itemView.findViewById(R.id.emoji_iv).performClick();

        Application app = RuntimeEnvironment.getApplication();
        EmojiPreloadCacheTest.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(MESSENGER, send.getComponent().getPackageName());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The GIF was downloaded and copied into the app's folder under a .gif name.
        File[] copies = new File(FileUtil.getPermanentDir()).listFiles((d, name) -> name.endsWith(".gif"));
        assertEquals(1, copies.length);
        assertTrue(stream.toString().endsWith(copies[0].getName()));
    }

    @Test
    public void typingInAnAppThatIsNotEnabledShowsNothing() throws Exception {
        for (int i = 0; i < 20; i++) {
            service.onAccessibilityEvent(typed("so happy"));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse(EmojiFloatWindow.getInstance().isShowing());
        assertEquals(0, server.getRequestCount());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    /** A text-changed event from Messenger's input field. */
    private AccessibilityEvent typed(String text) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED);
        event.setPackageName(MESSENGER);
        event.setClassName("android.widget.EditText");
        event.getText().add(text);
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(input);
        return event;
    }

    /**
     * A Messenger chat screen as the manager reads it: the title (the chat partner), the input
     * field, the send button and the composer's buttons. The window content is looked up by view
     * id through a fake connection, as the system's accessibility connection would answer.
     */
    private AccessibilityNodeInfo buildChatScreen() throws Exception {
        AccessibilityNodeInfo root = node("com.facebook.orca:id/root", "android.widget.FrameLayout");
        AccessibilityNodeInfo title = node("com.facebook.orca:id/thread_title_name", "android.widget.TextView");
        title.setContentDescription("Alice");
        input = node("com.facebook.orca:id/edit_text", "android.widget.EditText");
        input.setEditable(true);
        input.setBoundsInScreen(new Rect(0, 1000, 720, 1100));
        AccessibilityNodeInfo sendButton = node("com.facebook.orca:id/send_button", "android.widget.ImageView");
        AccessibilityNodeInfo composer = node("com.facebook.orca:id/composer_bar_left_primary_buttons_view",
                "android.widget.LinearLayout");
        for (AccessibilityNodeInfo child : new AccessibilityNodeInfo[]{title, input, sendButton, composer}) {
            shadowOf(root).addChild(child);
        }
        for (AccessibilityNodeInfo node : nodes.values()) {
            node.setConnectionId(CONNECTION_ID);
            node.setSealed(true);
        }
        IAccessibilityServiceConnection connection = (IAccessibilityServiceConnection) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{IAccessibilityServiceConnection.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("findAccessibilityNodeInfosByViewId")) {
                        List<AccessibilityNodeInfo> found = new ArrayList<>();
                        collect(nodes.get((Long) args[1]), (String) args[2], found);
                        ((IAccessibilityInteractionConnectionCallback) args[4])
                                .setFindAccessibilityNodeInfosResult(found, (Integer) args[3]);
                        return new String[0];
                    }
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : null;
                });
        AccessibilityInteractionClient.addConnection(CONNECTION_ID, connection, false);
        return root;
    }

    private AccessibilityNodeInfo node(String viewId, String className) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        long id = nodes.size() + 1;
        node.setSourceNodeId(id, 1);
        node.setViewIdResourceName(viewId);
        node.setClassName(className);
        node.setPackageName(MESSENGER);
        nodes.put(id, node);
        return node;
    }

    /** The node's descendants with the view id; handed back unsealed, as the client seals them. */
    private static void collect(AccessibilityNodeInfo node, String viewId, List<AccessibilityNodeInfo> found) {
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (viewId.equals(child.getViewIdResourceName())) {
                child.setSealed(false);
                found.add(child);
            }
            collect(child, viewId, found);
        }
    }

    private static Object getField(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
