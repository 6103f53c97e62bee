/*
 * Interface for objects that take an activity result's request code, result code and data.
 */
package books.reader.core.result;

import android.content.Intent;

/**
 * Receives the results that MainActivity.onActivityResult hands on.
 */
public interface ActivityResultHandler {
    void handleResult(int requestCode, int resultCode, Intent data);
}
