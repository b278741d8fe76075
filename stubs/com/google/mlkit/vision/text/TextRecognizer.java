/* Stand-in for ML Kit's TextRecognizer; passable to the moduleinstall calls. */
package com.google.mlkit.vision.text;

import com.google.android.gms.common.api.OptionalModuleApi;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

public interface TextRecognizer extends OptionalModuleApi {
    Task<Text> process(InputImage image);
}
