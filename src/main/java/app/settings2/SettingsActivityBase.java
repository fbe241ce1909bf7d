package app.settings2;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.t_2;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import compat.CompatActivity;
import compat.CompatDelegate;
import compat.DecorActionBar;

import java.io.Serializable;

/**
 * Base settings Activity, handling loading of the first screen and navigation.
 */
public abstract class SettingsActivityBase<P extends Enum<P> & SettingsPage>
    extends CompatActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {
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
    this.contentLayoutId = 2131492895;
    this.fragmentContainerId = R.id.settings2_fragment_container;
    this.rootTitleId = 2131820892;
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
          getSupportFragmentManager().E().a(fragmentClass);
      FragmentManager supportFragmentManager = getSupportFragmentManager();
      BackStackRecord fragmentTrans = new BackStackRecord(supportFragmentManager);
      fragmentTrans.d(fragmentContainerId, firstSettingsFragment);
      fragmentTrans.f(false);
    }

    // Show the home-as-up (back) button in the action bar.
    CompatDelegate appCompatDelegate = (CompatDelegate) getDelegate();
    appCompatDelegate.ensureSubDecor();
    DecorActionBar actionBar = appCompatDelegate.actionBar;
    // With no action bar, the up button is skipped.
    if (actionBar != null) {
      int displayOptions = actionBar.decorToolbar.getDisplayOptions();
      actionBar.displayHomeAsUpSet = true;
      // Bit 4 is cleared and then set, which leaves the other display options unchanged.
      actionBar.decorToolbar.setDisplayOptions(displayOptions & ~4 | 4);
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
    getSupportFragmentManager().l.a.add(new t_2.a_2(
      rootPageListener));
    super.onStart();
  }

  @Override
  public final void onStop() {
    getSupportFragmentManager().d0(rootPageListener);
    super.onStop();
  }

  @Override
  public final void s(Preference preference) {
    FragmentManager fragmentManager = getSupportFragmentManager();
    Fragment caller =
        fragmentManager.E().a(preference.n);
    if (preference.o == null) {
      // If there is an argument use it, otherwise create an empty one to avoid null exceptions
      // further down the code.
      preference.o = new Bundle();
    }
    // The argument Bundle is never null here because of the check above.
    caller.S(preference.o);

    BackStackRecord transaction = new BackStackRecord(fragmentManager);
    // Fade transition.
    transaction.f = 4099;
    transaction.d(fragmentContainerId, caller);
    if (!transaction.h) {
      throw new IllegalStateException(
          "This FragmentTransaction is not allowed to be added to the back stack.");
    }
    transaction.g = true;
    transaction.i = null;
    transaction.f(false);
    return;
  }

  /** Sets the title of the activity to match the one of the current screen, if applicable. */
  public final FragmentManager.FragmentLifecycleCallbacks rootPageListener =
      new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void a(Fragment topFragment) {
          // Fragments of other kinds show rootTitleId instead.
          if (topFragment instanceof SettingsFragmentBase) {
            setTitle(((SettingsFragmentBase) topFragment).getTitle());
          } else {
            setTitle(rootTitleId);
          }
        }
      };
}
