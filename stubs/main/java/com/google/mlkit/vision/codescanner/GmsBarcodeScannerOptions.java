// Stand-in for ML Kit's GmsBarcodeScannerOptions: the stand-in scanner reads any code the camera
// player hands it, so the options hold nothing.
package com.google.mlkit.vision.codescanner;

public class GmsBarcodeScannerOptions {
    public static class Builder {
        public Builder setBarcodeFormats(int format, int... more) { return this; }

        public Builder enableAutoZoom() { return this; }

        public GmsBarcodeScannerOptions build() { return new GmsBarcodeScannerOptions(); }
    }
}
