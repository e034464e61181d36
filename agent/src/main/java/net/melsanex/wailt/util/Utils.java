package net.melsanex.wailt.util;

import com.google.common.collect.Table;

import java.util.function.BiFunction;

public class Utils {

    /**
     * Like {@link java.util.Map#computeIfAbsent}, for a cell of a {@link Table}.
     */
    public static <R, C, V> V computeIfAbsent(Table<R, C, V> table, R row, C col, BiFunction<R, C, V> factory) {
        // A null from get counts as an absent cell; the factory runs only then, and its result is
        // stored before it is returned.
        V value = table.get(row, col);
        if (value == null) {
            value = factory.apply(row, col);
            table.put(row, col, value);
        }
        return value;
    }
}
