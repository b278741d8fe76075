/*
 * Runs work one task at a time, in submission order, on a single background thread and hands
 * results back on the main thread through a Handler bound to the main Looper. getInstance returns
 * the instance that the private constructor stored in self.
 */
package ru.lornelix.client.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TaskRunner {
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private static TaskRunner self;

    public interface Callback<R> {
        void onComplete(R result);
    }

    private TaskRunner() {
        self = this;
    }

    public static TaskRunner getInstance() {
        if (self == null) return new TaskRunner();
        else return self;
    }

    public <R> void executeAsync(Callable<R> callable, Callback<R> callback) {
        executor.execute(() -> {
            try {
                // If call throws, the stack trace is printed and the callback never runs.
                final R result = callable.call();
                handler.post(() -> callback.onComplete(result));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
    public void executeAsync(Runnable runnable) {
        executor.execute(runnable);
    }
}
