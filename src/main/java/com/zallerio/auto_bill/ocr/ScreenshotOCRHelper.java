/*
 * Runs ML Kit Chinese text recognition on a Bitmap and returns one string of text blocks, ordered
 * top to bottom and left to right, each ending in a newline. The path of a JPEG copy of the image
 * is returned with it. takeScreenshot can supply the Bitmap by drawing a View through its drawing
 * cache. On success, the image is first written to img/ocr.jpeg under the cache directory when a
 * context is given, and then the blocks are sorted and joined. On failure, the exception goes
 * straight to OCRCallback.onFailure.
 */
package com.zallerio.auto_bill.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ScreenshotOCRHelper {

    // 截图核心方法
    public static Bitmap takeScreenshot(View view) {
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        // The cache bitmap is copied before the cache is disabled, because disabling it discards
        // the cached bitmap.
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);
        return bitmap;
    }

    // OCR识别并处理结果
    public static void recognizeText(Context context, Bitmap bitmap, final OCRCallback callback) {
        // A new recognizer client is created on every call.
        TextRecognizer recognizer = TextRecognition.getClient(new ChineseTextRecognizerOptions.Builder().build());
        InputImage image = InputImage.fromBitmap(bitmap, 0);

        recognizer.process(image)
                .addOnSuccessListener(visionText -> {
                    // With a null context, path stays empty and no file is written.
                    String path = "";
                    if (context != null) {
                        path = context.getCacheDir().getAbsolutePath() + "/img/ocr.jpeg";
                        File file = new File(path);
                        // An existing file is deleted before it is rewritten; the parent directory
                        // is created only when the file is absent.
                        if (file.exists()) {
                            file.delete();
                        } else if (!file.getParentFile().exists()) {
                            file.getParentFile().mkdirs();
                        }
                        try {
                            FileOutputStream out = new FileOutputStream(file);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                            out.close();
                        } catch (IOException e) {
                            // A failure to write the file escapes this listener and does not reach
                            // onFailure.
                            throw new RuntimeException(e);
                        }
                    }
                    processTextRecognitionResult(visionText, callback, path);
                })
                .addOnFailureListener(e -> {
                    callback.onFailure(e);
                });
    }

    // 处理识别结果
    private static void processTextRecognitionResult(Text text, final OCRCallback callback, final String path) {
        StringBuilder builder = new StringBuilder();
        List<Text.TextBlock> blocks = text.getTextBlocks();
        // With no block list, the callback is never called.
        if (blocks == null) return;
        List<Text.TextBlock> textBlocks = new ArrayList<>();
        textBlocks.addAll(blocks);
        // 默认应该为从上到下的排序
        textBlocks.sort(new Comparator<Text.TextBlock>() {
            @Override
            public int compare(Text.TextBlock textBlock, Text.TextBlock t1) {
                // Blocks whose tops differ by less than 10 pixels count as one row and are ordered
                // by left edge. For example, tops of 100 and 108 compare by left edge, while 100
                // and 115 compare by top.
                if (Math.abs(textBlock.getBoundingBox().top - t1.getBoundingBox().top) < 10) {
                    return textBlock.getBoundingBox().left - t1.getBoundingBox().left;
                }
                return textBlock.getBoundingBox().top - t1.getBoundingBox().top;
            }
        });
        for (Text.TextBlock block : textBlocks) {
            List<Text.Line> lines = block.getLines();
            for (Text.Line line : lines) {
                // Lines within one block are joined with no separator.
                builder.append(line.getText());
            }
            builder.append("\n");
        }
        callback.onSuccess(builder.toString(), path);
    }

    // OCR回调接口
    public interface OCRCallback {
        /**
         * path is empty when recognizeText received no context.
         */
        void onSuccess(String recognizedText, String path);

        void onFailure(Exception e);
    }

}
