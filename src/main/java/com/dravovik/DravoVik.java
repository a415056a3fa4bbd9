package com.dravovik;

import com.mojang.logging.LogUtils;
import com.dravovik.anchor.AnchorChunkTickets;
import com.dravovik.anchor.AnchorLifecycle;
import com.dravovik.anchor.AnchorRegistry;
import com.dravovik.api.BarrierEvents;
import com.dravovik.command.BarrierCommand;
import com.dravovik.command.BarrierDesignCommand;
import com.dravovik.compat.ClaimCompat;
import com.dravovik.compat.FtbEssentialsCompat;
import com.dravovik.config.AnchorBarriersConfig;
import com.dravovik.config.BarriersConfig;
import com.dravovik.config.CustomBarriersConfig;
import com.dravovik.config.ability.BarrierMagicConfig;
import com.dravovik.config.ability.BarrierSkillConfig;
import com.dravovik.data.BarrierManager;
import com.dravovik.events.AccelerationHandler;
import com.dravovik.events.ArroganzHandler;
import com.dravovik.events.BarrierEventHandler;
import com.dravovik.events.BarrierFloatService;
import com.dravovik.events.BarrierPulseHandler;
import com.dravovik.events.BattlefieldHandler;
import com.dravovik.events.BlackCasingService;
import com.dravovik.events.BlackHoleFlightHandler;
import com.dravovik.events.ContainmentService;
import com.dravovik.events.CoreFieldHandler;
import com.dravovik.events.CustomBarrierService;
import com.dravovik.events.DeepSleepHandler;
import com.dravovik.events.DefensiveWallService;
import com.dravovik.events.DomainHandler;
import com.dravovik.events.DominionHandler;
import com.dravovik.events.EnvyHandler;
import com.dravovik.events.FullCounterHandler;
import com.dravovik.events.IndestructibleWallHandler;
import com.dravovik.events.LastChanceHandler;
import com.dravovik.events.ModifierCombatHandler;
import com.dravovik.events.MurdererHandler;
import com.dravovik.events.NuclearBombHandler;
import com.dravovik.events.PrideHandler;
import com.dravovik.events.ReflectorHandler;
import com.dravovik.events.RhoAiasService;
import com.dravovik.events.SoulConsumeHandler;
import com.dravovik.events.SuppressionHandler;
import com.dravovik.events.TakeoverHandler;
import com.dravovik.events.TensuraDamageBridgeHandler;
import com.dravovik.events.VeilHandler;
import com.dravovik.events.WornShellService;
import com.dravovik.magic.SpellCircle;
import com.dravovik.network.BarrierSync;
import com.dravovik.network.GuideConfigPayload;
import com.dravovik.platform.Net;
import com.dravovik.platform.Platforms;
import com.dravovik.skill.BarrierArtsSkill;
import com.dravovik.skill.BarrierSkills;
import com.dravovik.skill.PresetModes;
import com.dravovik.util.BarrierAttributes;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.CommandPerformEvent;
import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.platform.Platform;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.event.TensuraSkillEvents;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import net.minecraft.class_2168;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/**
 * Static entry point for common setup. The two magic-config flags carry state from init into later
 * reloads, so this class is not instantiable.
 */
public final class DravoVik {

    public static final String MOD_ID = "dravovik";
    public static final Logger LOGGER = LogUtils.getLogger();

    // Older file names of the skill and magic configs, in the same order as the targets in
    // `moveAbilityConfigs()`.
    private static final List<String> LEGACY_ABILITY_CONFIGS =
            List.of("dravovik-skills.toml", "dravovik-magic.toml");

    // Whether the on-disk dravovik-magic.toml predates the rebalance, so `settleAbilityConfigs`
    // has to correct it. Noted before ManasCore registers the config.
    private static boolean magicConfigPredatesRebalance = false;
    /**
     * Meaningful only while magicConfigPredatesRebalance is true. It records whether the old file
     * contained "rebalanced", and that choice is passed to rebalanceOnce.
     */
    private static boolean magicConfigWasDoubled = false;

    private DravoVik() {
    }

