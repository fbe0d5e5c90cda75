/*
 * Stand-in for the line chart library's line data (obfuscated as s0.h_2): the x labels, the data
 * sets and the highest and lowest value over all of them.
 */
package s0;

import java.util.List;

public class h_2 {
    /**
     * The highest and the lowest value over all sets, as of the last i().
     */
    public float a, b;
    /**
     * The x labels.
     */
    public final List<String> i;
    private final List<i_2> sets;

    public h_2(List<String> labels, List<i_2> sets) {
        i = labels;
        this.sets = sets;
        i();
    }

    /**
     * Adds an x label.
     */
    public void b(String label) {
        i.add(label);
    }

    /**
     * Adds the entry to the set at index set.
     */
    public void a(g_2 entry, int set) {
        sets.get(set).entries.add(entry);
        i();
    }

    /**
     * Removes the set's entry at x index x, if it has one.
     */
    public void j(int x, int set) {
        sets.get(set).entries.removeIf(entry -> entry.c == x);
        i();
    }

    public i_2 d(int index) {
        return sets.get(index);
    }

    /**
     * The number of sets.
     */
    public int e() {
        return sets.size();
    }

    /**
     * The number of x labels.
     */
    public int h() {
        return i.size();
    }

    /**
     * Recomputes a and b; with no entries at all both are 0.
     */
    public void i() {
        float max = -Float.MAX_VALUE, min = Float.MAX_VALUE;
        for (i_2 set : sets) {
            for (g_2 entry : set.entries) {
                max = Math.max(max, entry.f());
                min = Math.min(min, entry.f());
            }
        }
        a = max < min ? 0f : max;
        b = max < min ? 0f : min;
    }
}
