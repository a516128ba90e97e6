/*
 * Stand-in for Flutter's MethodChannel: the Flutter host is not rebuilt here. The channel hands
 * each call to the handler its creator (the host) gives it.
 */
package io.flutter.plugin.common;

import java.util.function.BiConsumer;

public class MethodChannel {
    private final BiConsumer<String, Object> host;

    public MethodChannel(BiConsumer<String, Object> host) {
        this.host = host;
    }

    public void invokeMethod(String method, Object arguments) {
        host.accept(method, arguments);
    }
}
