package com.allalin.articlelibrary.data.callbacks;

/** Hands one result back to the caller; a Java interface so callers may also pass a lambda. */
public interface TWXCallbackWithResult<T> {
    /**
     * T is often nullable, as in Boolean?, so result may be null.
     */
    void callback(T result);
}
