// Stand-in for android-transcoder, which no registry here serves: only the members the app calls.
// Re-encoding video (MediaCodec decode, scale and encode) is not rebuilt here: every transcode
// reports failure on the main thread, and the output file is left untouched, so callers fall
// back to the original video.
package net.ypresto.androidtranscoder;

import android.os.Handler;
import android.os.Looper;

import java.io.FileDescriptor;

import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

public final class MediaTranscoder {
    private static final MediaTranscoder INSTANCE = new MediaTranscoder();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private MediaTranscoder() {
    }

    public static MediaTranscoder getInstance() {
        return INSTANCE;
    }

    public void transcodeVideo(FileDescriptor inFileDescriptor, String outPath,
                               MediaFormatStrategy outFormatStrategy, final Listener listener) {
        mainHandler.post(() -> listener.onTranscodeFailed(
                new UnsupportedOperationException("Video transcoding is not available in this build")));
    }

    public interface Listener {
        void onTranscodeProgress(double progress);

        void onTranscodeCompleted();

        void onTranscodeCanceled();

        void onTranscodeFailed(Exception exception);
    }
}
