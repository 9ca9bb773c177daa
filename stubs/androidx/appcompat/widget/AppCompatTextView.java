// Stand-in for appcompat's AppCompatTextView, not the library: appcompat is served only as an AAR, not as a usable jar.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A plain TextView; the two-argument constructor is the one layout inflation uses. */
public class AppCompatTextView extends TextView {
    public AppCompatTextView(Context context) {
        super(context);
    }

    public AppCompatTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
