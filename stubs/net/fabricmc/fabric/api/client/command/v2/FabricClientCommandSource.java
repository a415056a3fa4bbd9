// Stand-in for Fabric API's FabricClientCommandSource: the source client commands run with.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.class_310;

public final class FabricClientCommandSource {
    private final class_310 client;

    public FabricClientCommandSource(class_310 client) {
        this.client = client;
    }

    public class_310 getClient() {
        return client;
    }
}
