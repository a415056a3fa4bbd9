/*
 * Turns a CustomPreset into a short prefixed string and back. Encoding writes the fields in a
 * fixed order as single bytes, 7-bit varints and length-prefixed UTF-8 strings, then wraps the
 * bytes in URL-safe Base64. While encoding, it clamps negative numbers, keeps at most three colors
 * and fills in defaults for null fields. Decoding reads the same order through a bounds-checked
 * Cursor and caps counts and lengths. It reads the trailing fields only while bytes remain, so
 * shorter codes still parse, and any failure becomes null.
 */
package com.dravovik.util;

import com.dravovik.data.CustomPreset;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Compact, versioned binary codec for {@link CustomPreset}, exchanged as a short
 * {@code TB1-...} string.
 *
 * Layout (VERSION 1): a version byte, then the fields in order -
 * shape, radius, integrityLevel as varints, the particles flag, up to three colors as
 * 24-bit RGB, an id-&gt;level modifier map, an id-&gt;target-list map, the infinite-health
 * flag, opacity as a byte, six extent varints, and finally the
 * gridLines flag. The body is URL-safe Base64 without padding behind a {@code TB1-} prefix.
 */
public final class PresetCodec {

    /**
     * Decode looks for this marker anywhere in the input, so text around a pasted code is
     * tolerated.
     */
    public static final String PREFIX = "TB1-";
    /**
     * Written as the first byte; decode rejects every other value.
     */
    private static final int VERSION = 1;

    private PresetCodec() {}

