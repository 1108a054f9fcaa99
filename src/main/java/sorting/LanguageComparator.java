// The app's own order of language rows by their usage count ([6]): variant 3 lowest first, variant 4 highest first.
package sorting;

import java.util.Comparator;

public final class LanguageComparator implements Comparator<Object[]> {
    public final int variant;

    public LanguageComparator(int variant) { this.variant = variant; }

    @Override
    public int compare(Object[] first, Object[] second) {
        int ascending = Float.compare((Float) first[6], (Float) second[6]);
        return variant == 4 ? -ascending : ascending;
    }
}