    /**
     * Common init, called from the platform entrypoint.
     */
    public static void init() {
        // Runs before the move so that in development the legacy files are deleted rather than
        // carried over.
        refreshConfigsInDevelopment();
        moveAbilityConfigs();

        AnchorRegistry.register();
        BarrierSkills.register();
        BarrierAttributes.register();

        // Inspect the magic config on disk before ManasCore registers it.
        noteLegacyMagicConfig();
        ConfigRegistry.registerConfig(new BarrierSkillConfig());
        ConfigRegistry.registerConfig(new BarrierMagicConfig());

        // Consumes the flag noted above. A later reload therefore does not repeat the rebalance.
        settleAbilityConfigs();

        registerLifecycle();
        registerTensuraEvents();
    }

    /**
     * Loads the JSON configs and registers the optional mod compatibility hooks.
     */
    public static void loadConfigs() {
        // The compat hooks are registered only here. reloadConfigs re-reads the same JSON files
        // without registering the hooks again.
        BarriersConfig.load();
        CustomBarriersConfig.load();
        AnchorBarriersConfig.load();
        FtbEssentialsCompat.register();
        ClaimCompat.register();
    }

    /**
     * Wipe the dev-run generated config files so a change to a default in code reaches the values
     * the game runs on.
     *
     * <p>Dev-only: runs when {@code Platform.isDevelopmentEnvironment()} is true.
     * {@code dravovik.keepDevConfigs} opts out, for checking that saved config actually works.
     */
    private static void refreshConfigsInDevelopment() {
        Path dir = Platforms.get().modConfigDir();

        // Removed on every run, not only in development.
        deleteQuietly(dir.resolve("shipped_defaults.json"));

        // Boolean.getBoolean reads a JVM system property, for example
        // -Dtensurabarriers.keepDevConfigs=true.
        if (!Platform.isDevelopmentEnvironment() || Boolean.getBoolean("dravovik.keepDevConfigs")) {
            return;
        }

        for (String name : List.of("barriers.json", "custom_barriers.json", "anchor_barriers.json")) {
            deleteQuietly(dir.resolve(name));
        }
        // ManasCore's own value configs.
        deleteQuietly(new BarrierSkillConfig().getConfigPath());
        deleteQuietly(new BarrierMagicConfig().getConfigPath());

        for (String legacy : LEGACY_ABILITY_CONFIGS) {
            // Relative path, so it resolves against the process working directory and not the
            // platform config directory.
            deleteQuietly(Paths.get("config", legacy));
        }

        DravoVik.LOGGER.info("[DravoVik] Development run: configs regenerated from the defaults in code.");
    }

    /**
     * Carry the legacy config files onto the ManasCore paths, unless a file already exists there.
     */
    private static void moveAbilityConfigs() {
        // Index i pairs each target with LEGACY_ABILITY_CONFIGS.get(i), so the two lists must stay
        // in the same order.
        List<Path> targets = List.of(
                new BarrierSkillConfig().getConfigPath(),
                new BarrierMagicConfig().getConfigPath()
        );
        for (int i = 0; i < targets.size(); i++) {
            Path from = Paths.get("config", LEGACY_ABILITY_CONFIGS.get(i));
            Path to = targets.get(i);
            // A missing legacy file is skipped. An existing target wins, and the legacy file is
            // then left where it is.
            if (!Files.exists(from) || Files.exists(to)) continue;
            try {
                // A no-op when the directory exists. A fresh install may not have it yet.
                Files.createDirectories(to.getParent());
                // Without options the move fails if the target exists, which the check above rules
                // out.
                Files.move(from, to);
                LOGGER.info("[DravoVik] Moved {} to {}", from, to);
            } catch (IOException exception) {
                // Not fatal - the defaults are generated instead.
                LOGGER.warn("[DravoVik] Could not move {} to {}: {}",
                        from, to, exception.getMessage());
            }
        }
    }

