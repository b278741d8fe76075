/* Stand-in for ML Kit's TextRecognition: no on-device model here, the recognizer answers the lines a test or run set with setLines (none by default). */
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TextRecognition {
    private static volatile List<String> lines = Collections.emptyList();

    public static void setLines(List<String> recognizedLines) {
        lines = new ArrayList<>(recognizedLines);
    }

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return image -> {
            List<Text.Line> found = new ArrayList<>();
            for (String line : lines) {
                found.add(new Text.Line(line));
            }
            List<Text.TextBlock> blocks = new ArrayList<>();
            if (!found.isEmpty()) {
                blocks.add(new Text.TextBlock(found));
            }
            return Tasks.forResult(new Text(blocks));
        };
    }
}
