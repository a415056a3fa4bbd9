// Stand-in for Minecraft's BaseContainerBlockEntity (class_2624): a block entity whose item list is a container and a menu provider.
package net.minecraft;

public abstract class class_2624 extends class_2586 implements class_1263, class_3908 {
    protected class_2624(class_2591<?> type, class_2338 pos, class_2680 state) {
        super(type, pos, state);
    }

    protected abstract class_2561 method_17823();

    protected abstract class_2371<class_1799> method_11282();

    protected abstract void method_11281(class_2371<class_1799> items);

    protected abstract class_1703 method_5465(int containerId, class_1661 inventory);

    @Override
    public class_2561 method_5476() {
        return method_17823();
    }

    @Override
    public class_1703 method_5465(int containerId, class_1661 inventory, class_1657 player) {
        // The game first checks the container's lock and gives no menu when the player cannot open
        // it; this stub keeps no lock and always builds the menu.
        return method_5465(containerId, inventory);
    }

    @Override
    public boolean method_5442() {
        for (class_1799 stack : method_11282()) {
            if (!stack.method_7960()) return false;
        }
        return true;
    }

    @Override
    public class_1799 method_5438(int slot) {
        return method_11282().get(slot);
    }

    @Override
    public class_1799 method_5434(int slot, int amount) {
        class_1799 taken = class_1262.method_5430(method_11282(), slot, amount);
        if (!taken.method_7960()) method_5431();
        return taken;
    }

    @Override
    public class_1799 method_5441(int slot) {
        return class_1262.method_5428(method_11282(), slot);
    }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        method_11282().set(slot, stack);
        stack.method_58408(method_5444());
        method_5431();
    }

    @Override
    public boolean method_5443(class_1657 player) {
        return class_1263.method_49104(this, player);
    }

    @Override
    public void method_5448() {
        method_11282().clear();
    }
}
