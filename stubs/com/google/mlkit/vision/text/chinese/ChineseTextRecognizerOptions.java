// Stand-in for ML Kit's Chinese text recognizer options, which no registry here serves.
package com.google.mlkit.vision.text.chinese;

public class ChineseTextRecognizerOptions {

    public static class Builder {
        public ChineseTextRecognizerOptions build() {
            return new ChineseTextRecognizerOptions();
        }
    }
}
