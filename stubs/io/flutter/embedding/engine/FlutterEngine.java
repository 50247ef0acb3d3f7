// Stand-in for the Flutter embedding, which no registry serves: an engine that runs no Dart, only
// holds the DartExecutor through which the channels pass.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * Needs no Context, unlike Flutter's FlutterEngine.
 */
public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
