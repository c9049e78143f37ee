/*
 * Wraps another RequestBody and reports upload progress as a whole percentage while OkHttp writes
 * it. writeTo sends the delegate's bytes through a CountingSink. That sink adds each write's size
 * to a running total and divides it by the delegate's content length; for example, 500,000 of
 * 2,000,000 bytes gives 25.
 */
package com.brivania.networking.caller;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class ProgressRequestBody extends RequestBody {
    protected RequestBody mDelegate;
    protected Listener mListener;
    protected CountingSink mCountingSink;

    public ProgressRequestBody(RequestBody delegate, Listener listener) {
        mDelegate = delegate;
        mListener = listener;
    }

    @Override
    public MediaType contentType() {
        return mDelegate.contentType();
    }

    @Override
    public long contentLength() {
        try {
            return mDelegate.contentLength();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // A new counting sink for each writeTo restarts the count, so a body written again reports
        // from 0.
        mCountingSink = new CountingSink(sink);
        BufferedSink bufferedSink = Okio.buffer(mCountingSink);
        mDelegate.writeTo(bufferedSink);
        // Flushing pushes the last buffered bytes through the counting sink, so the final report
        // reaches 100 when the length is known.
        bufferedSink.flush();
    }

    public interface Listener {
        void onProgress(int progress);
    }

    protected final class CountingSink extends ForwardingSink {
        private long bytesWritten = 0;

        public CountingSink(Sink delegate) {
            super(delegate);
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);
            bytesWritten += byteCount;
            // Uses float math and then truncates, so 1 of 3 bytes gives 33.33, reported as 33. The
            // listener runs on the writing thread.
            mListener.onProgress((int) (100F * bytesWritten / contentLength()));
        }
    }
}
