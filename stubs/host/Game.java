// Stand-in host: the game's part of a singleplayer session (one server, one level, one player, the client in the same process).
package host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import dev.architectury.event.events.client.ClientPlayerEvent;
import dev.architectury.event.events.client.ClientTickEvent;
import dev.architectury.event.events.common.BlockEvent;
import dev.architectury.event.events.common.CommandPerformEvent;
import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.architectury.event.events.common.EntityEvent;
import dev.architectury.event.events.common.ExplosionEvent;
import dev.architectury.event.events.common.InteractionEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.architectury.platform.Platform;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1927;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_2960;
import net.minecraft.class_2487;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3324;
import net.minecraft.class_437;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4604;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;
import com.mojang.brigadier.CommandDispatcher;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.level.BlockEvent.BreakEvent;

public final class Game {
    /** The loader the mod was started on in this JVM; a mod starts once per process, as in the game. */
    private static String started;
    private static CommandDispatcher<class_2168> neoClientCommands;

    public final String loader;
    public final MinecraftServer server;
    public final class_3218 level;
    public final class_3222 player;
    public final class_310 client;
    /** The vertices the last world frame drew. */
    public long drawn;

    private Game(String loader, Map<String, Map<String, class_2487>> world, UUID playerId, class_3222 saved) {
        this.loader = loader;
        this.server = new MinecraftServer(world);
        this.level = server.method_30002();
        this.client = class_310.method_1551() != null ? class_310.method_1551() : new class_310();
        client.setSingleplayerServer(server);
        server.startServer();
        this.player = new class_3222(server, level, new GameProfile(playerId, "Dev"));
        player.permissionLevel = 4;
        client.field_1687 = new class_638(level);
        client.field_1724 = new class_746(client.field_1687, player.method_7334());
        client.field_1761 = new net.minecraft.class_636(() -> player);
        if (saved != null) loadPlayerData(saved);
        ClientPlayNetworking.connect(player);
        server.method_3760().placeNewPlayer(player);
    }

    /** Starts the mod on the loader (once per process) in the config directory, and a new world with one player. */
    public static Game start(String loader, Path configDir) throws Exception {
        startMod(loader, configDir);
        return new Game(loader, new HashMap<>(), UUID.nameUUIDFromBytes("Dev".getBytes(StandardCharsets.UTF_8)), null);
    }

    /** Stops this server (saving its data) and starts a new one on the same world: a restart. */
    public Game restart() {
        Map<String, Map<String, class_2487>> world = server.world();
        stop();
        return new Game(loader, world, player.method_5667(), player);
    }

    /** The player's saved data (Tensura's existence storage, ManasCore's skills) read back on joining, as the game does. */
    private void loadPlayerData(class_3222 saved) {
        IExistence from = TensuraStorages.getExistenceFrom(saved);
        IExistence to = TensuraStorages.getExistenceFrom(player);
        to.setMaxMagicule(from.getMaxMagicule());
        to.setMagicule(from.getMagicule());
        to.setMaxAura(from.getMaxAura());
        to.setAura(from.getAura());
        to.setSpiritualHealth(from.getSpiritualHealth());
        to.setSoulPoints(from.getSoulPoints());
        for (ManasSkillInstance skill : SkillAPI.getSkillsFrom(saved).getLearnedSkills()) {
            SkillAPI.getSkillsFrom(player).updateSkill(skill, true);
        }
        player.method_5808(saved.method_23317(), saved.method_23318(), saved.method_23321(), saved.method_36454(), saved.method_36455());
    }

    /** The player leaves and the server stops, saving its data. */
    public void stop() {
        ClientPlayerEvent.CLIENT_PLAYER_QUIT.invoker().quit(client.field_1724);
        client.method_1507(null);
        server.method_3782();
    }

    /** n server ticks, each followed by a client tick and a world frame. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tick(1);
            mirrorClientPlayer();
            client.method_1574();
            ClientTickEvent.CLIENT_POST.invoker().tick(client);
            drawn = frame();
        }
    }

    /** In one process the client's player stands where the server's does. */
    private void mirrorClientPlayer() {
        client.field_1724.method_5808(player.method_23317(), player.method_23318(), player.method_23321(),
                player.method_36454(), player.method_36455());
        client.field_1724.method_5660(player.method_5715());
    }

