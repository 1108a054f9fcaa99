/*
 * Pairs a b4_2 header with a list of r5_2 items, both stored as given.
 */
package com.jalvibex.library;

import java.util.List;

public class a4_2 {
    public final b4_2 a;
    public final List<r5_2> b;

    public a4_2(b4_2 header, List<r5_2> items) {
        this.a = header;
        this.b = items;
    }
}
