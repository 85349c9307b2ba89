// Stand-in for Android's print spooler, a host part that is not rebuilt (Robolectric's PrintManager drops
// every job): print() runs the adapter as a spooler does, writing all pages into a file in the app's
// cache, and keeps the outcome for its caller to read; a job whose writing fails is left unfinished.
package com.obvilia.rewards.host;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.File;
import java.io.IOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(PrintManager.class)
public class ShadowPrintManager {
    /** The last job's page count (-1 before any layout), whether writing finished, and its file. */
    public static int pages = -1;
    public static boolean finished;
    public static File output;

    @Implementation protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        reset();
        output = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".pdf");
        adapter.onStart();
        adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                pages = info.getPageCount();
                try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(output, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_WRITE_ONLY)) {
                    adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, fd, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                        @Override public void onWriteFinished(PageRange[] written) { finished = true; }
                    });
                } catch (IOException error) {
                    System.err.println("Print spooler: " + error);
                }
            }
        }, new Bundle());
        adapter.onFinish();
        return null;
    }

    @Resetter public static void reset() {
        pages = -1;
        finished = false;
        output = null;
    }
}
