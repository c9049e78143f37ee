// Stand-in for androidx data binding's DataBinderMapper, which no registry here serves: only the members the app calls.
// The app's bindings are plain view-lookup classes, so a mapper only lists the mappers it depends on.
package androidx.databinding;

import java.util.Collections;
import java.util.List;

public abstract class DataBinderMapper {

    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
