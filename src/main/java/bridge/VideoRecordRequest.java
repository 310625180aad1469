/*
 * Immutable holder for video recording options, with value-based equals, hashCode and toString
 * over its three fields.
 */
package bridge;

// ════════════════════════════════════════════════════════════════
// 视频录制
// ════════════════════════════════════════════════════════════════

/**
 * 录制参数封装。
 */
public final class VideoRecordRequest {
    public final int maxDurationSec;
    public final boolean frontCamera;
    public final boolean compressed;

    public VideoRecordRequest(int maxDurationSec, boolean frontCamera, boolean compressed) {
        this.maxDurationSec = maxDurationSec;
        this.frontCamera = frontCamera;
        this.compressed = compressed;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The class is final, so the instanceof check accepts only other VideoRecordRequest
        // instances.
        if (!(o instanceof VideoRecordRequest)) {
            return false;
        }
        VideoRecordRequest other = (VideoRecordRequest) o;
        if (maxDurationSec != other.maxDurationSec) {
            return false;
        }
        if (frontCamera != other.frontCamera) {
            return false;
        }
        return compressed == other.compressed;
    }

    @Override
    public final int hashCode() {
        // Uses a 31-multiplier hash. With Boolean hashes of 1231 for true and 1237 for false, (10,
        // false, true) gives 310, then (1237+310)*31 = 47957, then 47957+1231 = 49188.
        int result = Integer.hashCode(maxDurationSec) * 31;
        result = (Boolean.hashCode(frontCamera) + result) * 31;
        return Boolean.hashCode(compressed) + result;
    }

    @Override
    public final String toString() {
        return "VideoRecordRequest(maxDurationSec=" + maxDurationSec + ", frontCamera=" + frontCamera
                + ", compressed=" + compressed + ")";
    }
}
