/*
 * Final unchecked exception under FragmentLifecycleException that adds nothing beyond forwarding
 * the fragment and message.
 */
package fragment.error;

import androidx.fragment.app.Fragment;

public final class FragmentStateLossException extends FragmentLifecycleException {

	public FragmentStateLossException(Fragment fragment, String message) {
		super(fragment, message);

	}
}
