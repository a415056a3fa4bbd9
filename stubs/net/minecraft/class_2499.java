// Stand-in for Minecraft's ListTag (class_2499): a list of tags of one type.
package net.minecraft;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class class_2499 extends AbstractList<class_2520> implements class_2520 {
    private final List<class_2520> list = new ArrayList<>();

    /** The id of the elements' type, 0 while empty. */
    public byte elementType() {
        return list.isEmpty() ? 0 : list.get(0).getId();
    }

    @Override
    public class_2520 get(int i) {
        return list.get(i);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public void add(int i, class_2520 tag) {
        checkType(tag, list.isEmpty());
        list.add(i, tag);
    }

    @Override
    public class_2520 set(int i, class_2520 tag) {
        // In this stub, replacing the only element can change the list's type; the game's ListTag
        // keeps its recorded type and throws for a different one.
        checkType(tag, list.size() == 1);
        return list.set(i, tag);
    }

    @Override
    public class_2520 remove(int i) {
        return list.remove(i);
    }

    private void checkType(class_2520 tag, boolean anyType) {
        if (tag == null) throw new NullPointerException();
        byte type = elementType();
        if (!anyType && tag.getId() != type) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        }
    }

    /** getCompound: an empty tag when absent or of another type. */
    public class_2487 method_10602(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof class_2487 c ? c : new class_2487();
    }

    /** getString: "" when absent. */
    public String method_10608(int i) {
        // Any element's text is returned here, but the game gives "" for an element that is not a
        // string.
        return i >= 0 && i < list.size() ? list.get(i).method_10714() : "";
    }

    @Override
    public byte getId() {
        return 9;
    }

    @Override
    public String method_10714() {
        return toString();
    }

    @Override
    public class_2499 copy() {
        class_2499 copy = new class_2499();
        for (class_2520 t : list) copy.list.add(t.copy());
        return copy;
    }
}
