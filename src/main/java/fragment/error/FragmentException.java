/*
 * Abstract unchecked base exception that keeps the given fragment in a public final field beside
 * its message.
 */
package fragment.error;

import androidx.fragment.app.Fragment;

public abstract class FragmentException extends RuntimeException {

	public final Fragment fragment;

	public FragmentException(Fragment fragment, String message) {
		super(message);
		this.fragment = fragment;
	}
}
