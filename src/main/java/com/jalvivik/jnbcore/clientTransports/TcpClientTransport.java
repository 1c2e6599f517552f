/*
 * Frames requests and responses over a socket opened by the superclass; every message starts with
 * a five-byte preamble. The bytes J, N, B, 8 followed by 0 mark a plain message that carries one
 * int length and then the body. A final 1 marks a compressed message that carries the compressed
 * length, the uncompressed length and then the deflated body. One of the open methods must succeed
 * before sendRequest or getResponse, which both check isOpened and use the stream wrappers built
 * in open.
 */
package com.jalvivik.jnbcore.clientTransports;

import com.jalvivik.jnbcore.CompressionManager;
import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;
import com.jalvivik.jnbcore.PropertiesConstants;
import com.jalvivik.jnbcore.streams.DotNetDataInputStream;
import com.jalvivik.jnbcore.streams.DotNetDataOutputStream;
import com.jalvivik.jnbcore.streams.TcpConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * The TcpClientTransport is a client transport which utilizes a Java
 * Socket for underlying networking.
 */
public class TcpClientTransport extends AbstractClientTransport
        implements TcpConstants, PropertiesConstants, MessageKeys {

    /**
     * Both stream wrappers are built on the superclass's socket and stay null until an open method
     * succeeds.
     */
    private DotNetDataOutputStream socketOutput;

    private DotNetDataInputStream socketInput;

    /**
     * Sent ahead of uncompressed requests; getResponse accepts the same bytes as the marker of an
     * uncompressed reply.
     */
    private static final byte[] preamble = new byte[] { 74, // 'J'
                                                        78, // 'N'
                                                        66, // 'B'
                                                        56, // '8'
                                                        48 // '0'
    };

    /**
     * Differs from preamble only in the last byte, which signals that two length ints and a
     * deflated body follow.
     */
    private static final byte[] preamble_compressed = new byte[] { 74, // 'J'
                                                                   78, // 'N'
                                                                   66, // 'B'
                                                                   56, // '8'
                                                                   49 // '1'
    };

    /**
     * Once dontCompress sets this flag, it stays true for this instance and forces every later
     * request to go uncompressed, whatever its size.
     */
    private boolean is11 = false;

    static private boolean calledIs11 = false;

    /**
     * Each getResponse call on this instance reuses this buffer to hold the incoming preamble.
     */
    byte[] fiveBytes = new byte[5];

    /**
     *
     * {@inheritDoc }
     *
     */
    public boolean isSocketBased() {
        return true;
    }

    /**
     *
     * {@inheritDoc }
     *
     */
    public void open(String host, int port) throws ClientTransportException {
        // theSocket is read right after the superclass call, so that call must leave it set. An
        // IOException while getting its streams is rethrown as a ClientTransportException.
        super.open(host, port);
        try {
            socketInput = new DotNetDataInputStream(new DataInputStream(theSocket.getInputStream()));
            socketOutput = new DotNetDataOutputStream(new DataOutputStream(theSocket.getOutputStream()));
        } catch (IOException ioe) {
            throw new ClientTransportException(Messages.getString("TCPCLIENTTRANSPORT_OPEN"),
                                               ioe);
        }
    }

    /**
     *
     * {@inheritDoc }
     *
     */
    public void open(String host, int port, String hostName) throws ClientTransportException {
        // Builds the same stream wrappers as the two-argument open, after the superclass open that
        // also takes a host name.
        super.open(host, port, hostName);
        try {
            socketInput = new DotNetDataInputStream(new DataInputStream(theSocket.getInputStream()));
            socketOutput = new DotNetDataOutputStream(new DataOutputStream(theSocket.getOutputStream()));
        } catch (IOException ioe) {
            throw new ClientTransportException(Messages.getString("TCPCLIENTTRANSPORT_OPEN"),
                                               ioe);
        }
    }

    public void dontCompress() {
        is11 = true;
    }

    /**
     *
     * {@inheritDoc }
     *
     */
    public void sendRequest(ByteArrayOutputStream request,
                            String channelIdString) throws ClientTransportException {

        // Fails before anything is written if the transport was never opened.
        if (!isOpened) {
            throw new ClientTransportException(Messages.getString("TCPCLIENTTRANSPORT_SENDREQUEST_1"));
        }

        try {

            int uncompressedSize = request.size();
            byte[] byteArray = request.toByteArray();

            // The test below always overwrites this initial value.
            boolean compressed = true;

            // compress only if compression hasn't been turned off for this
            // transport, compression is active, and the message is large enough
            if ((!is11) &&
                (!CompressionManager.getInstance().NoCompression()) &&
                (uncompressedSize >= DotNetDataOutputStream.COMPRESSION_THRESHOLD)) {

                // A message one byte shorter than DotNetDataOutputStream.COMPRESSION_THRESHOLD
                // goes plain even when compression is active, while one exactly at the threshold
                // is compressed.
                compressed = true;

            } else {
                compressed = false;
            }

            if (compressed) {

                // Each part is flushed as soon as it is written, so the preamble, compressed
                // length, uncompressed length and body go out in that order.
                socketOutput.write(preamble_compressed);
                socketOutput.flush();

                ByteArrayOutputStream compressedMessageToWrite = DotNetDataOutputStream.deflate(byteArray);
                int compressedSize = compressedMessageToWrite.size();

                // The compressed length comes first so the reader knows how many body bytes to
                // take; the uncompressed length after it lets the reader size and cap its output
                // buffer.
                socketOutput.writeInt(compressedSize);
                socketOutput.flush();

                socketOutput.writeInt(uncompressedSize);
                socketOutput.flush();

                compressedMessageToWrite.writeTo(socketOutput);
                socketOutput.flush();

            } else {
                // Uncompressed framing has a single length int, which matches the branch in
                // getResponse that reads only serializedByteArrayLength.
                socketOutput.write(preamble);
                socketOutput.flush();

                socketOutput.writeInt(uncompressedSize);
                socketOutput.flush();

                socketOutput.write(byteArray);
                socketOutput.flush();
            }
        } catch (IOException ioe) {
            // Any socket write failure in either branch is rethrown as a ClientTransportException
            // that carries the IOException.
            throw new ClientTransportException(Messages.getString("TCPCLIENTTRANSPORT_SENDREQUEST_2"),
                                               ioe);
        }

    }

    /**
     *
     * {@inheritDoc }
     *
     */
    public ByteArrayInputStream getResponse() throws ClientTransportException {

        if (!isOpened) {
            throw new ClientTransportException(Messages.getString("TCPCLIENTTRANSPORT_GETRESPONSE_1"));
        }

        try {
            // Reads the reply's preamble into the per-instance five-byte buffer.
            socketInput.read(fiveBytes);

            boolean compressed = false;
            boolean ok = false;

            // The preamble must be J, N, B, 8 followed by 0 or 1; any other byte anywhere leaves
            // ok false, and the reply is rejected.
            if ((fiveBytes[0] == (byte)'J') &&
                (fiveBytes[1] == (byte)'N') &&
                (fiveBytes[2] == (byte)'B') &&
                (fiveBytes[3] == (byte)'8')) {

                ok = true;
                switch (fiveBytes[4]) {
                case (byte)'0':
                    compressed = false;
                    break;
                case (byte)'1':
                    compressed = true;
                    break;
                default:
                    ok = false;
                    break;
                }
            }

            if (!ok) {
                throw new ClientTransportException(Messages.getString("TCPCLIENTTRANSPORT_GETRESPONSE_2"));
            }

            // For a plain reply this is the body length; for a compressed one it is the compressed
            // length, and the uncompressed length follows it.
            int serializedByteArrayLength = socketInput.readInt();
            int uncompressedArrayLength = 0;

            if (compressed) {
                uncompressedArrayLength = socketInput.readInt();
            }

            // Negative lengths are rejected before they reach the array allocation below; for
            // plain replies uncompressedArrayLength stays 0, so only the first length matters.
            if ((serializedByteArrayLength < 0) || (uncompressedArrayLength < 0)) {
                throw new ClientTransportException(Messages.getString("TCPCLIENTTRANSPORT_GETRESPONSE_2"));
            }

            byte[] serializedBytes = new byte[serializedByteArrayLength];
            socketInput.read(serializedBytes);

            if (compressed) {

                byte[] uncompressedBytes;
                // Passing true makes the Inflater expect raw deflate data with no zlib header or
                // checksum.
                Inflater decompresser = new Inflater(true);
                decompresser.setInput(serializedBytes);
                ByteArrayOutputStream baos = new ByteArrayOutputStream(uncompressedArrayLength);
                byte[] temp = new byte[1024];
                // Inflates up to 1024 bytes at a time into baos until the deflate stream's end
                // marker is reached.
                while (!decompresser.finished()) {
                    int numDecompressed = decompresser.inflate(temp);
                    // Producing no output while the Inflater still needs input or a dictionary
                    // means the body ended early or cannot be decoded, and without this check the
                    // loop would never end.
                    if ((numDecompressed == 0) &&
                        (decompresser.needsInput() || decompresser.needsDictionary())) {
                        decompresser.end();
                        throw new DataFormatException();
                    }
                    // Caps the output at the announced uncompressed length. With 2000 announced, a
                    // second full chunk would make 1024 + 1024 = 2048, which is over the limit, so
                    // the reply is rejected instead of growing baos further.
                    if (baos.size() + numDecompressed > uncompressedArrayLength) {
                        decompresser.end();
                        throw new DataFormatException();
                    }
                    baos.write(temp, 0, numDecompressed);
                }
                baos.close();

                uncompressedBytes = baos.toByteArray();
                // end releases the Inflater's native resources; each throwing path above calls it
                // as well.
                decompresser.end();
                return new ByteArrayInputStream(uncompressedBytes);
            } else {
                return new ByteArrayInputStream(serializedBytes);
            }

        } catch (IOException ioe) {
            // Socket read failures and malformed compressed data are both reported under the same
            // message key, with the cause attached.
            throw new ClientTransportException(Messages.getString("TCPCLIENTTRANSPORT_GETRESPONSE_3"),
                                               ioe);
        } catch (DataFormatException dfe) {
            throw new ClientTransportException(Messages.getString("TCPCLIENTTRANSPORT_GETRESPONSE_3"),
                                               dfe);
        }

    }

}
