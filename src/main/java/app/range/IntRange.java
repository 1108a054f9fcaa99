/*
 * Closed integer range from first to last whose emptiness, equality and hash depend only on those
 * two bounds, so every empty range counts as equal to EMPTY.
 */
package app.range;

public final class IntRange extends IntProgression {
    
    public static final IntRange EMPTY = new IntRange(1, 0, 1);

    public IntRange( int first, int last, int step) {
        
        super(first, last, step);
    }
    @Override
    public boolean equals( Object other ) {
        
        // Two empty ranges are equal whatever their bounds, so 5..2 equals EMPTY (1..0); otherwise
        // first and last must both match, and step is never compared.
        if( other instanceof IntRange ) {
            if( ! isEmpty() || ! ( (IntRange) other ).isEmpty() ) {
                IntRange range = (IntRange) other;
                if( first != range.first )
                    return false;
                else if( last != range.last )
                    return false;
                else
                    return true;
            } else
                return true;
        } else
            return false;
    }
    @Override
    public int hashCode() {
        
        // All empty ranges hash to -1 to stay consistent with equals; a non-empty range such as
        // 2..3 hashes to 2*31+3 = 65.
        return isEmpty() ? -1 : first * 31 + last;
    }
    @Override
    public boolean isEmpty() {
        
        return first > last;
    }
    @Override
    public String toString() {
        
        return first + ".." + last;
    }
}
