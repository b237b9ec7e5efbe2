/*
 * Streams the chunks of a file read into one caller-supplied output stream: each consumeChunk call
 * copies its chunk in full, in call order, and read errors are rethrown unchanged.
 */
package com.zoho.zos.commons.fs;

import com.zoho.stratus.util.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

import org.apache.hadoop.dfs.FileReadListener;

public class FileReadListenerImpl implements FileReadListener {
    private static final Logger LOG = Logger.getLogger(FileReadListenerImpl.class.getName());

    private final OutputStream outputStream;

    public FileReadListenerImpl(OutputStream outputStream){
        this.outputStream = outputStream;
    }

    @Override
    public void consumeChunk(InputStream inputStream, String range, long rangeStart, long rangeEnd) throws IOException {
        LOG.info(() -> String.format("Consume chunk for range %s-%s", rangeStart, rangeEnd));
        // The chunk stream is closed even when the copy fails, while the shared output stream is
        // left open for its owner.
        try {
            Streams.transferTo(inputStream, outputStream);
        } finally {
            inputStream.close();
        }
    }

    @Override
    public void handleFileReadException(IOException e) throws IOException {
        throw e;
    }
}
