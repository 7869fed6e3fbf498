/*
 * Stands in for the Mac's picker, the host program on the other side of Pick's socket, which is not
 * here. Started as
 *
 *     java stubs/com/elrodex/picker/stubs/MacPicker.java [cancel|android] FILE...
 *
 * it listens on the socket file that ShadowLocalSocket connects to (a stale one is replaced) and
 * answers each request until it is stopped. Each request line is printed with its types and caller
 * decoded. With cancel or android it answers so. Otherwise each FILE is copied into a new folder
 * under /data/local/tmp/elrodex-pick/tmp, where the Mac's side puts picked files, each copy is named
 * to Pick, and the answer is done; with no file at all it is cancel.
 */
package com.elrodex.picker.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public class MacPicker {
    static final Path PICKED = Path.of("/data/local/tmp/elrodex-pick/tmp");

    public static void main(String[] args) throws IOException {
        // An answer of its own is the first argument; the files are all the rest.
        String fixed = args.length > 0 && (args[0].equals("cancel") || args[0].equals("android"))
                ? args[0] : null;
        List<String> files = Arrays.asList(args).subList(fixed == null ? 0 : 1, args.length);

        Path socket = Path.of(System.getProperty("java.io.tmpdir"), "elrodex-display");
        Files.deleteIfExists(socket);
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(socket));
            System.out.println("listening on " + socket);
            while (true) {
                try (SocketChannel peer = server.accept()) {
                    String line = new BufferedReader(new InputStreamReader(
                            Channels.newInputStream(peer), StandardCharsets.US_ASCII)).readLine();
                    if (line == null) continue;
                    System.out.println("asked: " + decoded(line));
                    String reply = answer(fixed, files);
                    System.out.print("answered:\n" + reply);
                    Channels.newOutputStream(peer).write(reply.getBytes(StandardCharsets.US_ASCII));
                } catch (IOException e) {
                    System.out.println("lost the asker: " + e);
                }
            }
        }
    }

    /** "pick <kind> <max> <taskId> <types> <who>", with the last two, base64 or "-", decoded. */
    static String decoded(String line) {
        String[] f = line.split(" ");
        for (int i = 4; i < f.length; i++) {
            if (!f[i].equals("-")) {
                f[i] = new String(Base64.getDecoder().decode(f[i]), StandardCharsets.UTF_8);
            }
        }
        return String.join(" ", f);
    }

    static String answer(String fixed, List<String> files) throws IOException {
        if (fixed != null) return "pick " + fixed + "\n";
        if (files.isEmpty()) return "pick cancel\n";
        Path folder = Files.createTempDirectory(Files.createDirectories(PICKED), "mac");
        StringBuilder reply = new StringBuilder();
        for (String name : files) {
            Path copy = Files.copy(Path.of(name), folder.resolve(Path.of(name).getFileName()));
            reply.append("pick file ").append(Base64.getEncoder().encodeToString(
                    copy.toString().getBytes(StandardCharsets.UTF_8))).append('\n');
        }
        return reply.append("pick done\n").toString();
    }
}
