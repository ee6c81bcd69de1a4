package com.lorreria.vidgrid.gifencoder;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes an endlessly looping GIF89a animation: start, addFrame for each frame, then finish.
 * Every frame gets its own 256 colour table from a median-cut quantizer and LZW-compressed pixels.
 */
public class AnimatedGifEncoder {

    private static final int MAX_CODES = 4096;
    private static final int HASH_SIZE = 8191;

    private OutputStream out;
    private boolean started;
    private boolean firstFrame = true;
    /** Frame delay in hundredths of a second. */
    private int delay;
    /** Sampling step of the quantizer: 1 looks at every pixel, 10 at every tenth. */
    private int sample = 10;

    /** Bit writer state of the LZW stream. */
    private int bitBuffer;
    private int bitCount;
    private byte[] block = new byte[256];
    private int blockSize;

    /** Sets the delay between frames in milliseconds. */
    public void setDelay(int ms) {
        delay = Math.round(ms / 10.0f);
    }

    /** Sets the quantizer's sampling step; lower is slower and closer in colour. */
    public void setQuality(int quality) {
        sample = Math.max(1, quality);
    }

    /** Writes the GIF header to os; the screen size is taken from the first frame. */
    public boolean start(OutputStream os) {
        if (os == null) {
            return false;
        }
        out = os;
        firstFrame = true;
        try {
            writeString("GIF89a");
        } catch (IOException e) {
            return false;
        }
        started = true;
        return true;
    }

