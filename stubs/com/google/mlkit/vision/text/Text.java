// Stand-in for ML Kit's Text, which no registry here serves: recognised text as blocks, each with
// its box on the image, of lines of words.
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Text {
    final List<TextBlock> blocks = new ArrayList<>();

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }

    public static class TextBlock {
        final Rect box;
        final List<Line> lines = new ArrayList<>();

        TextBlock(Rect box) {
            this.box = box;
        }

        public Rect getBoundingBox() {
            return box;
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line {
        final List<String> words = new ArrayList<>();

        /**
         * The words of the line; a space stands only between two Latin letters or digits, as
         * Chinese is written without one.
         */
        public String getText() {
            StringBuilder text = new StringBuilder();
            for (String word : words) {
                if (text.length() > 0 && isLatin(text.charAt(text.length() - 1)) && isLatin(word.charAt(0))) {
                    text.append(' ');
                }
                text.append(word);
            }
            return text.toString();
        }

        private static boolean isLatin(char c) {
            return c < 128 && Character.isLetterOrDigit(c);
        }
    }
}
