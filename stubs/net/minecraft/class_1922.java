// Stand-in for Minecraft's BlockGetter (class_1922): reads blocks and block entities.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public interface class_1922 {
    class_2680 method_8320(class_2338 pos);

    @Nullable
    class_2586 method_8321(class_2338 pos);
}
