// Stand-in for androidx.databinding.DataBindingComponent (generated per app by the data-binding compiler, whose runtime
// is not served). The app's bindings use no component-provided adapters, so it declares nothing.
package androidx.databinding;

public interface DataBindingComponent {
}
