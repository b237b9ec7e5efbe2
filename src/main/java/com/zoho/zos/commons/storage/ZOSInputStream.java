package com.zoho.zos.commons.storage;

import com.zoho.dfs.commons.io.CountingInputStream;
import com.zoho.dfs.commons.io.Md5InputStream;
import com.zoho.stratus.util.Closeables;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wrapper class over an InputStream (from Stratus) that counts the bytes read and optionally computes their md5 checksum
 */
public class ZOSInputStream extends InputStream {

    /**
     * Wrapper Stream which streams the bytes from Stratus
     */
    private CountingInputStream wrapperStream;

    /**
     * Creates a ZOSInputStream that wraps the contents of an InputStream and computes the md5 checksum of the contents, if enabled.
     * @param inputStream the wrapped input stream to be closed
     */
    public ZOSInputStream(InputStream inputStream) {
        // Defaults to computing the md5, so checksum() can be used.
        this(inputStream,true);
    }

    /**
     * Creates a ZOSInputStream that wraps the contents of an InputStream and computes the md5 checksum of the contents, if enabled.
     * @param inputStream the wrapped input stream to be closed
     * @param computeMD5 the decision to create a wrapper over the contents being read
     */
    public ZOSInputStream(InputStream inputStream,boolean computeMD5) {
        if(computeMD5) {
            // The md5 stream sits inside the counting stream, so every byte read is both counted
            // and hashed.
            this.wrapperStream = new CountingInputStream(new Md5InputStream(inputStream));
        } else {
            this.wrapperStream = new CountingInputStream(inputStream);
        }
    }

    /**
     * All reads go through the counting wrapper so that length() and checksum() see every byte.
     */
    public int read() throws IOException {
        return wrapperStream.read();
    }

    public int read(byte[] b) throws IOException {
        return wrapperStream.read(b);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return wrapperStream.read(b, off, len);
    }

    public long skip(long n) throws IOException {
        return wrapperStream.skip(n);
    }

    public int available() throws IOException {
        return wrapperStream.available();
    }

    /**
     * Closes the stream quietly along with all the underlying streams
     * @throws IOException
     */
    public void close() throws IOException {
        Closeables.closeQuietly(wrapperStream);
    }

    public synchronized void mark(int readlimit) {
        wrapperStream.mark(readlimit);
    }

    public synchronized void reset() throws IOException {
        wrapperStream.reset();
    }

    public boolean markSupported() {
        return wrapperStream.markSupported();
    }

    /**
     * Returns the wrapped input stream
     * @return the wrapped input stream
     */
    public InputStream source() {
        return wrapperStream.source();
    }

    /**
     * Returns the uncompressed length of the stream
     * @return the uncompressed length of the stream
     */
    public long length() {
        // Counts bytes read so far, so it equals the full length only once the stream has been
        // read to the end.
        return wrapperStream.count();
    }

    /**
     * Returns the md5 checksum of the contents that have been read already
     * @return the md5 checksum
     */
    public String checksum() {
        // This cast needs the wrapped stream to be the Md5InputStream, which holds only when built
        // with computeMD5 true.
        Md5InputStream md5Stream = (Md5InputStream)wrapperStream.source();
        return md5Stream.hexDigest();
    }
}
