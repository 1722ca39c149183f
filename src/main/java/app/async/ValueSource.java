package app.async;

/** Supplies a value, possibly waiting until it is available. */
public interface ValueSource<T> {
    T get();
}
