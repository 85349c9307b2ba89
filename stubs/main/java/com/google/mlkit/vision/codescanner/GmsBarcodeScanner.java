// Stand-in for ML Kit's code scanner, a camera behind Play services that is not rebuilt: startScan()
// returns a Task that stays pending until whoever plays the camera (a test, or the start's page) takes
// pending() and completes it with a Barcode, as cancelled or as failed. Nothing else completes a scan.
package com.google.mlkit.vision.codescanner;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;

public class GmsBarcodeScanner {
    private static volatile Task<Barcode> latest;

    public Task<Barcode> startScan() { return latest = new Task<>(); }

    /** The scan that waits for the camera, or null when none does. */
    public static Task<Barcode> pending() {
        Task<Barcode> scan = latest;
        return scan == null || scan.isComplete() ? null : scan;
    }
}
