// Stand-in: androidx.databinding:viewbinding is not served here; Balloon's own layout bindings
// implement this interface.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
