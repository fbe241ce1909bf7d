/*
 * Has one method, which each page implements to name its fragment class.
 */
package app.settings2;

/** A page of the settings screen, opened by the name of its fragment class. */
public interface SettingsPage {
  String getFragmentClassName();
}
