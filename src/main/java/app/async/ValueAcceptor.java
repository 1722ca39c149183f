/*
 * Callback that receives a single value of type T through accept.
 */
package app.async;

public interface ValueAcceptor<T> {
    void accept(T t);
}
