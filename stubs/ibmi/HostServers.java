/*
 * Stand-in for an IBM i (AS/400) system's host servers, which cannot be had here: it speaks just enough of the
 * host-server protocol for the jt400 client to sign on and call programs. It runs the port mapper, the sign-on
 * server and the remote command server on loopback. The sign-on server accepts the user ID and password that it
 * is sent. The programs it holds are the names given to it; such a program returns each output and
 * input-output parameter with the bytes that the call sent for it. A call to any other program fails with
 * message CPF9811.
 */
package ibmi;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Usage: {@code HostServers PROGRAM...}; the port mapper listens on port 449 of the loopback address.
 */
public final class HostServers implements AutoCloseable {
    private static final Charset EBCDIC = Charset.forName("IBM037");
    private static final int CCSID = 37;
    private static final int VERSION = 0x00070400;

    private final Set<String> programs = new HashSet<>();
    private final ServerSocket portMapper;
    private final ServerSocket signon;
    private final ServerSocket command;

    public HostServers(final int portMapperPort, final Collection<String> programNames) throws IOException {
        for (final String name : programNames) {
            programs.add(name.toUpperCase());
        }
        final InetAddress loopback = InetAddress.getLoopbackAddress();
        portMapper = new ServerSocket(portMapperPort, 50, loopback);
        signon = new ServerSocket(0, 50, loopback);
        command = new ServerSocket(0, 50, loopback);
    }

    public static void main(final String[] args) throws Exception {
        final HostServers servers = new HostServers(449, Arrays.asList(args));
        System.out.println("IBM i host servers on loopback, port mapper on 449, programs " + servers.programs);
        servers.start();
        Thread.currentThread().join();
    }

    /**
     * Serves each server's connections, one after another, until {@link #close()}.
     */
    public void start() {
        serve(portMapper, 500, this::mapPort);
        serve(signon, 0, this::signon);
        serve(command, 0, this::remoteCommand);
    }

    @Override
    public void close() throws IOException {
        portMapper.close();
        signon.close();
        command.close();
    }

    private interface Session {
        void run(InputStream in, OutputStream out) throws IOException;
    }

