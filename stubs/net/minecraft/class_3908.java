// Stand-in for Minecraft's MenuProvider (class_3908): names a menu and builds it for a player.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public interface class_3908 {
    class_2561 method_5476();

    @Nullable
    class_1703 method_5465(int containerId, class_1661 inventory, class_1657 player);
}
