/*
 * Stands in for the device's local sockets under Robolectric, where LocalSocket never connects. It
 * does for real only what Pick calls, over a Unix-domain socket. The JDK has no abstract namespace,
 * so an address's name is taken as a socket file in java.io.tmpdir: "elrodex-display" is
 * /tmp/elrodex-display, where MacPicker listens. Closing the socket ends a read waiting on it with
 * an IOException, as Pick's onDestroy expects.
 */
package com.elrodex.picker.stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    /** Set by connect, and closed by close from another thread. */
    private volatile SocketChannel channel;

    /** The socket file that stands for an abstract address's name. */
    public static Path fileOf(String name) {
        return Path.of(System.getProperty("java.io.tmpdir"), name);
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        channel = SocketChannel.open(UnixDomainSocketAddress.of(fileOf(endpoint.getName())));
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return Channels.newInputStream(channel);
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return Channels.newOutputStream(channel);
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) channel.close();
    }
}
