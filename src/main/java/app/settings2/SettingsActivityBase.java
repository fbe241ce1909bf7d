package app.settings2;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.sysator.aicapture.R;

import java.io.Serializable;

/**
 * Base settings Activity, handling loading of the first screen and navigation.
 */
public abstract class SettingsActivityBase<P extends Enum<P> & SettingsPage>
    extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {
  public final P defaultPage;
  public final int contentLayoutId;
  public final int fragmentContainerId;
  public final int rootTitleId;

  /**
   * Constructs an instance of the activity.
   *
   * @param defaultPage the default page specification to use for the initial screen.
   */
  public SettingsActivityBase(
      P defaultPage) {
    this.defaultPage = defaultPage;
    // The layout, container and title ids are fixed here, so subclasses only choose the default
    // page.
    this.contentLayoutId = R.layout.activity_settings;
    this.fragmentContainerId = R.id.settings2_fragment_container;
    this.rootTitleId = R.string.settings_title;
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(contentLayoutId);

    // Extract which is the root page screen to display from the intent extras.
    if (savedInstanceState == null) {
      // Check that the argument is a SettingsPage instance using the raw type.
      String fragmentClass;
      // Any SettingsPage is accepted, not only a P. A null or another type falls back to
      // defaultPage.
      Serializable argument = getIntent().getSerializableExtra("root_page");
      if (argument instanceof SettingsPage) {
        fragmentClass = ((SettingsPage) argument).getFragmentClassName();
      } else {
        fragmentClass = defaultPage.getFragmentClassName();
        if (argument != null) {
          // The argument is neither null nor of the correct type, warn the user.
          Log.w(
              "SettingsActivityBase",
              "Unexpected object type ("
                  + argument.getClass().getName()
                  + ")"
                  + " passed as root page specification => Expected an instance of "
                  + defaultPage.getClass().getName());
        }
      }

      // Display first settings page.
      Fragment firstSettingsFragment =
          getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), fragmentClass);
      FragmentManager supportFragmentManager = getSupportFragmentManager();
      supportFragmentManager.beginTransaction().replace(fragmentContainerId, firstSettingsFragment).commit();
    }

    // Show the home-as-up (back) button in the action bar.
    ActionBar actionBar = getSupportActionBar();
    // With no action bar, the up button is skipped.
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    // The up button acts as back, so it returns to the previous page while pages are on the back
    // stack.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public final void onStart() {
    // This is paired with onStop, and both use the rootPageListener field, so the listener is held
    // only while the activity is started.
    getSupportFragmentManager().registerFragmentLifecycleCallbacks(rootPageListener, false);
    super.onStart();
  }

  @Override
  public final void onStop() {
    getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(rootPageListener);
    super.onStop();
  }

  @Override
  public final boolean onPreferenceStartFragment(PreferenceFragmentCompat fragment, Preference preference) {
    FragmentManager fragmentManager = getSupportFragmentManager();
    Fragment caller =
        fragmentManager.getFragmentFactory().instantiate(getClassLoader(), preference.getFragment());
    // getExtras() creates an empty Bundle when the preference has none.
    caller.setArguments(preference.getExtras());

    // Fade transition.
    fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        .replace(fragmentContainerId, caller).addToBackStack(null).commit();
    return true;
  }

  /** Sets the title of the activity to match the one of the current screen, if applicable. */
  public final FragmentManager.FragmentLifecycleCallbacks rootPageListener =
      new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentViewCreated(FragmentManager fm, Fragment topFragment, View v, Bundle savedInstanceState) {
          // Fragments of other kinds show rootTitleId instead.
          if (topFragment instanceof SettingsFragmentBase) {
            setTitle(((SettingsFragmentBase) topFragment).getTitle());
          } else {
            setTitle(rootTitleId);
          }
        }
      };
}