    public static String encode(CustomPreset p) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(96);
        out.write(VERSION);
        // A null shape is stored as sphere; decode accepts at most 64 UTF-8 bytes here.
        writeString(out, p.shape == null ? "sphere" : p.shape);
        // Radius is rounded to a whole number and negatives become 0, e.g. 4.6 is stored as 5 and
        // -2.0 as 0.
        writeVarInt(out, (int) Math.round(Math.max(0.0, p.radius)));
        writeVarInt(out, Math.max(0, p.integrityLevel));
        out.write(p.particles ? 1 : 0);
        // An absent or empty array becomes one default color, so the count written is between 1
        // and 3.
        int[] colors = (p.colors == null || p.colors.length == 0) ? new int[] { 0xB060FF } : p.colors;
        writeVarInt(out, Math.min(3, colors.length));
        for (int i = 0; i < Math.min(3, colors.length); i++) {
            // The top byte is dropped and the color is stored big-endian in three bytes, e.g.
            // 0xB060FF becomes B0 60 FF.
            int rgb = colors[i] & 0xFFFFFF;
            out.write((rgb >> 16) & 0xFF);
            out.write((rgb >> 8) & 0xFF);
            out.write(rgb & 0xFF);
        }
        Map<String, Integer> mods = p.modifiers == null ? Map.of() : p.modifiers;
        writeVarInt(out, mods.size());
        for (Map.Entry<String, Integer> m : mods.entrySet()) {
            writeString(out, m.getKey());
            // Null or sub-1 levels are stored as 1; decode also caps levels at 64.
            writeVarInt(out, Math.max(1, m.getValue() == null ? 1 : m.getValue()));
        }
        Map<String, List<String>> targets = p.modifierTargets == null ? Map.of() : p.modifierTargets;
        writeVarInt(out, targets.size());
        for (Map.Entry<String, List<String>> t : targets.entrySet()) {
            writeString(out, t.getKey());
            List<String> values = t.getValue() == null ? List.of() : t.getValue();
            writeVarInt(out, values.size());
            for (String v : values) writeString(out, v);
        }
        out.write(p.infiniteHealth ? 1 : 0);
        // Opacity is stored as a whole percent clamped to 0..100 so it fits one byte, e.g. 0.42f
        // is stored as 42.
        out.write(Math.max(0, Math.min(100, Math.round(p.opacity * 100f))));
        // Each extent gets its own varint, with negatives stored as 0; decode reads exactly six.
        for (int e : p.extents) writeVarInt(out, Math.max(0, e));
        out.write(p.gridLines ? 1 : 0);
        return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(out.toByteArray());
    }

    /** @return the decoded preset (marked {@code designed}), or null when the code is invalid. */
    public static @Nullable CustomPreset decode(String code) {
        if (code == null) return null;
        String s = code.trim();
        // Everything before the prefix is discarded.
        int start = s.indexOf(PREFIX);
        if (start < 0) return null;
        s = s.substring(start + PREFIX.length());
        int end = 0;
        while (end < s.length() && isBase64Url(s.charAt(end))) end++;
        s = s.substring(0, end);
        // Overlong bodies are rejected before decoding, which bounds the work to about 3 KB of
        // bytes.
        if (s.isEmpty() || s.length() > 4096) return null;
        try {
            byte[] bytes = Base64.getUrlDecoder().decode(s);
            Cursor c = new Cursor(bytes);
            if (c.readByte() != VERSION) return null;
            CustomPreset p = new CustomPreset();
            p.shape = c.readString(64);
            p.radius = c.readVarInt();
            p.integrityLevel = c.readVarInt();
            p.particles = c.readByte() != 0;
            // Counts above three are capped; with a count of 0, the preset keeps its own colors
            // field.
            int colorCount = Math.min(3, c.readVarInt());
            if (colorCount > 0) {
                int[] colors = new int[colorCount];
                for (int i = 0; i < colorCount; i++) {
                    colors[i] = ((c.readByte() & 0xFF) << 16) | ((c.readByte() & 0xFF) << 8)
                            | (c.readByte() & 0xFF);
                }
                p.colors = colors;
            }
            // At most 64 entries are read; a repeated id keeps the last level read.
            int modifierCount = Math.min(64, c.readVarInt());
            Map<String, Integer> mods = new LinkedHashMap<>();
            for (int i = 0; i < modifierCount; i++) {
                String id = c.readString(64);
                int level = Math.max(1, Math.min(64, c.readVarInt()));
                mods.put(id, level);
            }
            p.modifiers = mods;
            int targetCount = Math.min(64, c.readVarInt());
            Map<String, List<String>> targets = new LinkedHashMap<>();
            for (int i = 0; i < targetCount; i++) {
                String id = c.readString(64);
                // Up to 16 values per id, each at most 32 UTF-8 bytes.
                int n = Math.min(16, c.readVarInt());
                List<String> values = new ArrayList<>(n);
                for (int j = 0; j < n; j++) values.add(c.readString(32));
                targets.put(id, values);
            }
            p.modifierTargets = targets;
            // Each trailing field is guarded, so a code that ends early leaves the remaining
            // fields at the new preset's defaults.
            if (c.hasRemaining()) p.infiniteHealth = c.readByte() != 0;
            if (c.hasRemaining()) p.opacity = (c.readByte() & 0xFF) / 100f;
            if (c.hasRemaining()) {
                int[] extents = new int[6];
                // Each extent is capped at 4096.
                for (int i = 0; i < 6; i++) extents[i] = Math.min(4096, c.readVarInt());
                p.extents = extents;
            }
            if (c.hasRemaining()) p.gridLines = c.readByte() != 0;
            p.designed = true;
            return p;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static boolean isBase64Url(char ch) {
        return (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9')
                || ch == '-' || ch == '_';
    }

    /**
     * Writes little-endian base 128: seven low bits per byte, with the high bit set on every byte
     * but the last; e.g. 300 becomes AC 02, and negative values are written as 0.
     */
    private static void writeVarInt(ByteArrayOutputStream out, int value) {
        int v = Math.max(0, value);
        while ((v & ~0x7F) != 0) {
            out.write((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        out.write(v);
    }

    private static void writeString(ByteArrayOutputStream out, String value) {
        // The length prefix counts UTF-8 bytes, so decode's maxLength limits bytes rather than
        // characters.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(out, bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    /**
     * Read position over the decoded bytes; each read advances index, and reading past the end
     * throws, which decode catches.
     */
    private static final class Cursor {
        private final byte[] bytes;
        private int index;

        Cursor(byte[] bytes) { this.bytes = bytes; }

        boolean hasRemaining() { return index < bytes.length; }

        byte readByte() {
            if (index >= bytes.length) throw new IllegalStateException("truncated");
            return bytes[index++];
        }

        int readVarInt() {
            int result = 0;
            // Accepts at most five bytes (shifts 0 to 28); a fifth byte that still has its
            // continuation bit set throws.
            for (int shift = 0; shift < 35; shift += 7) {
                byte b = readByte();
                result |= (b & 0x7F) << shift;
                if ((b & 0x80) == 0) return result;
            }
            throw new IllegalStateException("varint too long");
        }

        String readString(int maxLength) {
            int length = readVarInt();
            // Rejects lengths above the caller's cap or past the end of the buffer before any
            // bytes are copied.
            if (length < 0 || length > maxLength || index + length > bytes.length) {
                throw new IllegalStateException("bad string");
            }
            String value = new String(bytes, index, length, StandardCharsets.UTF_8);
            index += length;
            return value;
        }
    }
}
