/*
 * Builds CreationExtras whose map starts as a copy of another instance's entries, empty by
 * default.
 */
package app.viewmodel;

import checks.Checks;

public final class MutableCreationExtras extends CreationExtras {
	public MutableCreationExtras() {
		this(CreationExtras.Empty.INSTANCE);
	}

	public MutableCreationExtras(CreationExtras initialExtras) {
		super();
		Checks.checkNotNull(initialExtras, "initialExtras");
		this.map.putAll(initialExtras.map);
	}
}
