/*
 * Presents a list of ByteBuffers as one InputStream that is read front to back. The constructor
 * queues its own duplicate of each non-empty buffer and totals their remaining bytes. Both read
 * methods draw from setCurrentBuffer under the instance lock, which moves to the next queued
 * buffer once the current one is drained, and they lower the running count as they go.
 */
package com.h3c.imf.common;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * ByteBuffer 流类
 * 
 * 
 */
public class ByteBufferInputStream extends InputStream {
    /**
     * Buffer being read; it is kept until drained, then replaced from the queue.
     */
    private ByteBuffer current;

    private LinkedList<ByteBuffer> buffers = new LinkedList<ByteBuffer>();

    private int available;

    public ByteBufferInputStream(ByteBuffer... buffers) {
        this(Arrays.asList(buffers));
    }

    public ByteBufferInputStream(List<ByteBuffer> bufList) {
        for (ByteBuffer buf : bufList) {
            // Null and drained buffers are skipped, so a list with nothing readable gives a stream
            // that ends at once. duplicate() gives the stream its own position, so the caller's
            // position is not moved.
            if (buf != null && buf.hasRemaining()) {
                available += buf.remaining();
                this.buffers.addLast(buf.duplicate());
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized int read() {
        if (!setCurrentBuffer()) {
            // Reach the end
            return -1;
        }
        available--;
        // Masking yields 0 to 255, which keeps -1 free for end of stream.
        return current.get() & 0xFF;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int available() {
        return available;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void close() throws IOException {
        buffers.clear();
        available = 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read(byte[] b) {
        return read(b, 0, b.length);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized int read(byte[] b, int off, int len) {
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }
        // Copies at most what is left, spanning buffers. With 3 and 5 bytes queued, a request for
        // 6 takes 3 from the first buffer and 3 from the second, and leaves available at 2.
        int bytesNeeded = len > available ? available : len;
        int bytesRead = bytesNeeded;
        int offset = off;
        while (setCurrentBuffer()) {
            int remaining = current.remaining();
            if (remaining >= bytesNeeded) {
                current.get(b, offset, bytesNeeded);
                available -= bytesRead;
                return bytesRead;
            }
            current.get(b, offset, remaining);
            bytesNeeded -= remaining;
            offset += remaining;
        }
        // Reach the end
        return -1;
    }

    private boolean setCurrentBuffer() {
        if (current != null && current.hasRemaining()) {
            return true;
        } else if (!buffers.isEmpty()) {
            current = buffers.removeFirst();
            return true;
        } else {
            return false;
        }
    }
}
