/*
 * Carries a shape design as one packet: radius, six extents, shape name, colours, display flags,
 * opacity, modifier levels and per-modifier target categories. Encode and decode must list the
 * fields in the same order, since each read simply advances the buffer. Decode caps every count it
 * reads: at most 3 colours, 128 modifiers, 32 target groups and 16 categories per group.
 */
package com.dravovik.network;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public record AnchorDesignPayload(int radius, int[] extents, String shape, int[] colors, boolean particles, boolean gridLines, float opacity, Map<String, Integer> modifiers, Map<String, List<String>> modifierTargets) implements class_8710
{
	public static final class_8710.class_9154<AnchorDesignPayload> TYPE = new class_8710.class_9154<>(class_2960.method_60655("dravovik", "anchor_design"));

	public static final class_9139<class_2540, AnchorDesignPayload> STREAM_CODEC = class_9139.method_56437(AnchorDesignPayload::encode, AnchorDesignPayload::decode);

	private static void encode(class_2540 buf, AnchorDesignPayload payload)
	{
		buf.method_10804(payload.radius);
		// Each extent is clamped to zero or more before writing, e.g. an extent of -2 goes out as
		// 0; decode always reads exactly six.
		for (int extent : payload.extents) buf.method_10804(Math.max(0, extent));
		buf.method_10814(payload.shape);
		buf.method_10804(payload.colors.length);
		// Colours go out as fixed four-byte ints rather than VarInts, so packed values with the
		// high bit set cost no extra bytes.
		for (int color : payload.colors) buf.method_53002(color);
		buf.method_52964(payload.particles);
		buf.method_52964(payload.gridLines);
		buf.method_52941(payload.opacity);
		buf.method_10804(payload.modifiers.size());
		for (Map.Entry<String, Integer> entry : payload.modifiers.entrySet())
		{
			buf.method_10814(entry.getKey());
			buf.method_10804(entry.getValue());
		}
		buf.method_10804(payload.modifierTargets.size());
		for (Map.Entry<String, List<String>> entry : payload.modifierTargets.entrySet())
		{
			buf.method_10814(entry.getKey());
			buf.method_10804(entry.getValue().size());
			// Categories are written with a 32-character limit matching decode; the shape and the
			// map keys are written without a limit but read back with a 64-character one.
			for (String category : entry.getValue()) buf.method_10788(category, 32);
		}
	}

	private static AnchorDesignPayload decode(class_2540 buf)
	{
		int radius = buf.method_10816();
		int[] extents = new int[6];
		for (int i = 0; i < extents.length; i++) extents[i] = buf.method_10816();
		String shape = buf.method_10800(64);
		int[] colors = new int[Math.min(3, buf.method_10816())];
		for (int i = 0; i < colors.length; i++) colors[i] = buf.readInt();
		boolean particles = buf.readBoolean();
		boolean gridLines = buf.readBoolean();
		float opacity = buf.readFloat();
		int count = Math.min(128, buf.method_10816());
		// LinkedHashMap keeps entries in the order sent; a repeated id keeps its first position
		// but takes the last value read.
		Map<String, Integer> modifiers = new LinkedHashMap<>();
		for (int i = 0; i < count; i++) modifiers.put(buf.method_10800(64), buf.method_10816());
		int targetGroups = Math.min(32, buf.method_10816());
		Map<String, List<String>> targets = new LinkedHashMap<>();
		for (int i = 0; i < targetGroups; i++)
		{
			String id = buf.method_10800(64);
			int categoryCount = Math.min(16, buf.method_10816());
			List<String> categories = new ArrayList<>(categoryCount);
			for (int c = 0; c < categoryCount; c++) categories.add(buf.method_10800(32));
			targets.put(id, categories);
		}
		return new AnchorDesignPayload(radius, extents, shape, colors, particles, gridLines, opacity, modifiers, targets);
	}

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
