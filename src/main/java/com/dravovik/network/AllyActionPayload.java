/*
 * Built through the three factories, each action fills the field it does not use with an empty
 * name or NIL, so encode never meets a null name from them; a null target passed straight to the
 * constructor is also swapped for NIL when written.
 */
package com.dravovik.network;

import java.util.UUID;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

// Client-to-server ally list edit: add a player by name, add by UUID, or remove a
// UUID from the list.
public record AllyActionPayload(int action, String name, UUID target) implements class_8710
{
	/**
	 * The action code travels as a VarInt, and decode does not check it against these three
	 * values, so any integer can arrive.
	 */
	public static final int ADD_BY_NAME = 0, ADD_BY_UUID = 1, REMOVE = 2;
	/** Sent in place of a missing UUID. */
	private static final UUID NIL = new UUID(0L, 0L);
	public static final class_8710.class_9154<AllyActionPayload> TYPE = new class_8710.class_9154<>(class_2960.method_60655("dravovik", "ally_action"));
	public static final class_9139<class_2540, AllyActionPayload> STREAM_CODEC = class_9139.method_56437(AllyActionPayload::encode, AllyActionPayload::decode);

	public static AllyActionPayload addByName(String name) { return new AllyActionPayload(ADD_BY_NAME, name == null ? "" : name, NIL); }
	public static AllyActionPayload addByUuid(UUID id) { return new AllyActionPayload(ADD_BY_UUID, "", id == null ? NIL : id); }
	public static AllyActionPayload remove(UUID id) { return new AllyActionPayload(REMOVE, "", id == null ? NIL : id); }

	private static void encode(class_2540 buf, AllyActionPayload payload)
	{
		buf.method_10804(payload.action);
		// Names are written with a 40-character limit and decode reads with the same limit, so
		// both sides must change together.
		buf.method_10788(payload.name, 40);
		buf.method_10797(payload.target == null ? NIL : payload.target);
	}

	private static AllyActionPayload decode(class_2540 buf)
	{
		return new AllyActionPayload(buf.method_10816(), buf.method_10800(40), buf.method_10790());
	}

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
}
