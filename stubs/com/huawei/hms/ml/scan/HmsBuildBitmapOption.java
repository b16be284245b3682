/*
 * Stand-in for Huawei Scan Kit's HmsBuildBitmapOption (not served): how a code image is built.
 */
package com.huawei.hms.ml.scan;

/**
 * Holds only the error-correction level; Scan Kit's also sets colors and margin.
 */
public class HmsBuildBitmapOption {
    public enum ErrorCorrectionLevel { L, M, Q, H }

    public final ErrorCorrectionLevel errorCorrectionLevel;

    private HmsBuildBitmapOption(ErrorCorrectionLevel errorCorrectionLevel) {
        this.errorCorrectionLevel = errorCorrectionLevel;
    }

    public static class Creator {
        private ErrorCorrectionLevel level = ErrorCorrectionLevel.M;

        public Creator setQRErrorCorrection(ErrorCorrectionLevel level) {
            this.level = level;
            return this;
        }

        public HmsBuildBitmapOption create() {
            return new HmsBuildBitmapOption(level);
        }
    }
}
