/*
 * Maps an index to its string; every index gives "#" plus its number, so 287 gives "#287".
 */
package io.avm.update;

/**
 * The client's strings are hidden in a table that is not part of this source. This stand-in holds
 * none of them and decodes nothing: it answers only a marker of each index, "#" + index.
 */
public final class StringTable {
    public static String get(int index) {
        return "#" + index;
    }
}
