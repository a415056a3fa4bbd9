// Stand-in for Fabric API's ClientCommandManager: the client dispatcher the host runs typed commands through.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.class_310;

public final class ClientCommandManager {
    private static CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();

    private ClientCommandManager() {
    }

    public static CommandDispatcher<FabricClientCommandSource> getActiveDispatcher() {
        return dispatcher;
    }

    /** A fresh dispatcher filled by the registration callback, as on joining a world. */
    public static void load(Object registryAccess) {
        dispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, registryAccess);
    }

    /** Runs a typed line (without the slash) if its first word is a client command; false leaves it to the server. */
    public static boolean execute(String line) throws CommandSyntaxException {
        String first = line.split(" ", 2)[0];
        if (dispatcher.getRoot().getChild(first) == null) return false;
        dispatcher.execute(line, new FabricClientCommandSource(class_310.method_1551()));
        return true;
    }
}
