// Stand-in for Minecraft's DamageSources (class_8109): makes the vanilla damage sources the mod asks a level for.
package net.minecraft;

public final class class_8109 {
    static final class_8109 INSTANCE = new class_8109();

    private static final class_6880<class_8110> GENERIC = holder(
            class_5321.method_29179(class_7924.field_42534, class_2960.method_60655("minecraft", "generic")), "generic");
    private static final class_6880<class_8110> PLAYER_ATTACK = holder(class_8111.field_42320, "player");

    private class_8109() {
    }

    private static class_6880<class_8110> holder(class_5321<class_8110> key, String msgId) {
        return new class_6880.class_6883<>(key, new class_8110(msgId, 0.1F));
    }

    /** generic */
    public class_1282 method_48831() {
        return new class_1282(GENERIC);
    }

    /** playerAttack */
    public class_1282 method_48802(class_1657 player) {
        return new class_1282(PLAYER_ATTACK, player, player);
    }
}
