// Stand-in for FML's mod loading: the steps the loader takes to start a @Mod class (used by the host launcher).
package net.neoforged.fml;

import com.mojang.brigadier.CommandDispatcher;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.class_2168;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class ModLoader {
    private final IEventBus modBus = BusBuilder.builder().build();

    public IEventBus modBus() {
        return modBus;
    }

    /**
     * Finds the class annotated {@code @Mod(modId)} in the class directories on the class path, as the
     * loader's scan does; only classes whose bytes name the annotation are loaded.
     */
    public static Class<?> findModClass(String modId) throws IOException, ClassNotFoundException {
        List<Path> roots = new java.util.ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) roots.add(Path.of(entry));
        try {
            // Under a launcher's own class loader the class directories aren't on java.class.path.
            roots.add(Path.of(ModLoader.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
        for (Path root : roots) {
            if (!Files.isDirectory(root)) continue;
            List<Path> classes;
            try (Stream<Path> files = Files.walk(root)) {
                classes = files.filter(f -> f.toString().endsWith(".class")).toList();
            }
            for (Path file : classes) {
                String bytes = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
                if (!bytes.contains("Lnet/neoforged/fml/common/Mod;")) continue;
                String name = root.relativize(file).toString().replace(File.separatorChar, '.');
                Class<?> c = Class.forName(name.substring(0, name.length() - 6), false, ModLoader.class.getClassLoader());
                Mod mod = c.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId)) return c;
            }
        }
        throw new ClassNotFoundException("No @Mod(\"" + modId + "\") class on the class path");
    }

    /** Constructs the @Mod class as the loader does, handing it the mod bus when it takes one. */
    public Object construct(Class<?> modClass) throws ReflectiveOperationException {
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) throw new IllegalArgumentException(modClass.getName() + " is not a @Mod class");
        ModList.get().add(mod.value());
        for (Constructor<?> c : modClass.getConstructors()) {
            if (c.getParameterCount() == 1 && c.getParameterTypes()[0] == IEventBus.class) {
                return c.newInstance(modBus);
            }
        }
        return modClass.getConstructor().newInstance();
    }

    /** Common setup, whose enqueued work runs once every listener has seen it; then payload registration. */
    public void setup() {
        modBus.post(new FMLCommonSetupEvent()).runEnqueuedWork();
        modBus.post(new RegisterPayloadHandlersEvent());
    }

    /** The client's part: menu screens and renderers on the mod bus, client commands on the game bus. */
    public void clientSetup(CommandDispatcher<class_2168> clientCommands) {
        modBus.post(new RegisterMenuScreensEvent());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
    }
}
