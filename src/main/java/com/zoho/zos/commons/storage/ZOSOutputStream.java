/*
 * Wraps a storage output stream so that written bytes are hashed with MD5, counted and optionally
 * gzip-compressed, then reports the outcome to a WriteListener on close. Writes flow through
 * md5Stream, then countingStream, then the gzip stream if any, then the raw stream, so the MD5 and
 * length cover uncompressed bytes. Any failed write sets writeError, which close uses to choose
 * between handleSuccess and handleFailure and, for overwrites, to leave the chain unclosed.
 */
package com.zoho.zos.commons.storage;

import com.zoho.dfs.commons.io.CountingGZIPOutputStream;
import com.zoho.dfs.commons.io.CountingOutputStream;
import com.zoho.dfs.commons.io.Md5OutputStream;
import com.zoho.zos.commons.CompressionType;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Optional;
import java.util.logging.Logger;

public class ZOSOutputStream extends OutputStream {

    private static final Logger LOG = Logger.getLogger(ZOSOutputStream.class.getName());

    private final OutputStream destinationStream;
    private final WriteListener writeListener;
    private final WriteOperation writeOperation;
    private final CountingOutputStream countingStream;
    /**
     * Set only for GZIP; its count gives the compressed size, and when it is null the two reported
     * sizes are equal.
     */
    private CountingGZIPOutputStream gzipStream;
    private final Md5OutputStream md5Stream;
    /**
     * Once set, it stays set, so close reports failure even if later writes succeed.
     */
    private boolean writeError = false;
    private volatile boolean destinationStreamAlreadyClosed = false;
    
    public ZOSOutputStream(final OutputStream rawStream,
                           final WriteListener writeListener,
                           final WriteOperation writeOperation,
                           final CompressionType compressionType) throws IOException{
        this.writeListener = writeListener;
        this.writeOperation = writeOperation;
        OutputStream outputStream = rawStream;
        if(compressionType == CompressionType.GZIP) {
            outputStream = gzipStream = CountingGZIPOutputStream.from(rawStream);
        }
        this.countingStream = new CountingOutputStream(outputStream);
        this.md5Stream = new Md5OutputStream(countingStream);
        this.destinationStream = md5Stream;
    }

    @Override
    public void write(int b) throws IOException {
        try{
            destinationStream.write(b);
        } catch(final IOException io) {
            writeError = true;
            throw io;
        }
    }

    @Override
    public void write(byte[] b) throws IOException {
        try{
            destinationStream.write(b);
        } catch(final IOException io){
            writeError = true;
            throw io;
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        try{
            destinationStream.write(b, off, len);
        } catch(final Exception t) {
            writeError = true;
            throw t;
        }
    }

    @Override
    public void flush() throws IOException {
        if(destinationStream != null) {
            destinationStream.flush();
        }
    }

    @Override
    public void close() throws IOException {
        if(destinationStream != null) {
            closeDestinationStream();
        }
        if (!writeError) {
            long compressedSize;
            long length;
            // Example: writing 1000 bytes without compression reports both length and compressed
            // size as 1000; with GZIP the length is still 1000, and the compressed size is
            // whatever the gzip stream counted after the close above flushed it.
            if(gzipStream != null) {
                compressedSize = gzipStream.compressedBytesCount();
                length = countingStream.count();
            } else {
                length = countingStream.count();
                compressedSize = length;
            }
            final String md5 = md5Stream.hexDigest();
            try{
                writeListener.handleSuccess(length,compressedSize,md5);
            }catch(final StorageException ze) {
                // close may only throw IOException, so a StorageException from the listener is
                // wrapped.
                throw new IOException(ze);
            }
        } else {
            LOG.warning("Some error occurred while writing the file to output stream");
            try {
                writeListener.handleFailure(Optional.empty());
            } catch (final StorageException ze) {
                throw new IOException(ze);
            }
        }
    }

    private void closeDestinationStream() throws IOException {
        if (destinationStream != null && !destinationStreamAlreadyClosed) {
            // On a failed overwrite the chain is left open, so this class never closes the raw
            // stream. The flag makes a second close skip re-closing, though the listener is still
            // called again.
            if (writeError && WriteOperation.OVERWRITE == writeOperation) {
                return;
            } else {
                this.destinationStream.close();
                this.destinationStreamAlreadyClosed = true;
            }
        }
    }
}
