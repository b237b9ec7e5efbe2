package com.zoho.zdfs.fs;

import java.io.InputStream;
import java.nio.channels.SeekableByteChannel;

/**
 * Stand-in for the distributed file system's seekable input stream, the type its reads return; it
 * is also the file system library's stream, so either cast of a read stream works.
 */
public class FSDataInputStream extends org.apache.hadoop.fs.FSDataInputStream {

	public FSDataInputStream(SeekableByteChannel channel) {
		super(channel);
	}

	public FSDataInputStream(InputStream in) {
		super(in);
	}
}
