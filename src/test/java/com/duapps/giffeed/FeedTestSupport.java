package com.duapps.giffeed;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.duapps.giffeed.server.FeedServer;
import com.duapps.giffeed.stats.ApiUrlBuilder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * Feed tests' shared setup, used as a JUnit rule: before each test a local feed server with two
 * categories and 25 GIFs starts and the app's feed globals are pointed at it; after the test it
 * stops. Also a wait that runs the main looper while Volley works.
 *
 * Categories: 1 "Animals" (tags 1 "cats" with 21 GIFs, 2 "dogs" with 3), 2 "Sports" (tag 3
 * "ball" with 2). GIF ids: 1-21 cats, 22-23 dogs, 24-25 ball; GIF 1 is also a dog.
 */
final class FeedTestSupport extends ExternalResource {

    static final int GIF_COUNT = 25;

    FeedServer server;
    File gifFile;

    @Override
    protected void before() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        FeedGlobals.init(app);
        File dir = Files.createTempDirectory("feed-gifs").toFile();
        File gif = new File(dir, "a.gif");
        writeGif(gif, 40, 120);
        gifFile = gif;
        server = new FeedServer();
        server.addCategory(1, "Animals");
        server.addCategory(2, "Sports");
        server.addTag(1, "cats", 1);
        server.addTag(2, "dogs", 1);
        server.addTag(3, "ball", 2);
        server.addGif(1, gif, 1, 2);
        for (int id = 2; id <= 21; id++) {
            server.addGif(id, gif, 1);
        }
        server.addGif(22, gif, 2);
        server.addGif(23, gif, 2);
        server.addGif(24, gif, 3);
        server.addGif(25, gif, 3);
        server.start(0);
        ApiUrlBuilder.setBaseUrl(server.getBaseUrl());
    }

    @Override
    protected void after() {
        server.stop();
    }

    /**
     * Runs the main looper (advancing its clock) until the condition holds, for up to 10 s.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A two-frame GIF: a red then a blue frame, each with its Graphic Control Extension.
     */
    static void writeGif(File file, int width, int height) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int color : new int[] {0xFF0000, 0x0000FF}) {
                BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        frame.setRGB(x, y, color);
                    }
                }
                ImageTypeSpecifier type = ImageTypeSpecifier.createFromRenderedImage(frame);
                IIOMetadata metadata = writer.getDefaultImageMetadata(type, null);
                String format = metadata.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
                IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
                control.setAttribute("disposalMethod", "none");
                control.setAttribute("userInputFlag", "FALSE");
                control.setAttribute("transparentColorFlag", "FALSE");
                control.setAttribute("delayTime", "10");
                control.setAttribute("transparentColorIndex", "0");
                root.appendChild(control);
                metadata.setFromTree(format, root);
                writer.writeToSequence(new IIOImage(frame, null, metadata), null);
            }
            writer.endWriteSequence();
        } finally {
            writer.dispose();
        }
    }
}
