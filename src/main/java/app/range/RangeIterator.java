/*
 * Iterator that steps from first toward last by step and hands out each value boxed as an Object.
 * Iteration ends only once the value equal to last has been returned.
 */
package app.range;

import java.util.Iterator;
import java.util.NoSuchElementException;

import z6.a_2;

public final class RangeIterator implements Iterator, a_2 {
    
    public boolean hasRemaining;
    public final int last;
    public int nextValue;
    public final int step;

    public RangeIterator( int first, int last, int step ) {
        
        this.step = step;
        this.last = last;
        // The sign of step sets the direction: 1..5 by 2 has values, while 5..1 by 1 starts
        // exhausted with nextValue set to last.
        hasRemaining = step > 0 ?
                first <= last : first >= last;
        nextValue = ! hasRemaining ?
                last : first;
    }
    @Override
    public boolean hasNext() {
        
        return hasRemaining;
    }
    @Override
    public Object next() {
        
        int value = nextValue;
        // Hitting last ends iteration: 1..5 by 2 yields 1, 3 and 5, and a further call finds 5
        // again with hasRemaining false, so it throws.
        if( value == last )
            if( hasRemaining )
                hasRemaining = false;
            else
                throw new NoSuchElementException();
        else {
            nextValue = value + step;
        }
        return value;
    }
    @Override
    public void remove() {

        throw new UnsupportedOperationException( "Operation is not supported for read-only collection" );
    }
}
