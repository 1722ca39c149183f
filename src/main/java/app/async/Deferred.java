package app.async;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.threading.BackgroundExecutor;

/**
 * Provides a synchronization point for several threads. The value producer thread calls {@link #complete(Object)}
 * while consumer threads either poll {@link #isDone()} or block on {@link #get()} until the value is filled.
 * When {@link #complete(Object)} is called the value is stored and the callbacks are handed to
 * {@link BackgroundExecutor}. Only the first call has an effect, any subsequent calls to {@link #complete(Object)}
 * are ignored.
 */
public class Deferred<T> implements ValueSource<T> {
    private T value;
    private final CountDownLatch readyLatch = new CountDownLatch(1);
    private Collection<ValueAcceptor<T>> callbackCollection;

    /**
     * Synchronized so that two racing calls cannot both pass the isDone check. The value is
     * written before the latch opens, so get() sees it as soon as await returns.
     */
    public synchronized void complete(final T value) {
        if (isDone()) {
            return;
        }

        this.value = value;
        readyLatch.countDown();
        if (callbackCollection != null) {
            BackgroundExecutor.execute(() -> {
                for (ValueAcceptor<T> valueAcceptor : callbackCollection) {
                    valueAcceptor.accept(value);
                }
                callbackCollection = null;
            });
        }
    }

    /**
     * Checks the latch without waiting. An interrupt is swallowed and the check retried, so the
     * caller's interrupt status is lost.
     */
    public boolean isDone() {
        while (true) {
            try {
                return readyLatch.await(0, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public T get() {
        // Blocks until complete() has run and retries on interrupt. It never returns before a
        // value, which may be null, is set.
        while (true) {
            try {
                readyLatch.await();
                return value;
            } catch (InterruptedException e) {
            }
        }
    }

}