    /**
     * Never throws. A missing file is not an error, and IO failures are only logged.
     */
    private static void deleteQuietly(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException exception) {
            LOGGER.warn("[DravoVik] Could not remove {}: {}", path, exception.getMessage());
        }
    }

    /**
     * (Re)load every config file from disk and apply the post-load steps.
     */
    public static void reloadConfigs() {
        // JSON configs first, then the two ability configs, then the post-load steps that act on
        // the freshly loaded values.
        BarriersConfig.load();
        CustomBarriersConfig.load();
        AnchorBarriersConfig.load();
        BarrierSkillConfig.get().load();
        BarrierMagicConfig.get().load();
        settleAbilityConfigs();
    }

    /**
     * Runs before {@link ConfigRegistry#registerConfig}, so it describes what is on disk rather
     * than what is about to be written.
     */
    private static void noteLegacyMagicConfig() {
        // Both flags are reset so that a repeated call reflects only what is on disk now.
        magicConfigPredatesRebalance = false;
        magicConfigWasDoubled = false;
        try {
            Path path = new BarrierMagicConfig().getConfigPath();
            // No file yet means ManasCore writes the current defaults, so there is nothing to
            // correct.
            if (!Files.exists(path)) return;
            String text = Files.readString(path);
            // Any occurrence of "rescaled" in the file, including in a comment, marks it as
            // current.
            if (text.contains("rescaled")) return;
            magicConfigPredatesRebalance = true;
            magicConfigWasDoubled = text.contains("rebalanced");
        } catch (Exception ignored) {
            magicConfigPredatesRebalance = false;
        }
    }

    /**
     * The post-load steps for both ability configs, run after registration and again on every reload.
     * The rebalance is applied at most once.
     */
    private static void settleAbilityConfigs() {
        BarrierSkillConfig.get().migrateLegacySections();
        BarrierMagicConfig.get().dropRetiredKeys();
        if (magicConfigPredatesRebalance) {
            // Cleared before the call so that even a throwing rebalance is never attempted again
            // on reload.
            magicConfigPredatesRebalance = false;
            BarrierMagicConfig.get().rebalanceOnce(magicConfigWasDoubled);
            LOGGER.info("[DravoVik] dravovik-magic.toml: barrier magic health carried "
                    + "onto the current numbers, mastered cooldowns back under their unmastered ones.");
        }
    }

    /**
     * Server-lifecycle, command and player session subscriptions.
     */
    private static void registerLifecycle() {
        // Each server start reloads every config from disk and clears pulse state. This covers a
        // second world opened in the same process.
        LifecycleEvent.SERVER_BEFORE_START.register(server -> {
            reloadConfigs();
            BarrierPulseHandler.reset();
        });
        LifecycleEvent.SERVER_STARTED.register(DravoVik::onServerStarted);
        LifecycleEvent.SERVER_STOPPING.register(DravoVik::onServerStopping);

        CommandRegistrationEvent.EVENT.register((dispatcher, registry, selection) -> {
            BarrierCommand.register(dispatcher);
            BarrierDesignCommand.register(dispatcher);
        });

        // A command run by an operator (permission level 2) with a level is reported to BarrierEventHandler.
        CommandPerformEvent.EVENT.register(event -> {
            class_2168 source = event.getResults().getContext().getSource();
            if (source.method_9259(2) && source.method_9225() != null) {
                BarrierEventHandler.onOperatorCommand(source.method_9225());
            }
            // pass() lets the command proceed and leaves other listeners to run.
            return EventResult.pass();
        });

        PlayerEvent.PLAYER_JOIN.register(DravoVik::onPlayerJoin);
        PlayerEvent.PLAYER_QUIT.register(DravoVik::onPlayerLogout);
    }

    /** Hooks into Tensura's and ManasCore's skill/entity events and the mod's own barrier events. */
    private static void registerTensuraEvents() {
        TensuraSkillEvents.SKILL_GRIEF_PRE.register(BarrierEventHandler::onSkillGrief);
        TensuraEntityEvents.INSTANT_TRANSMISSION_EVENT.register(BarrierEventHandler::onSpatialMovement);
        TensuraEntityEvents.SPIRITUAL_HURT_EVENT.register(TensuraDamageBridgeHandler::onSpiritualHurt);
        TensuraEntityEvents.ENERGY_DRAIN_EVENT.register(TensuraDamageBridgeHandler::onEnergyDrain);
        EntityEvents.LIVING_EFFECT_ADDED.register(TensuraDamageBridgeHandler::onEffectAdded);
        SkillEvents.ACTIVATE_SKILL.register(DominionHandler::onActivateSkill);
        SkillEvents.ACTIVATE_SKILL.register(PrideHandler::onActivateSkill);
        SkillEvents.ACTIVATE_SKILL.register(ContainmentService::onActivateSkill);
        // Black Casing listens to both activation and toggling.
        SkillEvents.ACTIVATE_SKILL.register(BlackCasingService::onActivateSkill);
        SkillEvents.TOGGLE_SKILL.register(BlackCasingService::onToggleSkill);
        SkillEvents.ACTIVATE_SKILL.register(ModifierCombatHandler::onActivateSkill);
        BarrierEvents.CREATE.register(BarrierPulseHandler::onBarrierCreated);
        BarrierEvents.REMOVE.register(AnchorLifecycle::onBarrierRemoved);
        BarrierEvents.REMOVE.register(NuclearBombHandler::onBarrierRemoved);
    }

    /** A player joining gets a fresh snapshot of the barriers and their per-player state. */
    private static void onPlayerJoin(class_3222 player) {
        BarrierSync.syncTo(player);
        BarrierAttributes.sync(player);
        PresetModes.refreshAll(player);
        Net.toPlayer(player, GuideConfigPayload.snapshot());
        SuppressionHandler.onPlayerJoin(player);
        BarrierPulseHandler.onPlayerJoin(player);
        // Grant Barrier Arts on join when configured and the player may acquire it and lacks it.
        CustomBarriersConfig customConfig = CustomBarriersConfig.get();
        if (customConfig.enabled && customConfig.grantSkillOnJoin && CustomBarrierService.canAcquire(player)) {
            // Throws ClassCastException if the registered skill is not a BarrierArtsSkill.
            BarrierArtsSkill skill = (BarrierArtsSkill) BarrierSkills.BARRIER_ARTS.get();
            // Learning only when the skill is absent means rejoining never teaches it twice.
            if (SkillAPI.getSkillsFrom(player).getSkill(skill.getRegistryName()).isEmpty()) {
                SkillHelper.learnSkill(player, skill);
            }
        }
    }

    private static void onPlayerLogout(class_3222 player) {
        // Drops per-player sync and skill state so that a rejoin starts from the fresh snapshot in
        // onPlayerJoin.
        BarrierSync.forget(player);
        BarrierArtsSkill.forget(player.method_5667());
        BlackHoleFlightHandler.onLoggingOut(player);
        DominionHandler.onLoggingOut(player);
        // Stop every per-caster service keyed by the player's UUID.
        RhoAiasService.stop(player.method_5667());
        BarrierFloatService.stop(player.method_5667());
        ContainmentService.stop(player.method_5667());
        WornShellService.release(player.method_5667());
        DefensiveWallService.dismiss(player.method_5667());
        BlackCasingService.released(player.method_5667());
        if ((Object) player instanceof class_3222 caster) {
            SpellCircle.hide(caster);
        }
    }

    private static void onServerStarted(MinecraftServer server) {
        // Set on start and cleared again at the end of onServerStopping.
        BarrierManager.setServer(server);
        // Runs after the server is handed to BarrierManager. The cached sync is invalidated last.
        AnchorChunkTickets.restore(server);
        BarrierSync.invalidate();
    }

    private static void onServerStopping(MinecraftServer server) {
        // Handlers that touch live entities or the server run first; the pure state resets follow.
        BarrierPulseHandler.discardAllProxies(server);
        SuppressionHandler.restoreAll(server);
        BlackHoleFlightHandler.restoreAll(server);
        CoreFieldHandler.restoreAll(server);
        DominionHandler.restoreAll(server);
        DomainHandler.restoreAll(server);
        ArroganzHandler.reset();
        BattlefieldHandler.restoreAll(server);
        VeilHandler.restoreAll(server);
        DeepSleepHandler.restoreAll(server);
        LastChanceHandler.restoreAll(server);
        IndestructibleWallHandler.restoreAll(server);
        TakeoverHandler.reset();
        ReflectorHandler.reset();
        AccelerationHandler.restoreAll(server);
        FullCounterHandler.reset();
        RhoAiasService.reset();
        EnvyHandler.reset();
        SoulConsumeHandler.reset();
        MurdererHandler.reset();
        PrideHandler.reset();
        BarrierFloatService.reset();
        ContainmentService.reset();
        WornShellService.reset();
        DefensiveWallService.reset();
        BlackCasingService.reset();
        SpellCircle.reset();
        BarrierEventHandler.resetRuntimeState();

        // Cleared only after every restore and reset above has run. BarrierPulseHandler is reset
        // once more after this, as it is on SERVER_BEFORE_START.
        BarrierManager.setServer(null);
        BarrierPulseHandler.reset();
    }
}
