// Stand-in for the renamed constraintlayout ConstraintSet: the real ConstraintSet, with clone under the name copyFrom.
package constraint;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

public final class ConstraintRules extends ConstraintSet {
    public void copyFrom(ConstraintLayout layout) { clone(layout); }
}
