/*
 * Supplies the data binding framework with dependency mappers: collectDependencies returns the
 * base adapters library mapper and the mapper from com.potyvideo.library, so lookups can fall
 * through to them.
 */
package com.evtavia.stars;

import android.util.SparseIntArray;

import androidx.databinding.DataBinderMapper;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
   static {
      new SparseIntArray(0);
   }

   @Override
   public List<DataBinderMapper> collectDependencies() {
      // A new list is built on every call, sized for the two mappers it holds.
      ArrayList<DataBinderMapper> list = new ArrayList<>(2);
      list.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
      list.add(new com.potyvideo.library.DataBinderMapperImpl());
      return list;
   }
}
