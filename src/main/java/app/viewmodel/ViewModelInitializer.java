/*
 * Pairs a ViewModel class with the creation function ViewModelFactory invokes when that class is
 * requested.
 */
package app.viewmodel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.x_2$d;

import functions.UnaryFunction;

public final class ViewModelInitializer<T extends ViewModel> {
	public final Class<T> clazz;
	public final UnaryFunction<CreationExtras, T> initializer;

	@SuppressWarnings("unchecked")
	public ViewModelInitializer(Class clazz) {
		// The raw Class argument is stored unchecked against T.
		this.clazz = clazz;
		// Every initializer shares the same default creation function.
		this.initializer = (UnaryFunction<CreationExtras, T>) (UnaryFunction) x_2$d.a;
	}
}
