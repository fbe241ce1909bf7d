/*
 * Creates ViewModels from initializers registered per class; only the extras-taking create works,
 * and the plain one always throws.
 */
package app.viewmodel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import checks.Checks;

public final class ViewModelFactory implements ViewModelProvider.Factory {
	public final ViewModelInitializer<?>[] initializers;

	public ViewModelFactory(ViewModelInitializer<?>... initializers) {
		Checks.checkNotNull(initializers, "initializers");
		this.initializers = initializers;
	}

	@Override
	public final ViewModel create(Class modelClass) {
		throw new UnsupportedOperationException("Factory.create(String) is unsupported.  This Factory requires `CreationExtras` to be passed into `create` method.");
	}

	@Override
	public final ViewModel create(Class modelClass, MutableCreationExtras extras) {
		ViewModel viewModel = null;
		// The loop never breaks, so with duplicate classes the last match wins. A match whose
		// result is not a ViewModel leaves null, which ends in IllegalArgumentException.
		for (ViewModelInitializer<?> initializer : initializers) {
			if (Checks.areEqual(initializer.clazz, modelClass)) {
				Object created = initializer.initializer.invoke(extras);
				viewModel = created instanceof ViewModel ? (ViewModel) created : null;
			}
		}
		if (viewModel == null) {
			throw new IllegalArgumentException("No initializer set for given class " + modelClass.getName());
		}
		return viewModel;
	}
}
