/*
 * Copies part of an input stream to an output stream, at most 4096 bytes per writeContentStream
 * call, and keeps its position between calls so the caller can loop to read a range. With skipFlag
 * true, the first call skips forward to rangeBegins and pos counts bytes from the stream start.
 * With skipFlag false, the stream is taken as already positioned, and pos is reset from offset on
 * each call.
 */
package com.zoho.zos.commons.entity.object;

import com.zoho.zos.sdk.application.exception.ZOSException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RangeReadingOutputStream {

    private final OutputStream outputStream;
    private final InputStream inputStream;
    private final long rangeBegins;
    private final long rangeEnds;

    /**
     * pos is the absolute index of the next byte, checked against the inclusive rangeEnds.
     */
    private long pos = 0;
    private long nextStop = -1;
    private long offset = 0;
    private long contentLength = 0;
    boolean skipFlag = true;

    public RangeReadingOutputStream(OutputStream outputStream, InputStream inputStream, long startRange, long endRange, long offset, long contentLength, boolean skipFlag) {
        this.outputStream = outputStream;
        this.inputStream = inputStream;
        this.rangeBegins = startRange;
        this.rangeEnds = endRange;
        this.offset = offset;
        this.contentLength = contentLength;
        this.skipFlag = skipFlag;
    }

    /**
     * A call does nothing once pos passes rangeEnds. For range 0..9999, calls copy 4096, 4096 and
     * then min(4096, 9999-8192+1) = 1808 bytes; pos reaches 10000 and the next call returns at
     * once.
     */
    public void writeContentStream() throws ZOSException, IOException {
        if(pos < rangeBegins && skipFlag) {
            try {
                long remaining = rangeBegins - pos;
                while (remaining > 0) {
                    long skipped = inputStream.skip(remaining);
                    // skip may return 0 without being at end of stream, so one byte is read to
                    // either make progress or detect the end.
                    if (skipped <= 0) {
                        if (inputStream.read() == -1) {
                            break;
                        }
                        skipped = 1;
                    }
                    remaining -= skipped;
                }
            } catch (IOException e) {
                throw new ZOSException("Error while skipping bytes in input stream", e.getCause(), ZOSException.ErrorCode.SDK_INTERNAL_ERROR);
            }
            pos = rangeBegins;
        }

        if(pos > rangeEnds) {
            return;
        }

        if(!skipFlag) {
            pos = offset;
        }

        int totalBytesRead = 0;
        int bytesToRead = (int) Math.min(4096, rangeEnds - pos + 1);
        byte[] buf = new byte[bytesToRead];
        int length;
        // Keeps reading until this chunk's byte count is reached or the stream ends. A short read
        // only shrinks the chunk, and each part is written out as soon as it is read.
        while(totalBytesRead < bytesToRead && (length = inputStream.read(buf, 0, (bytesToRead - totalBytesRead))) != -1) {
            outputStream.write(buf, 0, length);
            totalBytesRead += length;
        }
        pos += totalBytesRead;
        offset += totalBytesRead;
    }
}
