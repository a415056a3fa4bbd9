// Stand-in for Minecraft's AbstractContainerMenu (class_1703): slots, data values, shift-click moves and buttons.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.Nullable;

public abstract class class_1703 {
    public final class_2371<class_1735> field_7761 = class_2371.method_10211();
    public final int field_7763;
    @Nullable
    private final class_3917<?> menuType;
    private final List<class_3913> dataSlots = new ArrayList<>();
    // The client's copy of this menu in the same process; method_7623 sends changes to it.
    @Nullable
    private class_1703 remote;

    protected class_1703(@Nullable class_3917<?> menuType, int containerId) {
        this.menuType = menuType;
        this.field_7763 = containerId;
    }

    public class_3917<?> method_17358() {
        if (menuType == null) throw new UnsupportedOperationException("Menu has no type");
        return menuType;
    }

    protected static void method_17359(class_1263 container, int minSize) {
        if (container.method_5439() < minSize) {
            throw new IllegalArgumentException("Container size " + container.method_5439() + " is smaller than expected " + minSize);
        }
    }

    protected static void method_17361(class_3913 data, int minCount) {
        if (data.method_17389() < minCount) {
            throw new IllegalArgumentException("Container data count " + data.method_17389() + " is smaller than expected " + minCount);
        }
    }

    protected class_1735 method_7621(class_1735 slot) {
        slot.field_7874 = field_7761.size();
        field_7761.add(slot);
        return slot;
    }

    protected void method_17360(class_3913 data) {
        dataSlots.add(data);
    }

    public abstract boolean method_7597(class_1657 player);

    public abstract class_1799 method_7601(class_1657 player, int index);

    public boolean method_7604(class_1657 player, int id) {
        return false;
    }

    /**
     * The game's menu has no such link; it sends changes to the client as packets.
     */
    public void setRemoteMenu(@Nullable class_1703 clientMenu) {
        this.remote = clientMenu;
        method_7623();
    }

    @Nullable
    class_1703 remoteMenu() {
        return remote;
    }

    // Copies slot contents and data values to the client's menu, as the game's sync does each tick.
    public void method_7623() {
        if (remote == null) return;
        for (int i = 0; i < field_7761.size() && i < remote.field_7761.size(); i++) {
            class_1735 mine = field_7761.get(i);
            class_1735 theirs = remote.field_7761.get(i);
            if (mine.field_7871 != theirs.field_7871) {
                theirs.field_7871.method_5447(theirs.method_34266(), mine.method_7677().method_7972());
            }
        }
        for (int d = 0; d < dataSlots.size() && d < remote.dataSlots.size(); d++) {
            class_3913 from = dataSlots.get(d);
            class_3913 to = remote.dataSlots.get(d);
            for (int i = 0; i < from.method_17389() && i < to.method_17389(); i++) {
                to.method_17391(i, from.method_17390(i));
            }
        }
    }

    // Moves as much of stack as fits into slots [start, end): first onto matching stacks, then into empty slots.
    protected boolean method_7616(class_1799 stack, int start, int end, boolean reverse) {
        boolean moved = false;
        // This stacking pass runs for any stack here. The game's method runs it only when the
        // stack is stackable.
        for (int n = 0; n < end - start && !stack.method_7960(); n++) {
            class_1735 slot = field_7761.get(reverse ? end - 1 - n : start + n);
            class_1799 existing = slot.method_7677();
            if (existing.method_7960() || !class_1799.method_31577(stack, existing)) continue;
            int room = slot.method_7676(existing) - existing.method_7947();
            if (room <= 0) continue;
            int amount = Math.min(room, stack.method_7947());
            existing.method_7933(amount);
            stack.method_7934(amount);
            slot.method_7668();
            moved = true;
        }
        // This pass goes on filling further empty slots. The game's method puts the rest into the
        // first empty slot that accepts it and then stops.
        for (int n = 0; n < end - start && !stack.method_7960(); n++) {
            class_1735 slot = field_7761.get(reverse ? end - 1 - n : start + n);
            if (slot.method_7681() || !slot.method_7680(stack)) continue;
            int amount = Math.min(slot.method_7676(stack), stack.method_7947());
            if (amount <= 0) continue;
            slot.method_53512(stack.method_7971(amount));
            moved = true;
        }
        return moved;
    }
}