    /**
     * Runs the session on each connection; a read that waits longer than the timeout (0: none) ends it.
     */
    private static void serve(final ServerSocket server, final int timeout, final Session session) {
        final Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    final Socket socket = server.accept();
                    final Thread connection = new Thread(() -> {
                        try (socket) {
                            socket.setSoTimeout(timeout);
                            session.run(socket.getInputStream(), socket.getOutputStream());
                        } catch (IOException e) {
                            // the client went away
                        }
                    });
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** The port mapper: the client names a service in ASCII, the answer is '+' and the service's port. */
    private void mapPort(final InputStream in, final OutputStream out) throws IOException {
        final StringBuilder name = new StringBuilder();
        int port = -1;
        try {
            while (port < 0) {
                final int c = in.read();
                if (c < 0) {
                    break;
                }
                name.append((char) c);
                if ("as-signon".equals(name.toString())) {
                    port = signon.getLocalPort();
                } else if ("as-rmtcmd".equals(name.toString())) {
                    port = command.getLocalPort();
                }
            }
        } catch (SocketTimeoutException e) {
            // an unknown service
        }
        out.write(ByteBuffer.allocate(5).put((byte) (port < 0 ? '-' : '+')).putInt(port).array());
        out.flush();
    }

    /** The sign-on server: exchange of attributes and the sign-on information. */
    private void signon(final InputStream in, final OutputStream out) throws IOException {
        for (byte[] request = readFrame(in); request != null; request = readFrame(in)) {
            final int id = u16(request, 18);
            if (id == 0x7003) {
                final ByteBuffer body = ByteBuffer.allocate(53);
                body.putInt(0);
                body.putInt(10).putShort((short) 0x1101).putInt(VERSION);
                body.putInt(8).putShort((short) 0x1102).putShort((short) 2);
                body.putInt(14).putShort((short) 0x1103).putLong(System.nanoTime());
                body.putInt(7).putShort((short) 0x1119).put((byte) 2);
                body.putInt(10).putShort((short) 0x111F).putInt(CCSID);
                writeFrame(out, request, 0xF003, body.array());
            } else if (id == 0x7004) {
                final ByteBuffer body = ByteBuffer.allocate(14);
                body.putInt(0);
                body.putInt(10).putShort((short) 0x1114).putInt(CCSID);
                writeFrame(out, request, 0xF004, body.array());
            }
        }
    }

    /** The remote command server: seeds, start of the server, exchange of attributes and program calls. */
    private void remoteCommand(final InputStream in, final OutputStream out) throws IOException {
        for (byte[] request = readFrame(in); request != null; request = readFrame(in)) {
            final int id = u16(request, 18);
            if (id == 0x7001) {
                writeFrame(out, request, 0xF001, ByteBuffer.allocate(12).putInt(0).putLong(System.nanoTime()).array());
            } else if (id == 0x7002) {
                final byte[] job = "123456/QUSER/QZRCSRVS".getBytes(EBCDIC);
                final ByteBuffer body = ByteBuffer.allocate(14 + job.length);
                body.putInt(0).putInt(10 + job.length).putShort((short) 0x111F).putInt(CCSID).put(job);
                writeFrame(out, request, 0xF002, body.array());
            } else if (id == 0x1001) {
                final ByteBuffer body = ByteBuffer.allocate(16);
                body.putShort((short) 0).putInt(CCSID).put("2924".getBytes(EBCDIC)).putInt(1).putShort((short) 0);
                writeFrame(out, request, 0x8001, body.array());
            } else if (id == 0x1003) {
                writeFrame(out, request, 0x8003, callProgram(request));
            }
        }
    }

    /**
     * Parses a program call: the program and library names, then each parameter's length, maximum length, usage
     * and data. A held program returns each output and input-output parameter with the bytes that were sent.
     */
    private byte[] callProgram(final byte[] request) {
        final String program = new String(request, 20, 10, EBCDIC).trim();
        final String library = new String(request, 30, 10, EBCDIC).trim();
        if (!programs.contains(program)) {
            return notFound(program, library);
        }
        final ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.writeBytes(new byte[4]);
        final int count = u16(request, 41);
        for (int i = 0, offset = 43; i < count; i++) {
            final int length = ByteBuffer.wrap(request, offset, 4).getInt();
            final int maxLength = ByteBuffer.wrap(request, offset + 6, 4).getInt();
            final int usage = u16(request, offset + 10);
            // 11 and 21: input, 13 and 33: input-output, 23: input-output compressed, 22: output
            if (usage == 13 || usage == 33 || usage == 23 || usage == 22) {
                final byte[] data = usage == 22 ? new byte[0] : Arrays.copyOfRange(request, offset + 12, offset + length);
                reply.writeBytes(ByteBuffer.allocate(12).putInt(12 + data.length).putShort((short) 0x1103).putInt(maxLength)
                        .putShort((short) (usage == 23 ? 23 : 13)).array());
                reply.writeBytes(data);
            }
            offset += length;
        }
        return reply.toByteArray();
    }

    /** A failed call (return code 0x0500) with message CPF9811, which names the program and library. */
    private static byte[] notFound(final String program, final String library) {
        final byte[] text = ("Program " + program + " in library " + library + " not found.").getBytes(EBCDIC);
        final byte[] substitution = String.format("%-10s%-10s", program, library).getBytes(EBCDIC);
        final ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.writeBytes(ByteBuffer.allocate(10).putInt(CCSID).putInt(CCSID).putShort((short) 40).array());
        for (final byte[] field : new byte[][] { "15".getBytes(EBCDIC), "CPF9811".getBytes(EBCDIC),
                "QCPFMSG   ".getBytes(EBCDIC), "QSYS      ".getBytes(EBCDIC), text, substitution, new byte[0] }) {
            message.writeBytes(ByteBuffer.allocate(4).putInt(field.length).array());
            message.writeBytes(field);
        }
        final ByteBuffer body = ByteBuffer.allocate(10 + message.size());
        body.putShort((short) 0x0500).putShort((short) 1);
        body.putInt(6 + message.size()).putShort((short) 0x1106).put(message.toByteArray());
        return body.array();
    }

    private static int u16(final byte[] data, final int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    /** Reads one data stream: its length in the first four bytes, then the rest; null at the end of the input. */
    private static byte[] readFrame(final InputStream in) throws IOException {
        final DataInputStream data = new DataInputStream(in);
        final int length;
        try {
            length = data.readInt();
        } catch (EOFException e) {
            return null;
        }
        final byte[] frame = new byte[length];
        ByteBuffer.wrap(frame).putInt(length);
        data.readFully(frame, 4, length - 4);
        return frame;
    }

    /**
     * Writes a reply: the 20-byte header with the request's server ID and correlation ID, then the body.
     */
    private static void writeFrame(final OutputStream out, final byte[] request, final int replyId, final byte[] body)
            throws IOException {
        final ByteBuffer frame = ByteBuffer.allocate(20 + body.length);
        frame.putInt(20 + body.length).putShort((short) 0).put(request, 6, 2).putInt(0).put(request, 12, 4);
        frame.putShort((short) 0).putShort((short) replyId).put(body);
        out.write(frame.array());
        out.flush();
    }
}
