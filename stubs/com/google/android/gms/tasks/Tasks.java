// Stand-in for Play services' Tasks, which no registry here serves: starts work as a Task.
package com.google.android.gms.tasks;

import java.util.concurrent.Callable;

public final class Tasks {

    public static <TResult> Task<TResult> call(Callable<TResult> work) {
        return new Task<>(work);
    }
}
