// Stand-in for Minecraft's NonNullList (class_2371): a list with no nulls, fixed-size lists fall back to a default.
package net.minecraft;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import org.jetbrains.annotations.Nullable;

/**
 * Has only the empty and filled factories; the game's NonNullList also builds lists from given
 * elements or with a set starting capacity.
 */
public class class_2371<E> extends AbstractList<E> {
    private final List<E> items;
    @Nullable
    private final E defaultValue;

    private class_2371(List<E> items, @Nullable E defaultValue) {
        this.items = items;
        this.defaultValue = defaultValue;
    }

    public static <E> class_2371<E> method_10211() {
        return new class_2371<>(new ArrayList<>(), null);
    }

    @SuppressWarnings("unchecked")
    public static <E> class_2371<E> method_10213(int size, E defaultValue) {
        Objects.requireNonNull(defaultValue);
        Object[] filled = new Object[size];
        Arrays.fill(filled, defaultValue);
        return new class_2371<>(Arrays.asList((E[]) filled), defaultValue);
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public E set(int index, E value) {
        return items.set(index, Objects.requireNonNull(value));
    }

    @Override
    public void add(int index, E value) {
        items.add(index, Objects.requireNonNull(value));
    }

    @Override
    public E remove(int index) {
        return items.remove(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void clear() {
        if (defaultValue == null) {
            items.clear();
        } else {
            for (int i = 0; i < items.size(); i++) items.set(i, defaultValue);
        }
    }
}
