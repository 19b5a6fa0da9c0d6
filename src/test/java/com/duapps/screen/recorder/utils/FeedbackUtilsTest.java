package com.duapps.screen.recorder.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.daldato.dxservice.core.StatsConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class FeedbackUtilsTest {
    private HttpServer server;
    private final List<String> received = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feedback", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                received.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // The feedback queue is a process-wide database: start from an empty one.
        FeedbackUtils.FeedbackDatabase database =
                FeedbackUtils.FeedbackDatabase.getInstance(RuntimeEnvironment.getApplication());
        for (FeedbackUtils.FeedbackRecord record : database.getAllRecords()) {
            database.deleteRecord(record.id);
        }
    }

    @After
    public void stopServer() {
        server.stop(0);
        StatsConfig.setServerUrls(Collections.<String, String>emptyMap());
    }

    private void pointReporterAt(String url) {
        StatsConfig.setServerUrls(Collections.singletonMap("feedback", url));
    }

    @Test
    public void feedbackTheReporterRefusesIsKeptAndResentLater() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        pointReporterAt("http://127.0.0.1:" + server.getAddress().getPort() + "/feedback");
        FeedbackUtils.submitFeedback(context, "pkg", "1.0", "sent at once");
        assertEquals(1, received.size());
        assertTrue(received.get(0).contains("sent at once"));

        // The reporter fails without an address: the message goes to the database.
        pointReporterAt(null);
        FeedbackUtils.submitFeedback(context, "pkg", "1.0", "kept for later");
        FeedbackUtils.FeedbackDatabase database = FeedbackUtils.FeedbackDatabase.getInstance(context);
        assertEquals(1, database.getAllRecords().size());
        assertEquals("kept for later", database.getAllRecords().get(0).message);

        pointReporterAt("http://127.0.0.1:" + server.getAddress().getPort() + "/feedback");
        FeedbackUtils.resendCachedFeedbackAsync(context);
        long deadline = System.currentTimeMillis() + 10_000;
        while ((received.size() < 2 || !database.getAllRecords().isEmpty())
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(2, received.size());
        assertTrue(received.get(1).contains("kept for later"));
        assertEquals(0, database.getAllRecords().size());
    }
}
