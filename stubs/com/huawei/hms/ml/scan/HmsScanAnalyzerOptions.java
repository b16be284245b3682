/*
 * Stand-in for Huawei Scan Kit's HmsScanAnalyzerOptions (not served). The app asks only for QR
 * codes, which is all the stand-in's scanner decodes, so the options carry nothing.
 */
package com.huawei.hms.ml.scan;

public class HmsScanAnalyzerOptions {
    private HmsScanAnalyzerOptions() {
    }

    public static class Creator {
        public Creator setHmsScanTypes(int type, int... moreTypes) {
            return this;
        }

        public Creator setPhotoMode(boolean photoMode) {
            return this;
        }

        public HmsScanAnalyzerOptions create() {
            return new HmsScanAnalyzerOptions();
        }
    }
}
