// Stand-in for the Flutter embedding's BinaryMessenger: the channel to the Dart side.
package io.flutter.plugin.common;

public interface BinaryMessenger {
}
