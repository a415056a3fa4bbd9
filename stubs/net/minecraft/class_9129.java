// Stand-in for Minecraft's RegistryFriendlyByteBuf (class_9129): the buffer payloads are encoded into.
package net.minecraft;

public class class_9129 extends class_2540 {
}
