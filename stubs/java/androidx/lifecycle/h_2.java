/* Replacement for the renamed AndroidX Lifecycle.State. */
package androidx.lifecycle;

public enum h_2 {
  DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED
}
