// Stand-in for appcompat's AppCompatCheckBox: the platform CheckBox.
package i;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class b0_2 extends CheckBox {
    public b0_2(Context context, AttributeSet attrs) { super(context, attrs); }
}
