// Stand-in for ML Kit's TextRecognizer, which no registry here serves. It hands the work on to
// Debian's tesseract (packages tesseract-ocr, tesseract-ocr-chi-sim): the image is written as a
// PNG and read with `tesseract <png> stdout -l chi_sim+eng tsv`, whose rows (level 2 block,
// 4 line, 5 word) become the blocks, lines and words of a Text.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class TextRecognizer {

    /**
     * ML Kit recognises text on the device, but this runs the tesseract program instead. Where
     * tesseract is not installed, ProcessBuilder.start throws IOException and the Task passes it
     * to failure listeners.
     */
    public Task<Text> process(InputImage image) {
        return Tasks.call(() -> recognize(image.getBitmapInternal()));
    }

    private static Text recognize(Bitmap bitmap) throws IOException, InterruptedException {
        File png = File.createTempFile("ocr", ".png");
        try {
            try (OutputStream out = new FileOutputStream(png)) {
                if (bitmap == null || !bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw new IOException("the image could not be written");
                }
            }
            Process process = new ProcessBuilder("tesseract", png.getPath(), "stdout", "-l", "chi_sim+eng", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            Text text = new Text();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                Text.TextBlock block = null;
                Text.Line line = null;
                String row;
                while ((row = reader.readLine()) != null) {
                    String[] cells = row.split("\t", -1);
                    if (cells.length < 12 || !cells[0].matches("\\d+")) {
                        continue;
                    }
                    int left = Integer.parseInt(cells[6]);
                    int top = Integer.parseInt(cells[7]);
                    // Tesseract gives left, top, width and height. Only blocks keep a box here,
                    // since Text.Line has none, unlike ML Kit, whose lines have getBoundingBox.
                    Rect box = new Rect(left, top, left + Integer.parseInt(cells[8]), top + Integer.parseInt(cells[9]));
                    String word = cells[11].trim();
                    switch (cells[0]) {
                        case "2":
                            block = new Text.TextBlock(box);
                            break;
                        case "4":
                            line = new Text.Line();
                            break;
                        case "5":
                            if (word.isEmpty() || block == null || line == null) {
                                break;
                            }
                            if (line.words.isEmpty()) {
                                if (block.lines.isEmpty()) {
                                    text.blocks.add(block);
                                }
                                block.lines.add(line);
                            }
                            line.words.add(word);
                            break;
                        default:
                            break;
                    }
                }
            }
            int exit = process.waitFor();
            if (exit != 0) {
                throw new IOException("tesseract exited with " + exit);
            }
            return text;
        } finally {
            png.delete();
        }
    }
}
