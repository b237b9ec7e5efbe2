package org.apache.hadoop.dfs;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the distributed file system's chunked-read callback: each requested byte range
 * arrives as its own stream (the text is the range as asked, "start-end"), and a read failure is
 * handed to the listener, which may rethrow it.
 */
public interface FileReadListener {

	void consumeChunk(InputStream chunk, String range, long rangeStart, long rangeEnd) throws IOException;

	void handleFileReadException(IOException e) throws IOException;
}
