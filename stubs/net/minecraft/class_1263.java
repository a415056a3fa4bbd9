// Stand-in for Minecraft's Container (class_1263): numbered item slots.
package net.minecraft;

/**
 * Unlike Minecraft's Container, this stub has no startOpen, stopOpen or canTakeItem defaults.
 */
public interface class_1263 {
    int method_5439();

    boolean method_5442();

    class_1799 method_5438(int slot);

    class_1799 method_5434(int slot, int amount);

    class_1799 method_5441(int slot);

    void method_5447(int slot, class_1799 stack);

    void method_5431();

    boolean method_5443(class_1657 player);

    void method_5448();

    default int method_5444() {
        return 99;
    }

    static boolean method_49104(class_2586 blockEntity, class_1657 player) {
        class_1937 level = blockEntity.method_10997();
        class_2338 pos = blockEntity.method_11016();
        return level != null && level.method_8321(pos) == blockEntity && player.method_56093(pos, 4.0);
    }

    default boolean method_5437(int slot, class_1799 stack) {
        return true;
    }
}
