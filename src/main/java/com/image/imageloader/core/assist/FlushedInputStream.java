/*
 * InputStream wrapper whose skip keeps going until n bytes are skipped or EOF is reached.
 */
package com.image.imageloader.core.assist;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FlushedInputStream extends FilterInputStream {

	public FlushedInputStream(InputStream inputStream) {
		super(inputStream);
	}

	@Override
	public long skip(long n) throws IOException {
		long totalBytesSkipped = 0;
		while (totalBytesSkipped < n) {
			long bytesSkipped = in.skip(n - totalBytesSkipped);
			// A zero skip is ambiguous, so one byte is read: -1 ends the loop at EOF, anything
			// else counts as one skipped byte.
			if (bytesSkipped == 0L  ) {
				  int b = read();
				  if (b < 0) {
					  break;  // we reached EOF
				  } else {
					  bytesSkipped = 1; // we read one byte
				  }
		   }
			totalBytesSkipped += bytesSkipped;
		}
		return totalBytesSkipped;
	}
}
