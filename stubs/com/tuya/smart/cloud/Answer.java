// Stand-in for the home SDK's cloud: runs a request against the in-memory cloud and hands its
// result, or its error code and message, to the caller's callback.
package com.tuya.smart.cloud;

import com.tuya.smart.sdk.api.IResultCallback;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class Answer {

    private Answer() {
    }

    /**
     * Everything runs on the calling thread before with returns, unlike the home SDK, whose cloud
     * callbacks come later.
     */
    public static <T> void with(Supplier<T> request, Consumer<T> onSuccess, BiConsumer<String, String> onError) {
        T result;
        try {
            result = request.get();
        } catch (CloudException e) {
            onError.accept(e.getCode(), e.getMessage());
            return;
        }
        onSuccess.accept(result);
    }

    public static void with(Runnable request, Runnable onSuccess, BiConsumer<String, String> onError) {
        with(() -> {
            request.run();
            return null;
        }, result -> onSuccess.run(), onError);
    }

    public static void with(Runnable request, IResultCallback callback) {
        with(request, callback::onSuccess, callback::onError);
    }
}
