/*
 * Holds a ByteBuffer frame and two ints. The l3 constructor takes b from values.b() and c from
 * values.a(); the other constructor takes them from width and height.
 */
package com.jalvibex.library;

import java.nio.ByteBuffer;

public class a1_2 {
    public final ByteBuffer a;
    public final int b;
    public final int c;

    public a1_2(ByteBuffer frame, l3 values) {
        this.a = frame;
        b = values.b();
        c = values.a();
    }

    public a1_2(ByteBuffer frame, int width, int height) {
        this.a = frame;
        this.b = width;
        this.c = height;
    }
}
