// Stand-in for Flutter's embedding (a host program that no registry here serves): the engine,
// reduced to the Dart executor that carries channel calls.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
