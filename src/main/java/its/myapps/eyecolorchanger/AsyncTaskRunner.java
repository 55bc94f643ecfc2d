/*
 * Runs Callable tasks one at a time on a background thread and hands each result to its callback
 * on the main thread. A task that throws is logged, and its callback still runs, with null as the
 * result.
 */
package its.myapps.eyecolorchanger;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncTaskRunner {
    /**
     * One thread serves every execute call, so tasks queue and run in the order they were
     * submitted.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Handler mainHandler = new Handler(Looper.getMainLooper());

    private void runTask(Callable task, ResultCallback callback) {

        Object result = null;
        try {
            result = task.call();
        } catch (Exception e) {
            e.printStackTrace();
        }
        final Object finalResult = result;
        mainHandler.post(() -> deliverResult(callback, finalResult));
    }

    private static void deliverResult(ResultCallback callback, Object result) {
        callback.onResult(result);
    }

    public <T> void execute(Callable<T> task,
                            ResultCallback<T> callback) {

        executor.execute(() -> runTask(task, callback));
    }


    public interface ResultCallback<T> {
        void onResult(T result);
    }
}
