package com.zoho.zos.commons.storage;

import java.io.IOException;
import java.io.InputStream;

/**
 * ZOSInputStream over a stream opened by the DFS classes loaded through JCL. Every call that
 * reaches the wrapped stream runs with the DFS class loader as the thread's context loader, and
 * the previous loader is put back afterwards.
 */
public class JclZOSInputStream extends ZOSInputStream {

    public JclZOSInputStream(InputStream inputStream, boolean computeMD5) {
        super(inputStream, computeMD5);
    }

    public int read() throws IOException {
        JclDfsContextSession session = new JclDfsContextSession();
        try {
            session.init();
            return super.read();
        } finally {
            session.end();
        }
    }

    public int read(byte[] b, int off, int len) throws IOException {
        JclDfsContextSession session = new JclDfsContextSession();
        try {
            session.init();
            return super.read(b, off, len);
        } finally {
            session.end();
        }
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public long skip(long n) throws IOException {
        JclDfsContextSession session = new JclDfsContextSession();
        try {
            session.init();
            return super.skip(n);
        } finally {
            session.end();
        }
    }

    public int available() throws IOException {
        JclDfsContextSession session = new JclDfsContextSession();
        try {
            session.init();
            return super.available();
        } finally {
            session.end();
        }
    }

    public void close() throws IOException {
        JclDfsContextSession session = new JclDfsContextSession();
        try {
            session.init();
            super.close();
        } finally {
            session.end();
        }
    }
}
