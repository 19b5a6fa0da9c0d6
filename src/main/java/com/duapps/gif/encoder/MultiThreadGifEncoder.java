/*
 * Writes an animated GIF whose frames are encoded in parallel on a thread pool but written to the
 * output strictly in the order they were added. startEncoding opens the file, writes the GIF89a
 * header, logical screen descriptor and loop extension, and starts a flush thread. addFrame queues
 * a frame and hands its encoding to the pool. The flush thread polls the head of the shared frame
 * list and writes each frame once it is ready. finish queues an end marker, waits for the flush
 * thread to exit, shuts the pool down and writes the trailer. The frame list, the cancelled flag
 * and the output stream are shared between the caller, the pool workers and the flush thread.
 */
package com.duapps.gif.encoder;

import android.graphics.Bitmap;

import com.duapps.gif.encoder.frame.FrameEncoder;
import com.duapps.gif.encoder.frame.GifFrame;
import com.duapps.screen.recorder.utils.Size;
import com.briromex.base.log.Logger;
import com.briromex.base.thread.BackgroundExecutor;
import com.briromex.base.thread.TaskExecutor;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class MultiThreadGifEncoder {

    /**
     * Frames in add order, including the end marker; it is shared across threads, hence the
     * synchronized list.
     */
    private List<GifFrame> frameTasks;

    /**
     * Passed to every FrameEncoder, so it must be set before frames are added.
     */
    private int quality;

    private Thread flushThread;

    private Set<FrameEncoder> activeEncoders;

    private Size frameSize;

    private int repeatCount;

    private TaskExecutor executor;

    /**
     * Checked by each worker before encoding and by the flush thread on every pass; once it is
     * set, finish returns false.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(false);

    private int frameIndex = 0;

    private boolean started = false;

    private OutputStream output;

    /**
     * Writes the descriptor in little-endian GIF form. The packed byte has the global colour table
     * flag clear, colour resolution bits 7, and depth in the low bits, so depth 0 gives 0x70; a
     * width of 320 is written as 0x40 0x01.
     */
    private void writeLogicalScreenDescriptor(int width, int height, int depth) throws IOException {
        byte pf = 0;

        pf |= 7 << 4; // 8 bit color
        pf |= 0 << 3; // not ordered

        pf |= depth;
        writeShort(width);
        writeShort(height);

        output.write(pf);

        output.write(0); // background color index
        output.write(0); // pixel aspect ratio
    }

    private void writeLoopExtension() throws IOException {
        // 写扩展的标志
        output.write(0x21);

        // 表明是loop扩展
        output.write(0xff);

        // 11字节长度
        output.write(11);

        writeString("NETSCAPE2.0"); // 字符串
        output.write(3);// 3个字节
        output.write(1);  // loop sub-block id
        writeShort(repeatCount); // Integer repeat count, 0 is repeat forever
        output.write(0);
    }

    /**
     * Each char is cut to its low byte, so only single-byte characters come out unchanged.
     */
    private void writeString(String value) throws IOException {
        for (int i = 0; i < value.length(); i++) {
            output.write((byte) value.charAt(i));
        }
    }

    /**
     * Writes a little-endian 16-bit value; higher bits are dropped, so 70000 is written as 4464.
     */
    private void writeShort(int value) throws IOException {
        output.write(value & 0xFF);
        output.write((value >> 8) & 0xFF);
    }

    /**
     * Takes effect only if called before startEncoding, which writes the loop extension.
     */
    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    /**
     * Returns false before startEncoding, after cancellation, or when the trailer cannot be
     * written.
     */
    public boolean finish() {
        if (!started) {
            return false;
        }

        if (cancelled.get()) {
            return false;
        }

        // A delay of -1 marks the end. It is queued behind every added frame and run through a
        // FrameEncoder on the pool, because the flush thread only inspects a head frame that
        // reports ready.
        GifFrame end = new GifFrame();
        end.delay = -1;
        frameTasks.add(end);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                new FrameEncoder(quality, 0, 0).encode(end);
            }
        });
        boolean interrupted = false;
        // join is retried until it succeeds, so the trailer cannot be written while the flush
        // thread may still write frames; a caught interrupt is restored on this thread afterwards.
        while (true) {
            try {
                //等待后台线程刷新完所有作业，并退出
                flushThread.join();
                break;
            } catch (InterruptedException e) {
                // 不应该中断这里，否则无法结束Gif
                Logger.error("cant interrupted here", e);
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        // The pool's core threads never time out, so it is shut down once every frame is written.
        executor.shutdown();

        try {
            output.write(0x3b); // gif trailer
            output.flush();
            output.close();
        } catch (IOException e) {
            return false;
        }

        // Cleared so that later addFrame and finish calls are rejected.
        started = false;
        return true;
    }


    public MultiThreadGifEncoder() {
    }

    /**
     * Expected call order is startEncoding, any number of addFrame calls, then finish, with
     * setQuality and setRepeatCount before this call.
     */
    public boolean startEncoding(int outputWidth, int outputHeight,
                                 String savePath) {
        if (!startFile(savePath)) {
            return false;
        }

        try {
            activeEncoders = Collections.synchronizedSet(new HashSet<FrameEncoder>());
            frameSize = new Size(outputWidth, outputHeight);
            writeLogicalScreenDescriptor(frameSize.getWidth(), frameSize.getHeight(), 0);
            writeLoopExtension();
        } catch (IOException e) {
            return false;
        }
        // Set only after the header, descriptor and loop extension are written. addFrame refuses
        // frames until then, so no frame reaches the output ahead of them.
        started = true;
        return true;
    }

    /**
     * Queues the frame in order and submits its encoding, then blocks until a worker has started
     * the task. While every worker is busy the caller waits, which limits how far adding runs
     * ahead of encoding. Returns true even if that wait is interrupted.
     */
    public boolean addFrame(final Bitmap bitmap, final long intervalMs) {
        if (bitmap == null || !started) {
            return false;
        }

        final GifFrame frame = new GifFrame();
        frame.delay = intervalMs;
        frame.bitmap = bitmap;
        frameTasks.add(frame);
        final CountDownLatch latch = new CountDownLatch(1);
        Logger.debug("AnimatedMultiThreadGifEncoder", "content add,task in queue " + frameTasks.size());
        executor.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        // Released first, so the caller is unblocked as soon as a worker picks the
                        // task up rather than when encoding ends.
                        latch.countDown();

                        Logger.debug("AnimatedMultiThreadGifEncoder", "content processed" + Thread.currentThread().getName());
                        FrameEncoder encoder = new FrameEncoder(quality, frameSize.getWidth(), frameSize.getHeight());
                        activeEncoders.add(encoder);
                        if (!cancelled.get()) {
                            Logger.debug("AnimatedMultiThreadGifEncoder", "content will encode" + Thread.currentThread().getName());
                            boolean success = false;
                            try {
                                success = encoder.encode(frame);
                            } catch (Exception e) {
                                Logger.error("encode occurs an error", e);
                            }
                            // A thrown exception is handled the same as a false return.
                            if (!success) {
                                Logger.debug("AnimatedMultiThreadGifEncoder", "content failed" + Thread.currentThread().getName());
                                frame.onEncodeFailed();
                                Logger.warn("encodeFailed!");
                            }
                            Logger.debug("AnimatedMultiThreadGifEncoder", "content process successfully.");
                        }
                    }
                }
        );
        try {
            latch.await();
        } catch (InterruptedException e) {
            Logger.debugError("AnimatedMultiThreadGifEncoder", e);
            Logger.warn("wait occurs a interrupt.");
        }
        return true;
    }

    /**
     * Writes only the GIF89a header, creates the frame list and pool, and starts the flush thread;
     * startEncoding writes the rest of the preamble.
     */
    public boolean startStream(OutputStream os) {
        if (null == os) {
            return false;
        }
        this.output = os;
        try {
            this.writeString("GIF89a"); // header
        } catch (IOException e) {
            return false;
        }
        frameTasks = Collections.synchronizedList(new LinkedList<GifFrame>());
        // Three workers per CPU, with core and maximum sizes equal and an unbounded queue for
        // waiting tasks.
        int corePoolSize = BackgroundExecutor.CPU_COUNT * 3;
        int maxPoolSize = BackgroundExecutor.CPU_COUNT * 3;
        this.executor = new TaskExecutor(
                new LinkedBlockingQueue<Runnable>(), corePoolSize, maxPoolSize, 0, 10);

        flushThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Only the head of the list is examined, so frames are written in add order even
                // when later ones finish encoding first.
                while (true) {
                    if (cancelled.get()) {
                        return;
                    }
                    if (frameTasks.size() == 0
                            || !frameTasks.get(0).ready.get()) {
                        //未找到可以刷新的帧，线程休眠一个周期等待下一次线程切换
                        try {
                            // Polls every 20 ms while the list is empty or the head is not yet
                            // encoded.
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    GifFrame frame = frameTasks.get(0);
                    if (frame.busy.get()) {
                        continue;
                    }
                    // The end marker is left in the list; reaching it ends the thread, which
                    // releases the join in finish.
                    if (frame.delay == -1) {
                        //收到结束信号，完成后台线程
                        break;
                    }
                    frame.writeTo(output);
                    // The frame is removed only after it has been written, so it stays at the head
                    // while writeTo runs.
                    frameTasks.remove(0);
                    Logger.debug("AnimatedMultiThreadGifEncoder", "task dequeue " + frameTasks.size());
                }
            }
        }, "FlushThread");
        flushThread.start();
        return true;
    }

    /**
     * A file that cannot be opened surfaces as an IOException and yields false.
     */
    public boolean startFile(String outputFilePath) {
        boolean success = false;
        try {
            output = new BufferedOutputStream(
                    new FileOutputStream(outputFilePath));
            success = startStream(output);
        } catch (IOException e) {
        }
        return success;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }
}
