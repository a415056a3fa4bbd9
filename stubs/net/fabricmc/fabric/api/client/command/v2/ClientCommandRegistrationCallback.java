// Stand-in for Fabric API's ClientCommandRegistrationCallback: listeners add client-only commands.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;

@FunctionalInterface
public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = Event.create();

    // The registry access is not read by the mod; the host passes what it has.
    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, Object registryAccess);
}
