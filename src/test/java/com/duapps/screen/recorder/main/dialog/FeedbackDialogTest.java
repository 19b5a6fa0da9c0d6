package com.duapps.screen.recorder.main.dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.daldato.dxservice.core.StatsConfig;
import com.duapps.gif.emoji.gifmaker.R;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FeedbackDialogTest {

    @Test
    public void feedbackIsSentWithTheContactToTheFeedbackServer() throws Exception {
        final BlockingQueue<String> received = new ArrayBlockingQueue<>(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feedback", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                received.add(body.toString(StandardCharsets.UTF_8));
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            StatsConfig.setServerUrls(Collections.singletonMap("feedback",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/feedback"));
            FeedbackDialog dialog = new FeedbackDialog(RuntimeEnvironment.getApplication());
            dialog.show();
            View send = dialog.findViewById(R.id.send_btn);
            assertFalse("nothing to send yet", send.isEnabled());
            ((EditText) dialog.findViewById(R.id.input_editor)).setText("It crashes when saving");
            ((EditText) dialog.findViewById(R.id.et_contact_editor)).setText("me@example.com");
            send.performClick();

            JSONObject feedback = new JSONObject(received.poll(10, TimeUnit.SECONDS));
            assertTrue(feedback.getString("message").startsWith("It crashes when saving"));
            assertTrue(feedback.getString("message").endsWith("me@example.com"));
            assertFalse(dialog.isShowing());
            // The sender shows its result once the server has answered: wait for it, so the server
            // is not stopped mid-reply (a failed send would be queued for later tests to find).
            long deadline = System.currentTimeMillis() + 10_000;
            while (ShadowToast.shownToastCount() == 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            StatsConfig.setServerUrls(Collections.<String, String>emptyMap());
            server.stop(0);
        }
    }
}
