// Stand-in for the data binding base adapters' DataBinderMapperImpl, which no registry here serves: only the members the app calls.
// That library declares no bindings, so its mapper has nothing to add.
package androidx.databinding.library.baseAdapters;

import androidx.databinding.DataBinderMapper;

public class DataBinderMapperImpl extends DataBinderMapper {

    public DataBinderMapperImpl() {
    }
}
