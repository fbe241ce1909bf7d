/*
 * Final unchecked exception under FragmentLifecycleException; its constructor only forwards the
 * fragment and message.
 */
package fragment.error;

import androidx.fragment.app.Fragment;

public final class FragmentBackStackException extends FragmentLifecycleException {

	public FragmentBackStackException(Fragment fragment, String message) {
		super(fragment, message);

	}
}
