/*
 * Abstract unchecked layer between FragmentException and the back-stack and state-loss exception
 * subclasses.
 */
package fragment.error;

import androidx.fragment.app.Fragment;

public abstract class FragmentLifecycleException extends FragmentException {

	public FragmentLifecycleException(Fragment fragment, String message) {
		super(fragment, message);
	}
}
