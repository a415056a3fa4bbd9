package com.dravovik.network;

import com.dravovik.anchor.BarrierAnchorMenu;
import com.dravovik.data.BarrierManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

// s2c the ally manager's contents: allies currently in the whitelist, and online
// players who could be added.
public record AllyListPayload(List<AllyListPayload.Entry> allies, List<AllyListPayload.Entry> online) implements class_8710
{
	/** An ally, keyed by UUID, with the name stored for display. */
	public record Entry(UUID id, String name) {}

	public static final class_8710.class_9154<AllyListPayload> TYPE = new class_8710.class_9154<>(class_2960.method_60655("dravovik", "ally_list"));

	public static final class_9139<class_2540, AllyListPayload> STREAM_CODEC = class_9139.method_56437(AllyListPayload::encode, AllyListPayload::decode);

	/**
	 * The allies shown come from the whitelist of the anchor the player has open.
	 * Opened any other way (no anchor menu) they are the player's own allies. Online
	 * players already listed, and the player themself, are left out of the online list.
	 */
	public static AllyListPayload snapshot(class_3222 player)
	{
		List<Entry> allies = new ArrayList<>();

		// The same map also filters the online list below, so a listed ally never shows up in both
		// lists.
		Map<UUID, String> stored = player.field_7512 instanceof BarrierAnchorMenu menu && menu.anchor() != null
			? menu.anchor().whitelist() : BarrierManager.allies(player.method_5667());
		for (Map.Entry<UUID, String> entry : stored.entrySet()) allies.add(new Entry(entry.getKey(), entry.getValue()));

		List<Entry> online = new ArrayList<>();
		// With no server the online list stays empty.
		if (player.method_5682() != null) for (class_3222 other : player.method_5682().method_3760().method_14571())
		{
			if (other.method_5667().equals(player.method_5667())) continue;
			if (stored.containsKey(other.method_5667())) continue;
			online.add(new Entry(other.method_5667(), other.method_5477().getString()));
		}

		return new AllyListPayload(allies, online);
	}

	private static void encode(class_2540 buf, AllyListPayload payload)
	{
		writeEntries(buf, payload.allies);
		writeEntries(buf, payload.online);
	}

	private static AllyListPayload decode(class_2540 buf)
	{
		// allies is read before online, the same order encode writes them.
		return new AllyListPayload(readEntries(buf), readEntries(buf));
	}

	private static void writeEntries(class_2540 buf, List<Entry> entries)
	{
		buf.method_10804(entries.size());
		for (Entry entry : entries)
		{
			buf.method_10797(entry.id);
			// Null names go out as empty strings. The 40-char cap matches readEntries.
			buf.method_10788(entry.name == null ? "" : entry.name, 40);
		}
	}

	private static List<Entry> readEntries(class_2540 buf)
	{
		// Every entry written is read; only the initial allocation is capped at 256.
		int count = buf.method_10816();
		List<Entry> entries = new ArrayList<>(Math.min(256, count));
		for (int i = 0; i < count; i++) entries.add(new Entry(buf.method_10790(), buf.method_10800(40)));
		return entries;
	}

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
