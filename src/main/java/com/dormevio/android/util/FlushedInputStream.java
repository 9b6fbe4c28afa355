package com.dormevio.android.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream whose skip() skips all that it is asked to unless the stream ends, so that
 * BitmapFactory can decode images that arrive slowly.
 */
public class FlushedInputStream extends FilterInputStream {
	public FlushedInputStream(InputStream inputStream) {
		super(inputStream);
	}

	@Override
	public long skip(long n) throws IOException {
		long totalBytesSkipped = 0L;
		while (totalBytesSkipped < n) {
			long bytesSkipped = in.skip(n - totalBytesSkipped);
			// The wrapped skip may return 0 before the end. Reading one byte tells a stall from
			// the end. Only at the end of the stream can the total fall short of n.
			if (bytesSkipped == 0L) {
				if (read() < 0) break;
				bytesSkipped = 1;
			}
			totalBytesSkipped += bytesSkipped;
		}
		return totalBytesSkipped;
	}
}
