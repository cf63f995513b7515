package dev.myserver.launcher;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/** Запуск JavaFX один раз на JVM и выполнение кода в потоке FX для тестов. */
public final class Fx {

    private Fx() {
    }

    public static void start() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // уже запущен другим тестовым классом
        }
        // Закрытие последнего окна не должно останавливать FX для следующих тестов.
        Platform.setImplicitExit(false);
    }

    /** Выполняет задачу в потоке FX и пробрасывает её исключение. */
    public static <T> T call(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        try {
            return future.get(20, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            throw (Exception) e.getCause();
        }
    }
}
