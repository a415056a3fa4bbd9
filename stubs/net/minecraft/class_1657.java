// Stand-in for Minecraft's Player (class_1657): profile, permission, game mode, abilities, inventory, messages.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import org.jetbrains.annotations.Nullable;

public abstract class class_1657 extends class_1309 {
    /** Critical-hit listeners: where the Fabric crit mixin injects. */
    public static final List<BiConsumer<class_1657, class_1297>> CRIT_HOOKS = new ArrayList<>();

    /** One message the player was shown: chat (system) or the action bar. */
    public record Message(class_2561 text, boolean actionBar) {
        @Override
        public String toString() {
            return (actionBar ? "[action bar] " : "") + text.getString();
        }
    }

    private final GameProfile profile;
    private final class_1656 abilities = new class_1656();
    private final class_1661 inventory = new class_1661(this);
    /** Every system and action-bar message shown to this player, oldest first. */
    public final List<Message> messages = new ArrayList<>();
    /** Operator level (0 = none, 2 = cheats / commands, 4 = owner). */
    public int permissionLevel;
    protected class_1934 gameMode = class_1934.field_9215;
    private int attackStrengthTicker = 100;
    /** containerMenu: the open menu (null when none is open). */
    @Nullable
    public class_1703 field_7512;

    protected class_1657(class_1937 level, GameProfile profile) {
        super(class_1299.field_6097, level);
        this.profile = profile;
    }

    public GameProfile method_7334() {
        return profile;
    }

    @Override
    public java.util.UUID method_5667() {
        return profile.getId();
    }

    @Override
    public class_2561 method_5477() {
        return class_2561.method_43470(profile.getName());
    }

    public boolean method_5687(int level) {
        return permissionLevel >= level;
    }

    // ---- game mode and abilities ----

    public boolean method_7337() {
        return gameMode == class_1934.field_9220;
    }

    @Override
    public boolean method_7325() {
        return gameMode == class_1934.field_9219;
    }

    /** hasInfiniteMaterials */
    public boolean method_56992() {
        return abilities.field_7477;
    }

    public class_1656 method_31549() {
        return abilities;
    }

    /** onUpdateAbilities: would send the abilities to the client; nothing to send here. */
    public void method_7355() {
    }

    public void method_23670() {
        fallFlying = false;
    }

    public class_1661 method_31548() {
        return inventory;
    }

    @Override
    public class_1799 method_5998(class_1268 hand) {
        return hand == class_1268.field_5808 ? inventory.method_7391() : super.method_5998(hand);
    }

    @Override
    public void method_6122(class_1268 hand, class_1799 stack) {
        if (hand == class_1268.field_5808) {
            inventory.method_5447(inventory.field_7545, stack);
        } else {
            super.method_6122(hand, stack);
        }
    }

    /** canInteractWithBlock: within reach (4.5) plus the given margin of the block's centre. */
    public boolean method_56093(class_2338 pos, double margin) {
        double reach = 4.5 + margin;
        return method_33571().method_1025(class_243.method_24953(pos)) < reach * reach;
    }

    // ---- messages ----

    @Override
    public void method_43496(class_2561 message) {
        messages.add(new Message(message, false));
    }

    /** displayClientMessage: the action bar when overlay is true, else chat. */
    public void method_7353(class_2561 message, boolean overlay) {
        messages.add(new Message(message, overlay));
    }

    public void method_17356(class_3414 sound, class_3419 source, float volume, float pitch) {
    }

    // ---- combat ----

    @Override
    protected boolean applyHurt(class_1282 source, float amount) {
        // Invulnerable (creative) players take only damage that bypasses invulnerability.
        if (abilities.field_7480 && !source.method_48789(class_8103.field_42242)) {
            return false;
        }
        return super.applyHurt(source, amount);
    }

    /** getAttackStrengthScale: charges over 10 ticks since the last swing. */
    public float method_7261(float partial) {
        return Math.min(1.0F, (attackStrengthTicker + partial) / 10.0F);
    }

    public void method_7350() {
        attackStrengthTicker = 0;
    }

    /** attack: attack damage scaled by charge; a falling, charged hit is a critical one. */
    public void method_7324(class_1297 target) {
        float scale = method_7261(0.5F);
        float damage = (float) method_45325(class_5134.field_23721) * (0.2F + scale * scale * 0.8F);
        boolean crit = scale > 0.9F && !method_24828() && method_18798().field_1351 < 0;
        method_7350();
        if (crit) {
            method_7277(target);
            damage *= 1.5F;
        }
        target.method_5643(level.method_48963().method_48802(this), damage);
    }

    /** crit: the listeners, as the crit mixin runs them. */
    public void method_7277(class_1297 target) {
        for (BiConsumer<class_1657, class_1297> hook : List.copyOf(CRIT_HOOKS)) {
            hook.accept(this, target);
        }
    }

    @Override
    public void method_5773() {
        super.method_5773();
        attackStrengthTicker++;
    }
}
