package org.apache.hadoop.fs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;

/**
 * Stand-in for the file system library's seekable input stream: reads a stored file through a
 * seekable channel, and seek moves the read position. A stream built over a plain InputStream
 * (such as gunzipped content) cannot seek.
 */
public class FSDataInputStream extends DataInputStream {

	private final SeekableByteChannel channel;

	public FSDataInputStream(SeekableByteChannel channel) {
		super(Channels.newInputStream(channel));
		this.channel = channel;
	}

	/**
	 * Any InputStream is accepted here and only seek fails, while Hadoop's constructor rejects
	 * non-Seekable streams with IllegalArgumentException.
	 */
	public FSDataInputStream(InputStream in) {
		super(in);
		this.channel = null;
	}

	public void seek(long pos) throws IOException {
		if (channel == null) {
			throw new IOException("Stream is not seekable");
		}
		channel.position(pos);
	}
}
