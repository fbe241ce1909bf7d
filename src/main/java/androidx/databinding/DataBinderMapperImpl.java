/*
 * Builds the merged mapper by adding the app module's generated mapper once, when the object is
 * constructed.
 */
package androidx.databinding;

/**
 * The app's mapper that DataBindingUtil creates: it merges the app module's mapper (and through it
 * the library mappers that one lists).
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.sysator.aicapture.DataBinderMapperImpl());
    }
}
