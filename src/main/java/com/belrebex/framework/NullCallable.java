/*
 * Returns null; getCloudSession submits it to yield an empty folder result.
 */
package com.belrebex.framework;

import java.util.concurrent.Callable;

public final class NullCallable implements Callable {
    @Override
    public final Object call() {
        return null;
    }
}
