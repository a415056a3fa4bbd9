// Stand-in for Minecraft's FriendlyByteBuf (class_2540): a growable byte buffer that reads back what was written.
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class class_2540 {
    private static final int MAX_STRING = 32767;

    private byte[] data = new byte[64];
    private int writerIndex;
    private int readerIndex;

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    private void put(int b) {
        if (writerIndex == data.length) data = Arrays.copyOf(data, data.length * 2);
        data[writerIndex++] = (byte) b;
    }

    private int next() {
        if (readerIndex >= writerIndex) throw new IndexOutOfBoundsException("read past the end of the buffer");
        return data[readerIndex++] & 0xFF;
    }

    private void putLong(long v, int bytes) {
        for (int i = bytes - 1; i >= 0; i--) put((int) (v >>> (8 * i)));
    }

    private long nextLong(int bytes) {
        long v = 0;
        for (int i = 0; i < bytes; i++) v = (v << 8) | next();
        return v;
    }

    public class_2540 method_52997(int v) {
        put(v);
        return this;
    }

    public byte readByte() {
        return (byte) next();
    }

    public class_2540 method_52964(boolean v) {
        put(v ? 1 : 0);
        return this;
    }

    public boolean readBoolean() {
        return next() != 0;
    }

    public class_2540 method_53002(int v) {
        putLong(v, 4);
        return this;
    }

    public int readInt() {
        return (int) nextLong(4);
    }

    public class_2540 method_52974(long v) {
        putLong(v, 8);
        return this;
    }

    public long readLong() {
        return nextLong(8);
    }

    public class_2540 method_52941(float v) {
        return method_53002(Float.floatToIntBits(v));
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public class_2540 method_52940(double v) {
        return method_52974(Double.doubleToLongBits(v));
    }

    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    /** writeVarInt: 7 bits a byte, high bit = more. */
    public class_2540 method_10804(int v) {
        return method_10791(v & 0xFFFFFFFFL);
    }

    public int method_10816() {
        return (int) readVar(5);
    }

    public class_2540 method_10791(long v) {
        while ((v & ~0x7FL) != 0) {
            put((int) (v & 0x7F) | 0x80);
            v >>>= 7;
        }
        put((int) v);
        return this;
    }

    public long method_10792() {
        return readVar(10);
    }

    private long readVar(int maxBytes) {
        long v = 0;
        for (int i = 0; i < maxBytes; i++) {
            int b = next();
            v |= (long) (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return v;
        }
        throw new IllegalStateException("VarInt too big");
    }

    public class_2540 method_10814(String s) {
        return method_10788(s, MAX_STRING);
    }

    public class_2540 method_10788(String s, int maxLength) {
        // A string that is too long throws IllegalArgumentException here; the game throws Netty's
        // EncoderException, and it also rejects more than three encoded bytes per allowed
        // character.
        if (s.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        method_10804(bytes.length);
        for (byte b : bytes) put(b);
        return this;
    }

    public String method_19772() {
        return method_10800(MAX_STRING);
    }

    public String method_10800(int maxLength) {
        int len = method_10816();
        // A bad length throws IllegalStateException here; the game throws DecoderException, and it
        // checks the length against three bytes per allowed character before decoding.
        if (len < 0 || len > readableBytes()) throw new IllegalStateException("Bad string length " + len);
        String s = new String(data, readerIndex, len, StandardCharsets.UTF_8);
        readerIndex += len;
        if (s.length() > maxLength) {
            throw new IllegalStateException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        }
        return s;
    }

    public class_2540 method_10797(UUID id) {
        method_52974(id.getMostSignificantBits());
        return method_52974(id.getLeastSignificantBits());
    }

    public UUID method_10790() {
        return new UUID(readLong(), readLong());
    }
}
