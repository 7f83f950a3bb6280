/*
 * Shows a splash image for about two seconds of visible time, then hands control back by shutting
 * the midlet down and restarting it. The image is read from a bundled resource and decrypted with
 * RC4, keyed by a SHA-1 digest, and a second SHA-1 digest is checked before the bytes become an
 * Image. While the splash is on screen, the run loop rewrites one guardKeys entry per frame, and
 * LanguageLoader compares against those rewritten entries. The RC4 and SHA-1 helpers keep their
 * working state in instance fields, so their calls on one instance must not interleave.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashCanvas extends FullCanvas implements Runnable {
    public static MIDlet midlet;
    private Image splashImage;
    private int frameDelay;
    private long timeout;
    private long elapsed;
    private int bufferLength;
    private byte[] blockBuffer;

    /**
     * Each entry is replaced once by decodeNextKey, so a check that reads an entry before its
     * frame sees the unreplaced value.
     */
    public static int[] guardKeys = new int[20];
    static {
        guardKeys[1] = -1892805805; guardKeys[8] = -1892805805;
        guardKeys[2] = 305296407; guardKeys[16] = -435146030;
        guardKeys[9] = 37731293; guardKeys[4] = 1545190900;
        guardKeys[3] = 55509149; guardKeys[13] = -570277957;
        guardKeys[5] = -771773026; guardKeys[0] = -808161443;
        guardKeys[12] = -570277957; guardKeys[17] = -1597993469;
        guardKeys[14] = 519275100; guardKeys[10] = -1618101950;
        guardKeys[18] = 739499026; guardKeys[11] = 2035113175;
        guardKeys[7] = 45825745; guardKeys[15] = 773018476;
        guardKeys[19] = 1053949869; guardKeys[6] = -602787212;
    }

    private int decodeIndex = 0;
    private byte expectedVersion = 2;
    /**
     * The RC4 permutation is stored as signed bytes, and every index derived from it is masked
     * with 0xFF, so a stored -3 acts as 253.
     */
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;
    private int hash0;
    private int hash1;
    private int hash2;
    private int hash3;
    private int hash4;
    /**
     * Despite its name this counts message bits: sha1Block adds 512 per compressed block and
     * sha1Finish adds the buffered bytes times 8.
     */
    private long byteCount;
    private int[] schedule;

    private final void initRc4(byte[] key) {
        int i;
        for (i = 0; i < 256; i++) {
            rc4State[i] = (byte) i;
        }
        int j = 0;
        for (i = 0; i < 256; i++) {
            // Adding signed bytes and masking keeps the sum modulo 256, the same result unsigned
            // bytes would give. The key repeats cyclically, so a 20-byte digest key supplies
            // key[0..19] and then key[0] again at i = 20.
            j = (j + rc4State[i] + key[i % key.length]) & 0xFF;
            byte tmp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = tmp;
        }
        // Both stream counters restart, so a fresh key always produces its keystream from the
        // beginning.
        rc4I = 0;
        rc4J = 0;
    }

    private final void rc4Apply(byte[] data, int offset, int length) {
        rc4Transform(data, offset, data, offset, length);
    }

    private final void rc4Transform(byte[] src, int srcOff, byte[] dst, int dstOff, int length) {
        int i = rc4I;
        int j = rc4J;
        for (int k = 0; k < length; k++) {
            i = (i + 1) & 0xFF;
            j = (j + rc4State[i]) & 0xFF;
            byte tmp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = tmp;
            // Each output byte is the input XORed with the next keystream byte, so the same call
            // both encrypts and decrypts. src and dst may be the same array at the same offset,
            // which is how rc4Apply uses it.
            dst[dstOff + k] = (byte) (src[srcOff + k] ^ rc4State[(rc4State[i] + rc4State[j]) & 0xFF]);
        }
        // Saving i and j lets a later call continue the keystream where this one stopped.
        rc4I = i;
        rc4J = j;
    }

    private final void resetSha1() {
        // These are the standard SHA-1 initial values. resetSha1 must run before sha1Update,
        // because sha1Finish drops the buffer and the schedule.
        hash0 = 0x67452301;
        hash1 = 0xEFCDAB89;
        hash2 = 0x98BADCFE;
        hash3 = 0x10325476;
        hash4 = 0xC3D2E1F0;
        byteCount = 0L;
        bufferLength = 0;
        blockBuffer = new byte[64];
        schedule = new int[80];
    }

    private final void sha1Update(byte[] data, int offset, int length) {
        // A partial block is topped up first; if the new data cannot fill it, the code falls
        // through to the final copy and just appends. Example: with 50 bytes buffered and 20
        // arriving, 14 complete and compress the block, and the other 6 are buffered.
        if (bufferLength > 0) {
            int needed = 64 - bufferLength;
            if (length >= needed) {
                System.arraycopy(data, offset, blockBuffer, bufferLength, needed);
                sha1Block(blockBuffer, 0);
                bufferLength = 0;
                offset += needed;
                length -= needed;
            }
        }
        while (length >= 64) {
            sha1Block(data, offset);
            offset += 64;
            length -= 64;
        }
        System.arraycopy(data, offset, blockBuffer, bufferLength, length);
        bufferLength += length;
    }

    private final byte[] sha1Digest() {
        byte[] result = new byte[20];
        sha1Finish(result, 0);
        return result;
    }

    private final void sha1Finish(byte[] out, int outOff) {
        if (blockBuffer != null) {
            byte[] buf = blockBuffer;
            int pos = bufferLength;
            // The bit length is taken before padding, so the extra block compressed below for long
            // tails does not change it.
            long totalBits = byteCount + (pos << 3);
            buf[pos++] = (byte) 0x80;
            // With 56 or more bytes buffered, the 0x80 byte leaves no room for the 8-byte length.
            // For 56 bytes, pos becomes 57, the block is zero-filled and compressed, and the
            // length goes into a fresh zero block.
            if (pos > 56) {
                while (pos < 64) {
                    buf[pos++] = 0;
                }
                sha1Block(buf, 0);
                pos = 0;
            }
            while (pos < 56) {
                buf[pos++] = 0;
            }
            writeInt(buf, 56, (int) (totalBits >> 32));
            writeInt(buf, 60, (int) totalBits);
            sha1Block(buf, 0);
            // Clearing the buffer makes a repeated call write the same digest again without
            // padding twice.
            blockBuffer = null;
            schedule = null;
        }
        writeInt(out, outOff, hash0);
        writeInt(out, outOff + 4, hash1);
        writeInt(out, outOff + 8, hash2);
        writeInt(out, outOff + 12, hash3);
        writeInt(out, outOff + 16, hash4);
    }

    private final void sha1Block(byte[] data, int offset) {
        int[] w = schedule;
        int i;
        for (i = 0; i < 16; i++) {
            // Sign extension of the first byte is harmless, because shifting by 24 pushes the
            // extended bits out.
            w[i] = data[offset++] << 24;
            w[i] |= (data[offset++] & 0xFF) << 16;
            w[i] |= (data[offset++] & 0xFF) << 8;
            w[i] |= data[offset++] & 0xFF;
        }
        for (i = 16; i < 80; i++) {
            int t = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = (t << 1) | (t >>> 31);
        }
        int a = hash0;
        int b = hash1;
        int c = hash2;
        int d = hash3;
        int e = hash4;
        int round = 0;
        for (round = 0; round < 20; round++) {
            int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[round] + 0x5A827999;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        while (round < 40) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[round] + 0x6ED9EBA1;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
            round++;
        }
        while (round < 60) {
            // Subtracting 0x70E44324 is the same 32-bit addition as the SHA-1 constant 0x8F1BBCDC;
            // the last stage likewise amounts to adding 0xCA62C1D6.
            int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[round] - 0x70E44324;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
            round++;
        }
        while (round < 80) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[round] - 0x359D3E2A;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
            round++;
        }
        hash0 += a;
        hash1 += b;
        hash2 += c;
        hash3 += d;
        hash4 += e;
        byteCount += 512L;
    }

    private static void writeInt(byte[] buf, int offset, int value) {
        buf[offset] = (byte) (value >>> 24);
        buf[offset + 1] = (byte) (value >>> 16);
        buf[offset + 2] = (byte) (value >>> 8);
        buf[offset + 3] = (byte) value;
    }

    /**
     * Returns whatever the midlet's display currently shows, or null when nothing is shown or a
     * splash canvas is current.
     */
    public static Displayable getOtherDisplayable() {
        if (Display.getDisplay(midlet).getCurrent() == null) return null;
        if (Display.getDisplay(midlet).getCurrent() instanceof SplashCanvas) return null;
        return Display.getDisplay(midlet).getCurrent();
    }

    public SplashCanvas() {}

    /**
     * The image is loaded before the canvas becomes current, and a load failure calls
     * notifyDestroyed from loadSplash. The frame loop only starts when startLoop is called.
     */
    public SplashCanvas(MIDlet m) {
        frameDelay = 50;
        timeout = 2000L;
        elapsed = 0L;
        midlet = m;
        loadSplash();
        Display.getDisplay(midlet).setCurrent(this);
    }

    public final void startLoop() {
        new Thread(this).start();
    }

    public final void run() {
        // elapsed only advances while the canvas is shown, so hidden time does not count toward
        // the 2000 ms timeout. With a 50 ms frame the loop runs 41 frames (elapsed 0 through
        // 2000), more than the 20 guard entries need. A frame slower than frameDelay adds only
        // frameDelay, not its real duration.
        while (elapsed <= timeout) {
            if (isShown()) {
                long t1 = System.currentTimeMillis();
                decodeNextKey();
                repaint();
                serviceRepaints();
                int t2 = (int) (System.currentTimeMillis() - t1);
                if (t2 < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - t2);
                    } catch (Exception e) {}
                    elapsed += frameDelay - t2;
                } else {
                    elapsed += frameDelay;
                }
            }
        }
        // The empty cleanup runs before stopGame, and any exception from stopGame is swallowed,
        // which ends the thread.
        cleanup();
        try {
            stopGame();
        } catch (Exception e) {}
    }

    private final void cleanup() {
    }

    private final void loadSplash() {
        try {
            String s = "";
            // The resource is looked up through the class of the returned String. The path comes
            // from the first entry of this class's own strings table, not from
            // LanguageLoader.strings.
            InputStream in = unscramble(s).getClass().getResourceAsStream(unscramble(strings[0]));
            // A null from readDecrypted makes data.length throw, and the catch then prints the
            // trace and destroys the midlet.
            byte[] data = readDecrypted(in);
            splashImage = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
            midlet.notifyDestroyed();
        }
    }

    public final byte[] readDecrypted(InputStream in) {
        byte[] tmp = new byte[1024];
        int len = -1;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads the whole stream into memory, and a read returning 0 or -1 ends the loop.
            while ((len = in.read(tmp)) > 0) {
                out.write(tmp, 0, len);
            }
            // The 16-byte key is the first 8 bytes of each unscrambled key string. A string giving
            // fewer than 8 bytes makes arraycopy throw, so the method returns null, as it does on
            // any other failure.
            byte[] key = new byte[16];
            byte[] part1 = unscramble(strings[1]).getBytes();
            System.arraycopy(part1, 0, key, 0, 8);
            byte[] part2 = unscramble(strings[2]).getBytes();
            System.arraycopy(part2, 0, key, 8, 8);
            return decryptPayload(key, out.toByteArray());
        } catch (Exception e) {
            return null;
        }
    }

    // Turns one guard entry per frame into the value the guard checks expect.
    private final void decodeNextKey() {
        // The int is cast to one char, so only its low 16 bits are unscrambled. The index keeps
        // climbing past 20 on later frames, but only entries 0 to 19 are ever replaced.
        if (decodeIndex < 20) {
            guardKeys[decodeIndex] = unscramble(new StringBuffer().append("").append((char) guardKeys[decodeIndex]).toString()).charAt(0);
        }
        decodeIndex++;
    }

    /**
     * The stored midlet is cast to CGames, so a splash built with any other MIDlet throws here,
     * and run swallows it. shutdown is called before restart.
     */
    public final void stopGame() throws Exception {
        ((CGames) midlet).shutdown();
        ((CGames) midlet).restart();
    }

    protected final void paint(Graphics g) {
        // The canvas is cleared to black before the image is centred; if loading failed, only the
        // black fill is drawn.
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        if (splashImage != null) {
            g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private final byte[] decryptPayload(byte[] key, byte[] data) {
        int dataLen = data.length;
        // Byte 0 is a version that must equal expectedVersion, and bytes 1 to 7 are mixed into the
        // key. The rest is RC4 ciphertext holding an 8-byte header, the payload and a 20-byte
        // SHA-1 digest, so 36 is the size with an empty payload.
        if (dataLen < 36 || data[0] != expectedVersion) {
            throw new IllegalArgumentException();
        }
        resetSha1();
        sha1Update(data, 1, 7);
        sha1Update(key, 0, key.length);
        // The RC4 key is the 20-byte SHA-1 of bytes 1 to 7 followed by the supplied key, so the
        // same key gives a different keystream for each seven-byte prefix.
        byte[] keyDigest = sha1Digest();
        initRc4(keyDigest);
        byte[] work = new byte[dataLen - 8];
        rc4Transform(data, 8, work, 0, dataLen - 8);
        resetSha1();
        sha1Update(data, 0, 8);
        // The check digest covers the clear 8-byte prefix and the decrypted bytes before the
        // trailing digest. Example: dataLen 100 gives 92 decrypted bytes; the first 72 are hashed
        // and compared with work[72..91], and a 64-byte payload is copied from work[8].
        sha1Update(work, 0, dataLen - 28);
        byte[] finalDigest = sha1Digest();
        for (int i = 0; i < 20; i++) {
            if (finalDigest[i] != work[(dataLen - 28) + i]) {
                throw new IllegalArgumentException();
            }
        }
        // The first word sizes the result, and the second must be -1. A result longer than the
        // payload keeps zero bytes at its end, while a plainLen below the payload length makes
        // arraycopy throw.
        int plainLen = readInt(work, 0);
        int checksum = readInt(work, 4);
        byte[] result = new byte[plainLen];
        if (checksum == -1) {
            System.arraycopy(work, 8, result, 0, dataLen - 36);
            return result;
        }
        throw new IllegalArgumentException();
    }

    private static int readInt(byte[] buf, int offset) {
        return ((buf[offset] & 0xFF) << 24)
             | ((buf[offset + 1] & 0xFF) << 16)
             | ((buf[offset + 2] & 0xFF) << 8)
             |  (buf[offset + 3] & 0xFF);
    }


    /**
     * Subtraction binds tighter than XOR, so each char has 1 subtracted and is then XORed with its
     * position. For example, a char 0x43 at position 2 becomes 0x42 ^ 2 = 0x40, and the output
     * keeps the input's length.
     */
    public static String unscramble(String encoded) {
        char[] chars = new char[encoded.length()];
        encoded.getChars(0, encoded.length(), chars, 0);
        int xorKey = 0;
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] - 1 ^ xorKey++);
        }
        return new String(chars);
    }

    // XORs each char with a repeating five-value key.
    private static String decodeEntry(String encoded) {
        // XOR is its own inverse, so running the result through this method again restores the
        // input.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int k;
            switch (i % 5) {
                case 0: k = 77; break;
                case 1: k = 42; break;
                case 2: k = 110; break;
                case 3: k = 95; break;
                default: k = 24; break;
            }
            chars[i] = (char) (chars[i] ^ k);
        }
        return new String(chars);
    }

    private static String[] strings;
    static {
        // This block runs after the guardKeys block, because static initializers execute in
        // textual order. Entry 0 names the splash resource, and entries 1 and 2 supply the two key
        // halves.
        String[] arr = new String[3];
        arr[0]=decodeEntry("");
        arr[1]=decodeEntry("");
        arr[2]=decodeEntry("");
    strings = arr;
    }
}
