/*
 * Final unchecked exception extending FragmentException directly, forwarding the fragment and
 * message unchanged.
 */
package fragment.error;

import androidx.fragment.app.Fragment;

public final class FragmentCommitException extends FragmentException {

	public FragmentCommitException(Fragment fragment, String message) {
		super(fragment, message);

	}
}
