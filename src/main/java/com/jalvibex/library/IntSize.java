/*
 * Immutable integer width and height pair with value equality, a hash mixing both dimensions, and
 * a "WxH" text form.
 */
package com.jalvibex.library;

public  class IntSize {

    private final int width;
    private final int height;

    public IntSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (this == o) {
            return true;
        }

        if (o instanceof IntSize) {
            IntSize otherIntSize = (IntSize) o;
            return width == otherIntSize.width && height == otherIntSize.height;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Width's 16-bit halves are swapped before the XOR, so 100x200 and 200x100 hash
        // differently: 200 ^ (100 << 16) versus 100 ^ (200 << 16).
        return height ^ (width >>> 16 | width << 16);
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
