/*
 * A MutableLiveData that delivers a value only if it was set after the last delivery. setValue
 * raises one shared pending flag, and each observer is wrapped so that it lowers the flag
 * atomically before passing the value on. When several observers are registered, the first wrapper
 * to run gets the value and the others skip it.
 */
package com.selrodor.live.viewmodel.event;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Delivers each value once, to one observer, and not again when an observer comes back.
 */
public class SingleLiveEvent<T> extends MutableLiveData<T> {
    private final AtomicBoolean pending = new AtomicBoolean(false);

    @Override
    public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<? super T> observer) {
        super.observe(owner, value -> {
            // compareAndSet both tests and clears the flag in one step, so a value already
            // delivered is not delivered again when an observer re-subscribes.
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(value);
            }
        });
    }

    @Override
    public void setValue(T value) {
        // The flag is raised before super.setValue, because super dispatches to the wrappers
        // synchronously and they must already see it set.
        pending.set(true);
        super.setValue(value);
    }
}
