/*
 * Final unchecked exception that passes a fragment and message straight to FragmentException.
 */
package fragment.error;

import androidx.fragment.app.Fragment;

public final class FragmentAttachException extends FragmentException {

	public FragmentAttachException(Fragment fragment, String message) {
		super(fragment, message);
	}
}
