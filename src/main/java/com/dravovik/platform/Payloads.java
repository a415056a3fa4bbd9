/*
 * Gathers every custom payload type in one place, each paired with its stream codec and a handler.
 * Serverbound entries get the sending player and the decoded message and forward them to server
 * services. Clientbound entries get only the message and feed client caches or open screens. Each
 * loader reads these lists, registers each type with its codec, and invokes the handler when a
 * matching payload arrives, so this code needs no loader API.
 */
package com.dravovik.platform;

import com.dravovik.anchor.BarrierAnchorMenu;
import com.dravovik.client.BarrierEditorScreen;
import com.dravovik.client.ClientAllyList;
import com.dravovik.client.ClientBarrierCache;
import com.dravovik.client.ClientBarrierPreview;
import com.dravovik.client.ClientGuideConfig;
import com.dravovik.client.ClientVeilMates;
import com.dravovik.client.PresetBankScreen;
import com.dravovik.client.PresetImportScreen;
import com.dravovik.events.CustomBarrierService;
import com.dravovik.events.PresetBankService;
import com.dravovik.events.PresetShareService;
import com.dravovik.network.AllyActionPayload;
import com.dravovik.network.AllyListPayload;
import com.dravovik.network.AnchorDesignPayload;
import com.dravovik.network.BarrierRipplePayload;
import com.dravovik.network.BarrierSyncPayload;
import com.dravovik.network.ClearPreviewPayload;
import com.dravovik.network.GuideConfigPayload;
import com.dravovik.network.ImportPresetPayload;
import com.dravovik.network.OpenBarrierEditorPayload;
import com.dravovik.network.PresetBankActionPayload;
import com.dravovik.network.PresetBankPayload;
import com.dravovik.network.PresetPreviewPayload;
import com.dravovik.network.SaveBarrierPresetPayload;
import com.dravovik.network.SharePresetPayload;
import com.dravovik.network.VeilMatesPayload;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.class_1703;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Loader-neutral payload registration: one ordered list each for C2S and S2C.
 * Handlers are {@link BiConsumer}/{@link Consumer}; each loader registers and invokes them.
 */
public final class Payloads {
    private Payloads() {}

    /** A client→server payload and its server-side handler. */
    public record ToServer<T extends class_8710>(
            class_8710.class_9154<T> type, class_9139<? super class_9129, T> codec, BiConsumer<class_3222, T> handler) {}

    /** A server→client payload and its client-side handler. */
    public record ToClient<T extends class_8710>(
            class_8710.class_9154<T> type, class_9139<? super class_9129, T> codec, Consumer<T> handler) {}

    /**
     * Builds a new immutable list on each call. Nothing is cached, so each call also makes fresh
     * ToServer records.
     */
    public static List<ToServer<?>> serverbound() {
        return List.of(
                new ToServer<>(SaveBarrierPresetPayload.TYPE, SaveBarrierPresetPayload.STREAM_CODEC,
                        (p, m) -> CustomBarrierService.savePreset(p, m.slot(), m.preset(), m.admin())),
                new ToServer<>(SharePresetPayload.TYPE, SharePresetPayload.STREAM_CODEC,
                        (p, m) -> PresetShareService.share(p, m.slot(), m.admin(), m.broadcast())),
                new ToServer<>(ImportPresetPayload.TYPE, ImportPresetPayload.STREAM_CODEC,
                        (p, m) -> PresetShareService.preview(p, m.code(), null, m.toBank())),
                new ToServer<>(PresetBankActionPayload.TYPE, PresetBankActionPayload.STREAM_CODEC,
                        (p, m) -> PresetBankService.handle(p, m)),
                new ToServer<>(AnchorDesignPayload.TYPE, AnchorDesignPayload.STREAM_CODEC,
                        (p, m) -> {
                            // The design is applied to whatever p.field_7512 holds at the time the
                            // packet arrives, not to a menu named in the payload.
                            class_1703 open = p.field_7512;
                            // If that holder is not a BarrierAnchorMenu, the payload is dropped
                            // without any reply.
                            if (open instanceof BarrierAnchorMenu menu) {
                                // Every decoded field is forwarded unchanged, so any range checks
                                // have to happen inside applyDesign.
                                menu.applyDesign(p, m.radius(), m.extents(), m.shape(), m.colors(),
                                        m.particles(), m.gridLines(), m.opacity(), m.modifiers(), m.modifierTargets());
                            }
                        }),
                new ToServer<>(AllyActionPayload.TYPE, AllyActionPayload.STREAM_CODEC,
                        (p, m) -> {
                            // The action runs first so that the snapshot built on the next line
                            // already includes its result.
                            CustomBarrierService.handleAllyAction(p, m.action(), m.name(), m.target());
                            // Sends the refreshed ally list back to the same player only. The
                            // client replaces its copy through ClientAllyList::accept, which is
                            // registered in clientbound().
                            Net.toPlayer(p, AllyListPayload.snapshot(p));
                        }));
    }

    /**
     * Client-side counterpart. VeilMatesPayload is unwrapped to its set before it reaches
     * ClientVeilMates, and ClearPreviewPayload ignores its contents and only triggers the clear.
     */
    public static List<ToClient<?>> clientbound() {
        return List.of(
                new ToClient<>(AllyListPayload.TYPE, AllyListPayload.STREAM_CODEC, ClientAllyList::accept),
                new ToClient<>(OpenBarrierEditorPayload.TYPE, OpenBarrierEditorPayload.STREAM_CODEC,
                        BarrierEditorScreen::open),
                new ToClient<>(GuideConfigPayload.TYPE, GuideConfigPayload.STREAM_CODEC, ClientGuideConfig::accept),
                new ToClient<>(BarrierSyncPayload.TYPE, BarrierSyncPayload.STREAM_CODEC, ClientBarrierCache::accept),
                new ToClient<>(VeilMatesPayload.TYPE, VeilMatesPayload.STREAM_CODEC,
                        m -> ClientVeilMates.accept(m.mates())),
                new ToClient<>(BarrierRipplePayload.TYPE, BarrierRipplePayload.STREAM_CODEC,
                        ClientBarrierCache::addRipple),
                new ToClient<>(PresetPreviewPayload.TYPE, PresetPreviewPayload.STREAM_CODEC,
                        PresetImportScreen::open),
                new ToClient<>(PresetBankPayload.TYPE, PresetBankPayload.STREAM_CODEC,
                        PresetBankScreen::open),
                new ToClient<>(ClearPreviewPayload.TYPE, ClearPreviewPayload.STREAM_CODEC,
                        m -> ClientBarrierPreview.clear()));
    }
}
