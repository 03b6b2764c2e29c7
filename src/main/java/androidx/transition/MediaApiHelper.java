/*
 * Gives static access to Android media APIs: reading from a MediaParser input reader, building a
 * codec performance point, and creating media-metrics event builders. These methods keep no state
 * and pass their arguments through unchanged.
 */
package androidx.transition;

public final class MediaApiHelper {
  /**
   * The reader itself decides how many bytes land in buffer from offset onward, and any
   * IOException it throws propagates to the caller.
   */
  public static int read(
      android.media.MediaParser.InputReader
          inputReader,
      byte[] buffer,
      int offset,
      int readLength) throws java.io.IOException {
    return inputReader.read(buffer, offset, readLength);
  }

  public static long getLength(
      android.media.MediaParser.InputReader
          inputReader) {
    return inputReader.getLength();
  }

  public static android.media.MediaCodecInfo.VideoCapabilities.PerformancePoint
      newPerformancePoint(
        int width,
        int height,
        int frameRate) {
    return new android.media.MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
  }

  /**
   * An object that is not an InputReader makes the cast throw ClassCastException, while null
   * passes through as null.
   */
  public static android.media.MediaParser.InputReader asInputReader(java.lang.Object obj) {
    return (android.media.MediaParser.InputReader) obj;
  }

  public static android.media.metrics.PlaybackStateEvent.Builder newPlaybackStateEventBuilder() {
    return new android.media.metrics.PlaybackStateEvent.Builder();
  }

  public static android.media.metrics.TrackChangeEvent.Builder newTrackChangeEventBuilder(
      int trackType) {
    return new android.media.metrics.TrackChangeEvent.Builder(trackType);
  }

  public static void m_3() {
  }
}
