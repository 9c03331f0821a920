// Stand-in for Flutter's embedding (a host program that no registry here serves): carries calls
// between the Dart side and the handlers set on named channels.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** The Dart side's way in: delivers call on channel; a channel with no handler answers notImplemented. */
    void send(String channel, MethodCall call, MethodChannel.Result result);
}
