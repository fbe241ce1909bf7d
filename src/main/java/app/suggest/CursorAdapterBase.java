/*
 * Holds two layout resource ids and an inflater for cursor adapter subclasses.
 */
package app.suggest;

import android.view.LayoutInflater;

public abstract class CursorAdapterBase extends CursorSourceWrapper {
  public int layoutId;
  public int secondaryLayoutId;
  public LayoutInflater inflater;
}
