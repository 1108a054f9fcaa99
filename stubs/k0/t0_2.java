// Stand-in for androidx.core's ViewGroup children iterator.
package k0;

import android.view.View;
import android.view.ViewGroup;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class t0_2 implements Iterator<View> {
    private final ViewGroup group;
    private int index;

    public t0_2(ViewGroup group, int start) { this.group = group; this.index = start; }

    @Override
    public boolean hasNext() { return index < group.getChildCount(); }

    @Override
    public View next() {
        View child = group.getChildAt(index++);
        if (child == null) throw new IndexOutOfBoundsException();
        return child;
    }

    @Override
    public void remove() { group.removeViewAt(--index); }
}
