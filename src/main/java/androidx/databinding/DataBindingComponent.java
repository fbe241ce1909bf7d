package androidx.databinding;

/** The binding adapters' instances; the capture layout's bindings use static adapters only. */
public interface DataBindingComponent {
}
