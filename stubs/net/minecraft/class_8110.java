// Stand-in for Minecraft's DamageType (class_8110): a damage kind's message id and exhaustion.
package net.minecraft;

public record class_8110(String msgId, float exhaustion) {
}
