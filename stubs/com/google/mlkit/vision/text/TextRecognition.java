// Stand-in for ML Kit's TextRecognition, which no registry here serves.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

public class TextRecognition {

    public static TextRecognizer getClient(ChineseTextRecognizerOptions options) {
        return new TextRecognizer();
    }
}
