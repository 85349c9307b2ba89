// Stand-in for the PDF renderer, a host part that is not rebuilt (Robolectric has none): pages draw on
// Robolectric's canvas, and the document writes, page by page, the text drawn on each.
package com.obvilia.rewards.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    @RealObject private PdfDocument real;
    private final StringBuilder text = new StringBuilder();

    @Implementation protected long nativeCreateDocument() { return 1; }

    /** Each page draws on a fresh canvas of Robolectric's, released when the page finishes. */
    @Implementation protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
        return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster", ReflectionHelpers.ClassParameter.from(long.class, 0L));
    }

    @Implementation protected void finishPage(PdfDocument.Page page) {
        ShadowCanvas canvas = Shadow.extract(page.getCanvas());
        text.append("page ").append(page.getInfo().getPageNumber()).append('\n');
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) text.append(canvas.getDrawnTextEvent(i).text).append('\n');
        reflector(Document.class, real).finishPage(page);
    }

    @Implementation protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        out.write(text.toString().getBytes(StandardCharsets.UTF_8));
    }

    @ForType(PdfDocument.class)
    interface Document { @Direct void finishPage(PdfDocument.Page page); }
}
