// Stand-in for AndExoPlayer's DataBinderMapperImpl, which no registry here serves: only the members the app calls.
// The AndExoPlayerView stand-in uses no data binding, so its mapper has nothing to add.
package com.potyvideo.library;

import androidx.databinding.DataBinderMapper;

public class DataBinderMapperImpl extends DataBinderMapper {

    public DataBinderMapperImpl() {
    }
}
