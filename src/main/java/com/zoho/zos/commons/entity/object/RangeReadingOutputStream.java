package com.zoho.zos.commons.entity.object;

import com.zoho.zos.sdk.application.exception.ZOSException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the requested byte range of an input stream to an output stream.
 */

public class RangeReadingOutputStream {
    private final OutputStream outputStream;
    private final InputStream inputStream;
    private final long rangeBegins;
    private final long rangeEnds;

    private long pos = 0;
    private long offset = 0; // Used as the current position when skipping is disabled.

    boolean skipFlag = true; // When false, the input stream is expected to be positioned already.

    public RangeReadingOutputStream(OutputStream outputStream, InputStream inputStream, long startRange, long endRange, long offset, boolean skipFlag) {
        this.outputStream = outputStream;
        this.inputStream = inputStream;
        this.rangeBegins = startRange;
        this.rangeEnds = endRange;
        this.offset = offset;
        this.skipFlag = skipFlag;
    }

    /**
     * Writes at most rangeEnds - pos + 1 bytes, fewer if the input ends first; for example, range
     * 10 to 19 writes 10 bytes. Neither stream is closed.
     */
    public void writeContentStream() throws ZOSException, IOException {
        if ((pos < rangeBegins) && skipFlag) {
            try {
                inputStream.skipNBytes(rangeBegins - pos);
            } catch (IOException e) {
                throw new ZOSException("Error while skipping bytes in input stream", e.getCause(), ZOSException.ErrorCode.SDK_INTERNAL_ERROR);
            }
            pos = rangeBegins;
        }
        if (pos > rangeEnds) {
            return;
        }

        // With skipping off, offset replaces pos, so the count runs from offset to rangeEnds.
        if (!skipFlag) pos = offset;

        long bytesToRead = rangeEnds - pos + 1;
        // Capped at 4096; a smaller range gets a buffer of exactly its size.
        int bufferSize = (int) Math.min(bytesToRead, 4096);

        byte[] buf = new byte[bufferSize];

        int n;
        long totalBytesRead = 0;

        while (totalBytesRead < bytesToRead) {
            // Read some bytes from the stream.
            int byteIndex = 0;
            // read may return fewer bytes than asked, so this fills the buffer unless the stream
            // ends.
            while (byteIndex < bufferSize && (n = inputStream.read(buf, byteIndex, bufferSize - byteIndex)) != -1) {
                byteIndex += n;
            }

            //Break if there are no more bytes in input stream.
            if (byteIndex == 0) break;

            // Increase the totalBytesRead and make sure it doesn't exceed the requested size range.
            totalBytesRead += byteIndex;
            if (totalBytesRead > bytesToRead) {
                // Trims the final write to the requested size. With bytesToRead 5000, the second
                // 4096-byte read brings the total to 8192, so only 5000 - 4096 = 904 bytes are
                // written.
                byteIndex = (int) (bytesToRead - (totalBytesRead - byteIndex));
            }

            // Write the bytes to the output stream.
            outputStream.write(buf, 0, byteIndex);
            // Break if the total bytes written is greater than the range size since the target size has been achieved.
            if (totalBytesRead >= bytesToRead) break;
        }
    }

}
