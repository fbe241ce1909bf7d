/*
 * Connects the data binding runtime to the generated binding for the capture screen, going from a
 * layout resource and its root view tag. The static map turns a layout resource id into a small
 * internal index. Both getDataBinder overloads look up that index, require a tag on the root (the
 * first root in the array form) and build CaptureActivityBindingImpl only when the tag matches the
 * expected string. getLayoutId does the same match in reverse, from tag to layout.
 * collectDependencies supplies the mappers of the other binding modules.
 */
package com.sysator.aicapture;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.capture.binding2.CaptureActivityBindingImpl;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * An unknown layout id reads back as the default 0, which both getDataBinder overloads treat
     * as not handled here and answer with null.
     */
    public static final SparseIntArray layoutIdMap = new SparseIntArray(1);

    static {
        layoutIdMap.put(R.layout.activity_capture, 1);
    }

    @Override
    public final List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> mappers = new ArrayList<>(2);
        mappers.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        mappers.add(new com.sysator.androidp.DataBinderMapperImpl());
        return mappers;
    }

    @Override
    public final ViewDataBinding getDataBinder(DataBindingComponent component, View v, int layout) {
        // Only the capture layout maps to 1, and then only the tag decides between a binding and
        // an exception.
        int layoutId = layoutIdMap.get(layout);
        if (layoutId > 0) {
            Object tag = v.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            if (layoutId == 1) {
                if ("layout/activity_capture_0".equals(tag)) {
                    return new CaptureActivityBindingImpl(component, new View[]{v});
                }
                throw new IllegalArgumentException("The tag for activity_capture is invalid. Received: " + tag);
            }
        }
        return null;
    }

    @Override
    public final ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layout) {
        // An empty root array returns null before any lookup, so views[0] below is never read out
        // of range.
        if (views.length == 0) {
            return null;
        }
        int layoutId = layoutIdMap.get(layout);
        if (layoutId > 0) {
            Object tag = views[0].getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            if (layoutId == 1) {
                if ("layout/activity_capture_0".equals(tag)) {
                    return new CaptureActivityBindingImpl(component, views);
                }
                throw new IllegalArgumentException("The tag for activity_capture is invalid. Received: " + tag);
            }
        }
        return null;
    }

    @Override
    public final int getLayoutId(String tag) {
        // Any other tag, null included, gives 0, since equals is called on the literal.
        return "layout/activity_capture_0".equals(tag) ? R.layout.activity_capture : 0;
    }

    @Override
    public final String convertBrIdToString(int id) {
        // Only these two BR ids have names here; any other id gives null.
        return id == BR.viewModel ? "viewModel" : id == BR._all ? "_all" : null;
    }
}
