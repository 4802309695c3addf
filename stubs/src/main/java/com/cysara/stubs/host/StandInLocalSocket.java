/*
 * Stand-in for the device's local sockets (host): the host's LocalSocket has no native side, so
 * this shadow connects a RESERVED name to the Unix socket file of that name in the directory given
 * by the system property dpm.socket.dir (default /dev/socket, where init puts reserved sockets).
 */
package com.cysara.stubs.host;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class StandInLocalSocket {
    public static final String SOCKET_DIR = "dpm.socket.dir";

    private SocketChannel mChannel;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        if (endpoint.getNamespace() != LocalSocketAddress.Namespace.RESERVED) {
            throw new IOException("only reserved sockets are served on this host");
        }
        Path path = Path.of(System.getProperty(SOCKET_DIR, "/dev/socket"), endpoint.getName());
        SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            channel.connect(UnixDomainSocketAddress.of(path));
        } catch (IOException e) {
            channel.close();
            throw e;
        }
        mChannel = channel;
    }

    // The streams call the channel directly: Channels.newInputStream would make a write wait
    // behind a blocked read.
    @Implementation
    protected InputStream getInputStream() throws IOException {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return mChannel.read(ByteBuffer.wrap(b, off, len));
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                while (buffer.hasRemaining()) {
                    mChannel.write(buffer);
                }
            }
        };
    }

    @Implementation
    protected void close() throws IOException {
        if (mChannel != null) {
            mChannel.close();
        }
    }
}