    public boolean addFrame(Bitmap im) {
        if (!started || im == null) {
            return false;
        }
        int width = im.getWidth();
        int height = im.getHeight();
        int[] pixels = new int[width * height];
        im.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] palette = quantize(pixels);
        try {
            if (firstFrame) {
                // logical screen descriptor without a global colour table
                writeShort(width);
                writeShort(height);
                out.write(new byte[]{0, 0, 0});
                // NETSCAPE2.0 application extension: loop forever
                out.write(new byte[]{0x21, (byte) 0xff, 0x0b});
                writeString("NETSCAPE2.0");
                out.write(new byte[]{3, 1, 0, 0, 0});
                firstFrame = false;
            }
            // graphic control extension: no disposal, no transparency, the frame delay
            out.write(new byte[]{0x21, (byte) 0xf9, 4, 0});
            writeShort(delay);
            out.write(new byte[]{0, 0});
            // image descriptor with a local colour table of 256 entries
            out.write(0x2c);
            writeShort(0);
            writeShort(0);
            writeShort(width);
            writeShort(height);
            out.write(0x87);
            for (int c : palette) {
                out.write(new byte[]{(byte) (c >> 16), (byte) (c >> 8), (byte) c});
            }
            writePixels(indexPixels(pixels, palette));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes the trailer and flushes; the stream stays open. False if start never ran. */
    public boolean finish() {
        if (!started) {
            return false;
        }
        started = false;
        try {
            out.write(0x3b);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Median cut over every sample-th pixel: the box with the widest channel is split at its
     * median until there are 256 boxes; each palette entry is its box's mean colour.
     */
    private int[] quantize(int[] pixels) {
        int n = (pixels.length + sample - 1) / sample;
        int[] colors = new int[n];
        for (int i = 0; i < n; i++) {
            colors[i] = pixels[i * sample] & 0xffffff;
        }
        int[] starts = new int[256];
        int[] ends = new int[256];
        int[] spreads = new int[256];
        int[] channels = new int[256];
        int boxes = 1;
        ends[0] = n;
        measure(colors, 0, n, spreads, channels, 0);
        while (boxes < 256) {
            int best = -1;
            for (int b = 0; b < boxes; b++) {
                if (spreads[b] > 0 && (best < 0 || spreads[b] > spreads[best])) {
                    best = b;
                }
            }
            if (best < 0) {
                break;
            }
            int start = starts[best];
            int end = ends[best];
            int shift = channels[best];
            long[] keys = new long[end - start];
            for (int i = start; i < end; i++) {
                keys[i - start] = ((long) ((colors[i] >> shift) & 0xff) << 32) | colors[i];
            }
            Arrays.sort(keys);
            for (int i = start; i < end; i++) {
                colors[i] = (int) keys[i - start];
            }
            int mid = (start + end) / 2;
            ends[best] = mid;
            starts[boxes] = mid;
            ends[boxes] = end;
            measure(colors, start, mid, spreads, channels, best);
            measure(colors, mid, end, spreads, channels, boxes);
            boxes++;
        }
        int[] palette = new int[256];
        for (int b = 0; b < boxes; b++) {
            long r = 0, g = 0, bl = 0;
            int count = ends[b] - starts[b];
            for (int i = starts[b]; i < ends[b]; i++) {
                r += (colors[i] >> 16) & 0xff;
                g += (colors[i] >> 8) & 0xff;
                bl += colors[i] & 0xff;
            }
            if (count > 0) {
                palette[b] = (int) (r / count) << 16 | (int) (g / count) << 8 | (int) (bl / count);
            }
        }
        return palette;
    }

    /** Stores the widest channel spread of colors[start..end) and that channel's bit shift. */
    private void measure(int[] colors, int start, int end, int[] spreads, int[] channels, int box) {
        spreads[box] = -1;
        if (end - start < 2) {
            return;
        }
        for (int shift = 0; shift <= 16; shift += 8) {
            int min = 255, max = 0;
            for (int i = start; i < end; i++) {
                int v = (colors[i] >> shift) & 0xff;
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
            if (max - min > spreads[box]) {
                spreads[box] = max - min;
                channels[box] = shift;
            }
        }
    }

    /** Maps each pixel to its nearest palette entry, caching by 15-bit colour. */
    private byte[] indexPixels(int[] pixels, int[] palette) {
        int[] cache = new int[32768];
        Arrays.fill(cache, -1);
        byte[] indexed = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int key = ((p >> 9) & 0x7c00) | ((p >> 6) & 0x3e0) | ((p >> 3) & 0x1f);
            if (cache[key] < 0) {
                int best = 0, bestDist = Integer.MAX_VALUE;
                for (int j = 0; j < palette.length; j++) {
                    int dr = ((p >> 16) & 0xff) - ((palette[j] >> 16) & 0xff);
                    int dg = ((p >> 8) & 0xff) - ((palette[j] >> 8) & 0xff);
                    int db = (p & 0xff) - (palette[j] & 0xff);
                    int dist = dr * dr + dg * dg + db * db;
                    if (dist < bestDist) {
                        bestDist = dist;
                        best = j;
                    }
                }
                cache[key] = best;
            }
            indexed[i] = (byte) cache[key];
        }
        return indexed;
    }

    /** LZW-compresses the 8-bit indices into the image data sub-blocks. */
    private void writePixels(byte[] indices) throws IOException {
        final int clear = 256;
        final int end = 257;
        int[] hashKeys = new int[HASH_SIZE];
        int[] hashCodes = new int[HASH_SIZE];
        Arrays.fill(hashKeys, -1);
        int codeSize = 9;
        int nextCode = 258;
        bitBuffer = 0;
        bitCount = 0;
        blockSize = 0;

        out.write(8);
        writeCode(clear, codeSize);
        int prefix = indices.length > 0 ? indices[0] & 0xff : 0;
        for (int i = 1; i < indices.length; i++) {
            int c = indices[i] & 0xff;
            int key = (prefix << 8) | c;
            int h = key % HASH_SIZE;
            while (hashKeys[h] != -1 && hashKeys[h] != key) {
                h = (h + 1) % HASH_SIZE;
            }
            if (hashKeys[h] == key) {
                prefix = hashCodes[h];
                continue;
            }
            writeCode(prefix, codeSize);
            // the decoder widens its codes once its next free code needs another bit
            if (nextCode >= (1 << codeSize) && codeSize < 12) {
                codeSize++;
            }
            if (nextCode < MAX_CODES) {
                hashKeys[h] = key;
                hashCodes[h] = nextCode++;
            } else {
                writeCode(clear, codeSize);
                Arrays.fill(hashKeys, -1);
                codeSize = 9;
                nextCode = 258;
            }
            prefix = c;
        }
        writeCode(prefix, codeSize);
        if (nextCode >= (1 << codeSize) && codeSize < 12) {
            codeSize++;
        }
        writeCode(end, codeSize);
        if (bitCount > 0) {
            writeByte(bitBuffer & 0xff);
        }
        if (blockSize > 0) {
            flushBlock();
        }
        out.write(0);
    }

    private void writeCode(int code, int size) throws IOException {
        bitBuffer |= code << bitCount;
        bitCount += size;
        while (bitCount >= 8) {
            writeByte(bitBuffer & 0xff);
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
    }

    private void writeByte(int b) throws IOException {
        block[blockSize++] = (byte) b;
        if (blockSize == 255) {
            flushBlock();
        }
    }

    private void flushBlock() throws IOException {
        out.write(blockSize);
        out.write(block, 0, blockSize);
        blockSize = 0;
    }

    private void writeShort(int value) throws IOException {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }

    private void writeString(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            out.write((byte) s.charAt(i));
        }
    }
}