    /** One world frame, drawn at the after-translucent stage of the loader; returns the vertices drawn. */
    public long frame() {
        long before = class_286.drawnVertices();
        class_4184 camera = new class_4184();
        camera.method_19327(client.field_1724.method_19538());
        if (loader.equals("fabric")) {
            WorldRenderEvents.AFTER_TRANSLUCENT.invoker().afterTranslucent(
                    new WorldRenderContext(new class_4587(), camera, frozen -> 0f, new class_4604()));
        } else {
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS,
                    new class_4587(), camera, frozen -> 0f, new class_4604()));
        }
        return class_286.drawnVertices() - before;
    }

    // ---- the player's gestures ----

    /** The player is teleported there, as the game's /tp does (ServerPlayer.teleportTo, which the mod guards). */
    public void tp(double x, double y, double z) {
        player.method_14251(level, x, y, z, player.method_36454(), player.method_36455());
        mirrorClientPlayer();
    }

    /** The player learns the skill, as Tensura's skill command does; its instance, or null when unknown or refused. */
    public ManasSkillInstance learn(String id) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(class_2960.method_60654(id));
        if (skill == null) return null;
        SkillHelper.learnSkill(player, skill);
        return SkillAPI.getSkillsFrom(player).getSkill(skill).orElse(null);
    }

    /** Sets the player's max and current magicules, as Tensura's command does. */
    public void magicules(double amount) {
        TensuraStorages.getExistenceFrom(player).setMaxMagicule(amount);
        TensuraStorages.getExistenceFrom(player).setMagicule(amount);
    }

    /** Toggles a learned skill on or off, as Tensura's toggle does; its instance, or null when it can't be toggled. */
    public ManasSkillInstance toggle(String id) {
        class_2960 key = class_2960.method_60654(id);
        return SkillAPI.skillToggled(player, key) ? SkillAPI.getSkillsFrom(player).getSkill(key).orElse(null) : null;
    }

    /** Another player joins beside the first, through the join events; as on a world opened with cheats, an op too. */
    public class_3222 join(String name) {
        class_3222 other = new class_3222(server, level, new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        other.permissionLevel = player.permissionLevel;
        other.method_5808(player.method_23317() + 1, player.method_23318(), player.method_23321(), 0, 0);
        server.method_3760().placeNewPlayer(other);
        return other;
    }

    /** A stack of the item put into the first empty slot of the player's inventory, as /give does. */
    public void give(String itemId, int count) {
        net.minecraft.class_1792 item = class_7923.field_41178.method_10223(class_2960.method_60654(itemId));
        if (item == null) throw new IllegalArgumentException("unknown item " + itemId);
        net.minecraft.class_1661 inventory = player.method_31548();
        for (int i = 0; i < inventory.method_5439(); i++) {
            if (inventory.method_5438(i).method_7960()) {
                inventory.method_5447(i, new net.minecraft.class_1799(item, count));
                return;
            }
        }
    }

    /** A shift-click on slot n of the open menu, through the menu's own quickMoveStack; the slots that then hold items. */
    public List<String> slot(int n) {
        net.minecraft.class_1703 menu = player.field_7512;
        if (menu == null) throw new IllegalStateException("no container is open");
        menu.method_7601(player, n);
        menu.method_7623();
        List<String> held = new ArrayList<>();
        for (int i = 0; i < menu.field_7761.size(); i++) {
            if (menu.field_7761.get(i).method_7681()) held.add(i + ": " + menu.field_7761.get(i).method_7677());
        }
        return held;
    }

    /** Presses the skill key in a mode, holds it for the ticks (the game ticking under the hold), releases it. */
    public boolean key(String skillId, int mode, int ticks) {
        class_2960 id = class_2960.method_60654(skillId);
        boolean pressed = SkillAPI.skillKeyPressed(player, id, 0, mode);
        for (int t = 1; t <= ticks; t++) {
            tick(1);
            SkillAPI.skillKeyHeld(player, id, t, mode);
        }
        SkillAPI.skillKeyReleased(player, id, ticks, 0, mode);
        return pressed;
    }

    /** Toggles crouching. */
    public void sneak() {
        player.method_5660(!player.method_5715());
        mirrorClientPlayer();
    }

    /** Holds or releases Shift for screens. */
    public void shift() {
        class_437.setShiftDown(!class_437.method_25442());
    }

    /** The open screen drawn once: what it drew, with colours. */
    public class_332 draw() {
        class_332 g = new class_332();
        client.field_1755.method_25394(g, 0, 0, 0f);
        return g;
    }

    /** The open screen's text, one drawn string a line, colour codes stripped. */
    public String screenText() {
        return plain(String.join("\n", draw().drawnText()));
    }

    private static String plain(String drawn) {
        return drawn.replaceAll("\u00a7.", "");
    }

    /** The open screen's widget with that label. */
    public class_339 widget(String label) {
        class_339 w = labelled(label);
        if (w == null) throw new IllegalArgumentException("no widget '" + label + "'; there are: " + widgets());
        return w;
    }

    @org.jetbrains.annotations.Nullable
    private class_339 labelled(String label) {
        for (class_339 w : client.field_1755.method_25396()) {
            if (w.method_25369().getString().equals(label)) return w;
        }
        return null;
    }

    /** The shown widgets with where they are (x y, width x height), text boxes as [box]; then the other text drawn and where. */
    private String widgets() {
        List<String> list = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (class_339 w : client.field_1755.method_25396()) {
            if (!w.field_22764) continue;
            labels.add(w.method_25369().getString());
            list.add((w instanceof net.minecraft.class_342 ? "[box]" : w.method_25369().getString()) + " at " + w.method_46426()
                    + " " + w.method_46427() + " (" + w.method_25368() + "x" + w.method_25364() + ")");
        }
        List<String> text = new ArrayList<>();
        class_332 g = draw();
        for (int i = 0; i < g.drawnText().size(); i++) {
            String drawn = plain(g.drawnText().get(i));
            if (!labels.contains(drawn)) text.add(drawn + " at " + g.drawnAt().get(i)[0] + " " + g.drawnAt().get(i)[1]);
        }
        return String.join(", ", list) + "; text drawn: " + String.join(", ", text);
    }

    /** A left click on the widget's face, as the mouse does it. */
    public void click(String label) {
        click(label, 0);
    }

    /** A click (0 left, 1 right) on the widget with that label, or else on that text where the screen drew it. */
    public void click(String label, int button) {
        class_339 w = labelled(label);
        if (w != null) {
            clickAt(w.method_46426() + 1, w.method_46427() + 1, button);
            return;
        }
        class_332 g = draw();
        for (int i = 0; i < g.drawnText().size(); i++) {
            int[] at = g.drawnAt().get(i);
            if (plain(g.drawnText().get(i)).equals(label) && !onWidget(at[0] + 1, at[1] + 1)) {
                clickAt(at[0] + 1, at[1] + 1, button);
                return;
            }
        }
        widget(label); // neither: throws, listing what there is
    }

    /** Whether a shown widget covers the point (so the text there is its face, such as a text box's value). */
    private boolean onWidget(int x, int y) {
        return client.field_1755.method_25396().stream().anyMatch(w -> w.field_22764 && x >= w.method_46426()
                && y >= w.method_46427() && x < w.method_46426() + w.method_25368() && y < w.method_46427() + w.method_25364());
    }

    public void clickAt(double x, double y) {
        clickAt(x, y, 0);
    }

    public void clickAt(double x, double y, int button) {
        class_437 screen = client.field_1755;
        screen.method_25402(x, y, button);
        screen.method_25406(x, y, button);
    }

    /** A key pressed on the open screen (GLFW key code: 257 Enter, 256 Escape). */
    public void press(int key) {
        client.field_1755.method_25404(key, 0, 0);
    }

    /**
     * A line typed: a command goes to the client's commands first, then the server's; other text goes to the
     * open screen character by character, or is chat with no screen open.
     */
    public int type(String line) throws Exception {
        if (!line.startsWith("/") && client.field_1755 != null) {
            for (char c : line.toCharArray()) client.field_1755.method_25400(c, 0);
            return 1;
        }
        if (!line.startsWith("/")) return as(player, line);
        String command = line.substring(1);
        if (loader.equals("fabric") ? ClientCommandManager.execute(command) : neoClient(command)) return 1;
        return as(player, line);
    }

    /** A command or chat line from a player on the server (the client's commands are the first player's alone). */
    public int as(class_3222 who, String line) {
        if (who == null) throw new IllegalArgumentException("no such player");
        if (!line.startsWith("/")) {
            who.field_13987.broadcastChatMessage(new net.minecraft.class_7471(line));
            return 1;
        }
        return who.runCommand(line.substring(1));
    }

    private static boolean neoClient(String command) throws Exception {
        String root = command.split(" ", 2)[0];
        if (neoClientCommands.getRoot().getChild(root) == null) return false;
        neoClientCommands.execute(command, null);
        return true;
    }

    /** The player swings at an entity, as the game's attack does: the attack event, then the hit. */
    public boolean attack(class_1297 target) {
        if (PlayerEvent.ATTACK_ENTITY.invoker().attack(player, level, target, class_1268.field_5808, null).isFalse()) return false;
        if (loader.equals("neoforge") && NeoForge.EVENT_BUS.post(new AttackEntityEvent(player, target)).isCanceled()) return false;
        if (target instanceof class_1309 living) living.method_5643(level.method_48963().method_48802(player), 1.0F);
        return true;
    }

    /** The player breaks a block, as the game does: the break event, the drops (null when cancelled), then air. */
    public java.util.List<net.minecraft.class_1799> breakBlock(class_2338 pos) {
        net.minecraft.class_2680 state = level.method_8320(pos);
        if (BlockEvent.BREAK.invoker().breakBlock(level, pos, state, player, null).isFalse()) return null;
        if (loader.equals("neoforge") && NeoForge.EVENT_BUS.post(new BreakEvent(level, pos, player)).isCanceled()) return null;
        var drops = state.method_26204().method_9560(state, new net.minecraft.class_8567.class_8568(level)
                .method_51877(net.minecraft.class_181.field_1228, level.method_8321(pos)));
        level.method_8652(pos, net.minecraft.class_2246.field_10124.method_9564(), 3);
        return drops;
    }

    /** The player right-clicks a block face with what it holds (a block item places there). */
    public boolean useOn(class_2338 pos, class_2350 face) {
        return !InteractionEvent.RIGHT_CLICK_BLOCK.invoker().click(player, class_1268.field_5808, pos, face).isFalse();
    }

    /** The player places the block item it holds at pos, as the game's BlockItem does: setBlock, then setPlacedBy. */
    public void place(class_2338 pos, net.minecraft.class_1799 stack) {
        net.minecraft.class_2248 block = ((net.minecraft.class_1747) stack.method_7909()).method_7711();
        level.method_8652(pos, block.method_9564(), 3);
        if (loader.equals("neoforge") && NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent(level, pos, player)).isCanceled()) {
            level.method_8652(pos, net.minecraft.class_2246.field_10124.method_9564(), 3);
            return;
        }
        block.method_9567(level, pos, level.method_8320(pos), player, stack);
        stack.method_7934(1);
    }

    /** The player right-clicks a block with an empty hand, within reach: the click event, then the block's use. */
    public net.minecraft.class_1269 use(class_2338 pos) {
        if (!player.method_56093(pos, 1.0)) return net.minecraft.class_1269.field_5811;
        if (!useOn(pos, class_2350.field_11036)) return net.minecraft.class_1269.field_5814;
        return level.method_8320(pos).method_55780(level, player,
                new net.minecraft.class_3965(class_243.method_24953(pos), class_2350.field_11036, pos, false));
    }

    /** A mob spawns naturally where it stands, as the game's spawner does: the spawn check, then the level adds it. */
    public boolean spawnNaturally(net.minecraft.class_1308 mob) {
        if (EntityEvent.LIVING_CHECK_SPAWN.invoker().canSpawn(mob, level, mob.method_23317(), mob.method_23318(),
                mob.method_23321(), null, null).isFalse()) return false;
        if (loader.equals("neoforge")) {
            var check = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.MobSpawnEvent.PositionCheck(mob, level));
            if (check.getResult() == net.neoforged.neoforge.event.entity.living.MobSpawnEvent.PositionCheck.Result.FAIL
                    || NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent(mob, level))
                            .isSpawnCancelled()) return false;
        }
        return level.method_8649(mob);
    }

    // ---- starting the mod ----

    private static void startMod(String loader, Path configDir) throws Exception {
        if (started != null) {
            if (!started.equals(loader)) throw new IllegalStateException("mod already started on " + started);
            return;
        }
        started = loader;
        Files.createDirectories(configDir);
        Platform.setConfigFolder(configDir);
        startTensura();
        hookArchitectury();
        hookCommonMixins();
        if (loader.equals("fabric")) {
            FabricLoader fabric = FabricLoader.getInstance();
            fabric.setConfigDir(configDir);
            fabric.setEnvironmentType(EnvType.CLIENT);
            fabric.getLoadedMods().add("dravovik");
            hookFabricMixins();
            JsonObject meta = JsonParser.parseReader(resource("fabric.mod.json")).getAsJsonObject();
            JsonObject entry = meta.getAsJsonObject("entrypoints");
            for (var e : entry.getAsJsonArray("main")) {
                ((ModInitializer) newInstance(e.getAsString())).onInitialize();
            }
            for (var e : entry.getAsJsonArray("client")) {
                ((ClientModInitializer) newInstance(e.getAsString())).onInitializeClient();
            }
            ClientCommandManager.load(null);
        } else if (loader.equals("neoforge")) {
            FMLPaths.loadAbsolutePaths(configDir);
            CommonHooks.install();
            class_1297.TELEPORT_HOOKS.add((entity, to) ->
                    NeoForge.EVENT_BUS.post(new EntityTeleportEvent(entity, to.field_1352, to.field_1351, to.field_1350)).isCanceled());
            String toml = new java.io.BufferedReader(resource("META-INF/neoforge.mods.toml")).lines().collect(java.util.stream.Collectors.joining("\n"));
            String modId = toml.replaceAll("(?s).*modId\\s*=\\s*\"([^\"]+)\".*", "$1");
            ModLoader loaderImpl = new ModLoader();
            loaderImpl.construct(ModLoader.findModClass(modId));
            loaderImpl.setup();
            neoClientCommands = new CommandDispatcher<>();
            loaderImpl.clientSetup(neoClientCommands);
        } else {
            throw new IllegalArgumentException("loader must be fabric or neoforge: " + loader);
        }
    }

    /** Architectury's own hooks into the game, the same on both loaders. */
    private static void hookArchitectury() {
        MinecraftServer.ON_STARTING.add(s -> LifecycleEvent.SERVER_BEFORE_START.invoker().stateChanged(s));
        MinecraftServer.ON_STARTED.add(s -> LifecycleEvent.SERVER_STARTED.invoker().stateChanged(s));
        MinecraftServer.ON_STOPPING.add(s -> LifecycleEvent.SERVER_STOPPING.invoker().stateChanged(s));
        MinecraftServer.START_TICK.add(s -> TickEvent.SERVER_PRE.invoker().tick(s));
        MinecraftServer.END_TICK.add(s -> TickEvent.SERVER_POST.invoker().tick(s));
        class_2170.REGISTRATION_HOOKS.add(d -> CommandRegistrationEvent.EVENT.invoker().register(d, null, null));
        class_2170.PERFORM_HOOKS.add(parse ->
                CommandPerformEvent.EVENT.invoker().apply(new CommandPerformEvent(parse, null)).isFalse());
        class_3324.JOIN_HOOKS.add(p -> PlayerEvent.PLAYER_JOIN.invoker().join(p));
        class_3324.QUIT_HOOKS.add(p -> PlayerEvent.PLAYER_QUIT.invoker().quit(p));
        class_1309.DEATH_HOOKS.add((e, source) -> EntityEvent.LIVING_DEATH.invoker().die(e, source).isFalse());
        class_1937.ENTITY_JOIN_HOOKS.add((e, level) -> EntityEvent.ADD.invoker().add(e, level).isFalse());
        class_1927.DETONATE_HOOKS.add((level, explosion, entities) ->
                ExplosionEvent.DETONATE.invoker().explode(level, explosion, entities));
    }

    /** What the Fabric mixins (dravovik-fabric.mixins.json) patch into the game, each calling FabricEvents. */
    private static void hookFabricMixins() {
        class_1297.TICK_HOOKS.add(com.dravovik.fabric.FabricEvents::onEntityTick);
        class_1297.TELEPORT_HOOKS.add(com.dravovik.fabric.FabricEvents::shouldBlockTeleport);
        class_1309.HURT_HOOKS.add(com.dravovik.fabric.FabricEvents::fireDamage);
        class_1309.HEAL_HOOKS.add(com.dravovik.fabric.FabricEvents::fireHeal);
        class_1657.CRIT_HOOKS.add(com.dravovik.fabric.FabricEvents::onCriticalHit);
        class_3244.CHAT_HOOKS.add((p, message) -> com.dravovik.fabric.FabricEvents.onChat(p, message.method_46291()));
        class_1937.SOUND_HOOKS.add((level, except, x, y, z, sound, source, volume, pitch) ->
                com.dravovik.fabric.FabricEvents.onSound(level, sound, source, new class_243(x, y, z), volume, pitch));
    }

    /** Tensura and TRNightmare, loaded before the mod: their registry classes register skills, magic, effects and items as they load. */
    private static void startTensura() throws ClassNotFoundException {
        for (String registry : List.of("skill.TensuraSkills", "magic.AspectualMagics", "effect.TensuraMobEffects",
                "item.TensuraMaterialItems")) {
            Class.forName("io.github.manasmods.tensura.registry." + registry);
        }
        Class.forName("com.github.hvnbael.trnightmare.registry.NightmareSkills");
    }

    /** What the common mixins (dravovik.mixins.json) patch into the game on both loaders, each calling what it calls. */
    private static void hookCommonMixins() throws ReflectiveOperationException {
        class_3222.TELEPORT_GUARDS.add((p, dest, x, y, z, yRot, xRot) ->
                com.dravovik.events.BarrierEventHandler.blocksTeleportTo(p, dest, new class_243(x, y, z)));
        io.github.manasmods.tensura.ability.SkillUtils.CANCEL_INVISIBILITY_HOOKS.add(com.dravovik.util.VeilSight::shareVeil);
        var toggles = io.github.manasmods.tensura.ability.skill.Skill.CAN_BE_TOGGLED;
        toggles.put(io.github.manasmods.tensura.ability.skill.unique.InfinityPrisonSkill.class,
                new com.dravovik.mixin.MixinInfinityPrisonSkill()::canBeToggled);
        toggles.put(com.github.hvnbael.trnightmare.main.ultimates.UrielLordOfVowSkill.class,
                new com.dravovik.mixin.MixinUrielVowSkill()::canBeToggled);
        io.github.manasmods.tensura.ability.battlewill.utility.InstantMoveArt.BLINK_GUARDS.add(
                com.dravovik.events.BarrierEventHandler::shouldBlockRawTeleport);
        io.github.manasmods.tensura.entity.ai.behaviour.movement.TeleportToEntity.MOVE_GUARDS.add(
                com.dravovik.events.BarrierEventHandler::shouldBlockRawTeleport);
        // The interface teleport is checked where the mixin's own (merged, private) resolver says it lands.
        java.lang.reflect.Method landing = com.dravovik.mixin.MixinTeleportToEntity.class.getDeclaredMethod(
                "dravovik$resolveValidDestination", class_1309.class, double.class, double.class, double.class,
                double.class, double.class, boolean.class);
        landing.setAccessible(true);
        io.github.manasmods.tensura.entity.ai.behaviour.movement.TeleportToEntity.TELEPORT_GUARDS.add(
                (e, x, y, z, minY, maxY, search) -> {
                    try {
                        class_243 to = (class_243) landing.invoke(null, e, x, y, z, minY, maxY, search);
                        return to != null && com.dravovik.events.BarrierEventHandler.shouldBlockRawTeleport(e, to);
                    } catch (ReflectiveOperationException ex) {
                        throw new IllegalStateException(ex);
                    }
                });
    }

    private static InputStreamReader resource(String name) {
        InputStream in = Game.class.getClassLoader().getResourceAsStream(name);
        if (in == null) throw new IllegalStateException("missing " + name);
        return new InputStreamReader(in, StandardCharsets.UTF_8);
    }

    private static Object newInstance(String className) throws ReflectiveOperationException {
        return Class.forName(className).getConstructor().newInstance();
    }

    /** Text of the player's messages from index `from` on. */
    public List<String> messagesFrom(int from) {
        return player.messages.subList(from, player.messages.size()).stream().map(Object::toString).toList();
    }
}
