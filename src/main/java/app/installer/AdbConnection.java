/*
 * Speaks the ADB wire protocol over a TCP socket to run shell commands on a remote device. The
 * constructor connects, sends CNXN and completes RSA authorization. After that, one stream at a
 * time is opened with openStream, fed with writeData, and drained through readChunk or
 * handleMessage loops until the device closes it. Every message passes through sendMessage and
 * readMessage, which frame a 24-byte little-endian header plus payload, and readResponse drops
 * late CLSE messages from earlier streams. Stream ids, remoteClosed, pendingData, shellOutput and
 * deadlineNanos are shared state between these calls, and no instance method synchronizes on them.
 */
package app.installer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.crypto.Cipher;

public final class AdbConnection implements Closeable, AutoCloseable {
   public final InputStream inputStream;
   /**
    * WRTE payloads received while shellOutput is null, queued in arrival order until readChunk
    * polls them; openStream clears it.
    */
   public final ArrayDeque<byte[]> pendingData = new ArrayDeque<>();
   /**
    * Set when the current stream's CLSE arrives; openStream resets it.
    */
   public boolean remoteClosed;
   /**
    * When non-null, WRTE payloads are split into lines into this buffer instead of being queued.
    * Only execWithTimeout sets it, and it clears it on exit.
    */
   public InstallOutputBuffer shellOutput;
   public final Socket socket;
   /**
    * Grows by one per openStream and is never reused, which lets readResponse treat lower ids as
    * stale streams.
    */
   public int localStreamId;
   /**
    * Id taken from the OKAY that answered OPEN; 0 means no stream has been opened yet.
    */
   public int remoteStreamId;
   /**
    * Absolute System.nanoTime deadline that readFully enforces; 0 turns it off and leaves the
    * socket timeout as it is.
    */
   public long deadlineNanos;
   public final OutputStream outputStream;
   /**
    * Largest payload writeData puts in one WRTE. It starts at 4096 and is replaced by the device's
    * value from CNXN, capped at 262144.
    */
   public int maxData = 4096;
   /**
    * Each command is its four ASCII letters read as a little-endian int, so the bytes on the wire
    * spell the name.
    */
   public static final int CMD_CNXN = toCommandCode("CNXN");
   public static final int CMD_AUTH = toCommandCode("AUTH");
   public static final int CMD_OPEN = toCommandCode("OPEN");
   public static final int CMD_OKAY = toCommandCode("OKAY");
   public static final int CMD_CLSE = toCommandCode("CLSE");
   public static final int CMD_WRTE = toCommandCode("WRTE");

   /**
    * Connects unless the socket is already connected, runs onConnected once TCP is up, then
    * completes the handshake, calling statusListener once the public key has been offered. On any
    * failure the socket is closed and the error is rethrown, sometimes wrapped as an authorization
    * or handshake-timeout exception.
    */
   public AdbConnection(KeyPair pair, String host, int port, Consumer statusListener, Socket socket, Runnable onConnected) {
      try {
         this.socket = socket;
         Throwable error;
         boolean connected = true;
         boolean awaitingAuthorization = false;
         // Every failure breaks out of this block with error set and reaches the shared
         // close-and-classify code below; success returns from inside the loop.
         handshake: {
            try {
               if (!socket.isConnected()) {
                  socket.connect(new InetSocketAddress(host, port), 5000);
               }
               // The 10-second read timeout and the deadline bound the handshake until CNXN
               // arrives.
               socket.setSoTimeout(10000);
               socket.setTcpNoDelay(true);
               this.deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(10000L);
            } catch (Exception connectError) {
               error = connectError;
               // connected stays true for every later failure, so a read timeout after this point
               // can be reported as a handshake timeout.
               connected = false;
               break handshake;
            }

            try {
               onConnected.run();
               this.inputStream = socket.getInputStream();
               this.outputStream = socket.getOutputStream();
               // The CNXN arguments are the protocol version and the largest payload this side
               // accepts; the identity string is null-terminated.
               this.sendMessage(CMD_CNXN, 16777216, 262144, toNullTerminatedBytes("host::"));
            } catch (Exception openError) {
               error = openError;
               break handshake;
            }

            // attempts counts the messages read without receiving CNXN; at eight the handshake
            // ends with an IOException.
            int attempts = 0;
            boolean signatureSent = false;
            boolean publicKeySent = false;
            while (true) {
               try {
                  if (attempts >= 8) {
                     throw new IOException("ADB \u63e1\u624b\u672a\u5b8c\u6210");
                  }

                  BitmapData message = this.readMessage();
                  byte[] payload = message.pixels;
                  // CNXN means authorization succeeded: the deadline is cleared and a 120-second
                  // read timeout takes over for normal traffic.
                  if (message.width == CMD_CNXN) {
                     this.deadlineNanos = 0L;
                     socket.setSoTimeout(120000);
                     // Uses the device's maximum payload capped at 262144; for example, a device
                     // offering 4096 gives maxData 4096. Below 256 the link is rejected.
                     if ((this.maxData = Math.min(262144, message.depth)) < 256) {
                        throw new IOException("ADB \u6570\u636e\u5e27\u957f\u5ea6\u5f02\u5e38");
                     }

                     // The banner is null-stripped and split on ';' and ':' to find the features
                     // field.
                     String[] parts = new String(payload, StandardCharsets.UTF_8).replace("\0", "").split("[;:]");
                     for (String part : parts) {
                        if (part.startsWith("features=")) {
                           Arrays.asList(part.substring(9).split(",")).contains("cmd");
                        }
                     }
                     return;
                  }

                  // Before CNXN, only AUTH type 1 (a token challenge) is accepted; anything else
                  // aborts.
                  if (message.width != CMD_AUTH || message.height != 1) {
                     throw new IOException("\u76ee\u6807\u8f66\u673a\u672a\u63d0\u4f9b\u4f20\u7edf TCP ADB \u6388\u6743");
                  }

                  // The first challenge is answered by signing the token. A second challenge means
                  // the signature was refused, so the public key is offered for the user to
                  // approve.
                  if (!signatureSent) {
                     if (payload.length != 20) {
                        throw new IOException("\u4e0d\u652f\u6301\u7684 ADB \u6388\u6743\u6311\u6218");
                     }

                     // SHA-1 DigestInfo prefix followed by the 20-byte token
                     byte[] digestInfo = Arrays.copyOf(new byte[]{48, 33, 48, 9, 6, 5, 43, 14, 3, 2, 26, 5, 0, 4, 20}, 35);
                     // The 20-byte token fills bytes 15 to 34, completing the 35-byte DigestInfo;
                     // PKCS#1 encryption with the private key turns it into the signature.
                     System.arraycopy(payload, 0, digestInfo, 15, 20);
                     Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                     cipher.init(Cipher.ENCRYPT_MODE, pair.getPrivate());
                     // AUTH type 2 carries the signature.
                     this.sendMessage(CMD_AUTH, 2, 0, cipher.doFinal(digestInfo));
                     signatureSent = true;
                     ++attempts;
                     continue;
                  }

                  // A further challenge after the public key was offered means approval did not
                  // happen.
                  if (publicKeySent) {
                     throw new StreamFailureException("\u8c03\u8bd5\u6388\u6743\u672a\u901a\u8fc7\uff0c\u8bf7\u91cd\u65b0\u8fde\u63a5\u5e76\u5728\u51fa\u73b0\u7684\u5f39\u7a97\u4e2d\u786e\u8ba4\u3002", null);
                  }

                  // AUTH type 3 carries the public key in the format encodePublicKey builds.
                  this.sendMessage(CMD_AUTH, 3, 0, encodePublicKey(pair));
               } catch (Exception handshakeError) {
                  error = handshakeError;
                  // A failure after the key was offered counts as happening while waiting for the
                  // user's approval.
                  awaitingAuthorization = publicKeySent;
                  break;
               }

               try {
                  // Gives the user up to 30 seconds from now to approve; readFully enforces this
                  // on every read.
                  this.deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(30000);
                  statusListener.accept("\u5df2\u8bf7\u6c42\u8c03\u8bd5\u6388\u6743\uff0c\u7b49\u5f85\u8f66\u673a\u786e\u8ba4\uff08\u6700\u591a 30 \u79d2\uff09\u3002\u5982\u51fa\u73b0\u5f39\u7a97\uff0c\u8bf7\u5141\u8bb8\u5e76\u52fe\u9009\u59cb\u7ec8\u5141\u8bb8\uff1b\u672a\u51fa\u73b0\u5f39\u7a97\u65f6\uff0c\u8d85\u65f6\u540e\u53ef\u91cd\u8bd5\u3002");
                  publicKeySent = true;
               } catch (Exception notifyError) {
                  error = notifyError;
                  awaitingAuthorization = true;
                  break;
               }

               ++attempts;
            }
         }

         // Reached only on failure; the socket is closed before the exception to throw is chosen.
         try {
            socket.close();
         } catch (IOException closeError) {
            error.addSuppressed(closeError);
         }

         // While waiting for approval, a timeout and a disconnect each get their own authorization
         // message; other errors fall through unchanged.
         if (awaitingAuthorization) {
            if (error instanceof SocketTimeoutException) {
               throw new StreamFailureException("\u7b49\u5f85\u8c03\u8bd5\u6388\u6743\u8d85\u65f6\uff0c\u5df2\u91ca\u653e\u672c\u6b21\u8fde\u63a5\u3002\u53ef\u70b9\u51fb\u201c\u91cd\u8bd5\u8fde\u63a5\u201d\u3002\u82e5\u59cb\u7ec8\u6ca1\u6709\u5f39\u7a97\uff0c\u53ef\u80fd\u662f\u8f66\u673a\u7cfb\u7edf\u6388\u6743\u8bf7\u6c42\u5361\u4f4f\uff1b\u5b89\u88c5\u52a9\u624b\u5c1a\u672a\u83b7\u6388\u6743\uff0c\u65e0\u6cd5\u81ea\u884c\u6e05\u9664\u7cfb\u7edf\u8bf7\u6c42\u3002", error);
            }

            if (error instanceof EOFException) {
               throw new StreamFailureException("\u7b49\u5f85\u6388\u6743\u65f6\u8fde\u63a5\u5df2\u65ad\u5f00\uff0c\u53ef\u80fd\u662f\u6388\u6743\u88ab\u53d6\u6d88\u6216\u8c03\u8bd5\u8fde\u63a5\u4e2d\u65ad\u3002\u53ef\u70b9\u51fb\u201c\u91cd\u8bd5\u8fde\u63a5\u201d\u3002", error);
            }
         }

         // A read timeout after connecting but before the key was offered becomes a handshake
         // timeout, with the original error as its cause.
         if (connected && !awaitingAuthorization && error instanceof SocketTimeoutException) {
            Throwable timeout = new AdbHandshakeTimeoutException("\u8f66\u673a\u8c03\u8bd5\u63e1\u624b\u8d85\u65f6\uff0c\u5df2\u91ca\u653e\u8fde\u63a5\uff0c\u8bf7\u91cd\u8bd5\u8fde\u63a5\uff1b\u5c1a\u672a\u8fdb\u5165\u672c\u6b21\u8fde\u63a5\u7684\u64cd\u4f5c\u3002");
            timeout.initCause(error);
            throw timeout;
         }

         throw error;
      } catch (Throwable thrown) {
         // Rethrows checked exceptions as they are, without declaring them.
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Opens a shell that reads its script from its own standard input, writes the script as stream
    * data, then collects output until the device closes the stream. Total output above 2 MiB ends
    * with an IOException.
    */
   public final String runShellScript(String script) throws IOException {
      this.openStream("shell:sh /proc/self/fd/0");
      this.writeData(script.getBytes(StandardCharsets.UTF_8));
      ByteArrayOutputStream output = new ByteArrayOutputStream();

      while (true) {
         byte[] chunk = this.readChunk();
         // A null chunk means the stream closed with nothing left queued.
         if (chunk == null) {
            return output.toString("UTF-8");
         }

         if (output.size() + chunk.length > 2097152) {
            throw new IOException("\u8f66\u673a\u67e5\u8be2\u8f93\u51fa\u8d85\u8fc7\u9650\u5236\uff0c\u672a\u786e\u8ba4\u7ed3\u679c");
         }

         output.write(chunk);
      }
   }

   /**
    * Blocks until exactly length bytes have arrived, or throws EOFException if the stream ends
    * first.
    */
   public final byte[] readFully(int length) throws IOException {
      byte[] buffer = new byte[length];
      int offset = 0;

      while (offset < length) {
         long deadline = this.deadlineNanos;
         // With a deadline set, each read's socket timeout shrinks to the time left, at least 1
         // ms, so a slow trickle of bytes cannot outlast the deadline. For example, 2.5 s left
         // gives a 2500 ms timeout.
         if (deadline != 0L) {
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0L) {
               throw new SocketTimeoutException("ADB handshake/authorization deadline");
            }

            this.socket.setSoTimeout((int) Math.max(1L, TimeUnit.NANOSECONDS.toMillis(remaining)));
         }

         int read = this.inputStream.read(buffer, offset, length - offset);
         if (read < 0) {
            throw new EOFException("目标车机 ADB 连接已断开");
         }

         offset += read;
      }

      return buffer;
   }

   @Override
   public final void close() {
      try {
         this.socket.close();
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Handles one message for the current stream. WRTE data is buffered and then acknowledged with
    * OKAY, CLSE marks the stream closed and is answered with CLSE, and OKAY is accepted silently.
    * Any other command, or a message for another stream, throws.
    */
   public final void handleMessage(BitmapData message) {
      try {
         // Both ids must match the current stream exactly; a message for any other stream pair is
         // rejected.
         if (message.depth != this.localStreamId || message.height != this.remoteStreamId) {
            throw new IOException("ADB 通道编号不匹配");
         } else {
            int command = message.width;
            if (command == CMD_WRTE) {
               InstallOutputBuffer output = this.shellOutput;
               byte[] data = message.pixels;
               if (output == null) {
                  this.pendingData.add(data);
               } else {
                  // Feed the payload line by line; bytes beyond the 16384-byte buffer are dropped and flagged
                  int end;
                  for (int start = 0; start < data.length; start = end + 1) {
                     for (end = start; end < data.length && data[end] != 10; ++end) {
                     }

                     int lineLength = end - start;
                     ByteArrayOutputStream chunkBuffer = output.chunk;
                     int written = Math.min(lineLength, 16384 - chunkBuffer.size());
                     chunkBuffer.write(data, start, written);
                     // Once part of a line is dropped, pendingSkip stays set. For example, with
                     // 16000 bytes buffered, a 1000-byte line writes 384 bytes and flags the rest.
                     output.pendingSkip |= written < lineLength;
                     // Only a newline found in this payload completes the chunk; a trailing
                     // partial line stays buffered for the next WRTE.
                     if (end < data.length) {
                        output.consumeChunk();
                     }
                  }
               }

               // The OKAY acknowledges this WRTE so the device can send the next one.
               this.sendMessage(CMD_OKAY, this.localStreamId, this.remoteStreamId, new byte[0]);
            } else if (command == CMD_CLSE) {
               this.remoteClosed = true;
               // Echoing CLSE acknowledges the close.
               this.sendMessage(CMD_CLSE, this.localStreamId, this.remoteStreamId, new byte[0]);
            } else if (command != CMD_OKAY) {
               throw new IOException("ADB 通道响应异常");
            }
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Reads messages until data is queued or the stream closes, and returns null only when the
    * stream is closed with nothing queued. While shellOutput is set, WRTE data never reaches
    * pendingData.
    */
   public final byte[] readChunk() {
      while (this.pendingData.isEmpty() && !this.remoteClosed) {
         this.handleMessage(this.readResponse());
      }

      return this.pendingData.poll();
   }

   /**
    * Opens the next stream and refuses while the previous one is still open. The reply must be an
    * OKAY for the new id with a nonzero second id, which becomes remoteStreamId.
    */
   public final void openStream(String destination) {
      try {
         if (this.remoteStreamId != 0 && !this.remoteClosed) {
            throw new IOException("上一个 ADB 通道尚未结束");
         } else if (this.localStreamId == Integer.MAX_VALUE) {
            throw new IOException("ADB 通道编号已用尽，请重新连接");
         } else {
            ++this.localStreamId;
            this.remoteClosed = false;
            // The previous stream's state is reset before OPEN so its leftover data cannot mix
            // into this stream.
            this.pendingData.clear();
            this.remoteStreamId = 0;
            int localId = this.localStreamId;
            byte[] payload = toNullTerminatedBytes(destination);
            this.sendMessage(CMD_OPEN, localId, 0, payload);
            BitmapData response = this.readResponse();
            String failureMessage = "无法打开目标车机 ADB 通道";
            if (response.width == CMD_OKAY && response.depth == this.localStreamId && response.height != 0) {
               this.remoteStreamId = response.height;
            } else {
               throw new IOException(failureMessage);
            }
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Reads one framed message: six little-endian ints (command, two arguments, payload length,
    * checksum, complement of command), then the payload. The header is rejected if the last int
    * isn't ~command or the length is outside 0 to 1 MiB. The payload is rejected if its unsigned
    * byte sum differs from the checksum.
    */
   public final BitmapData readMessage() {
      try {
         ByteBuffer header = ByteBuffer.wrap(this.readFully(24));
         header.order(ByteOrder.LITTLE_ENDIAN);
         int command = header.getInt();
         int arg0 = header.getInt();
         int arg1 = header.getInt();
         int length = header.getInt();
         int checksum = header.getInt();
         int magic = header.getInt();
         if (magic == ~command && length >= 0 && length <= 1048576) {
            byte[] payload = this.readFully(length);
            int sum = 0;

            for (byte value : payload) {
               // Masking with 255 counts bytes as unsigned; for example, byte -1 adds 255.
               sum += value & 255;
            }

            if (sum != checksum) {
               throw new IOException("ADB 数据校验失败");
            } else {
               return new BitmapData(command, arg0, arg1, payload);
            }
         } else {
            throw new IOException("ADB 数据头无效");
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // Skips late CLSE messages of streams that were already replaced
   public final BitmapData readResponse() {
      try {
         int skipped = 0;

         while (skipped < 32) {
            BitmapData message = this.readMessage();
            if (message.width != CMD_CLSE) {
               return message;
            }

            int streamId = message.depth;
            // A CLSE for an id from 1 to localStreamId-1 belongs to an earlier stream and is
            // dropped. One for the current or a higher id, or for a non-positive id, is returned.
            if (streamId <= 0 || streamId >= this.localStreamId) {
               return message;
            }

            ++skipped;
         }

         // Thrown after 32 stale closes in a row.
         throw new IOException("ADB 过期通道响应过多，请重新连接");
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Frames and flushes one message. The checksum is the payload's unsigned byte sum and the last
    * header int is ~command, the same two values readMessage checks.
    */
   public final void sendMessage(int command, int arg0, int arg1, byte[] payload) {
      try {
         int checksum = 0;

         for (byte value : payload) {
            checksum += value & 255;
         }

         byte[] header = packInts(command, arg0, arg1, payload.length, checksum, ~command);
         OutputStream output = this.outputStream;
         output.write(header);
         output.write(payload);
         output.flush();
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Runs one shell command with the socket read timeout set to timeoutMs (1 to 300000 ms) and
    * returns its whole output trimmed. It fails once output passes 64 KiB. The timeout stays on
    * the socket after return.
    */
   public final String execForOutput(int timeoutMs, String command) {
      try {
         if (timeoutMs >= 1 && timeoutMs <= 300000) {
            this.socket.setSoTimeout(timeoutMs);
            this.openStream("shell:" + command);
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            while (true) {
               byte[] chunk = this.readChunk();
               if (chunk == null) {
                  break;
               }

               if (output.size() + chunk.length > 65536) {
                  throw new IOException("ADB 输出超过限制");
               }

               output.write(chunk);
            }

            return output.toString("UTF-8").trim();
         } else {
            throw new IllegalArgumentException("ADB timeout outside bounds");
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Runs a shell command under both a socket timeout and an overall deadline of timeoutMs,
    * sending output line by line into a fresh InstallOutputBuffer, and returns its report once the
    * device closes the stream.
    */
   public final String execWithTimeout(int timeoutMs, String command) {
      try {
         if (timeoutMs >= 1 && timeoutMs <= 300000) {
            this.socket.setSoTimeout(timeoutMs);
            this.deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos((long) timeoutMs);
            InstallOutputBuffer output = new InstallOutputBuffer();
            this.shellOutput = output;

            String report;
            try {
               this.openStream("shell:" + command);

               // handleMessage is called directly because, with shellOutput set, readChunk would
               // never see any data.
               while (!this.remoteClosed) {
                  this.handleMessage(this.readResponse());
               }

               report = output.getReport();
            } finally {
               this.shellOutput = null;
               this.deadlineNanos = 0L;
            }

            return report;
         } else {
            throw new IllegalArgumentException("ADB timeout outside bounds");
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Sends data as WRTE messages of at most maxData bytes and waits for an OKAY before each next
    * chunk. For example, 10000 bytes with maxData 4096 go out as 4096, 4096 and 1808. WRTE output
    * arriving meanwhile is handled, and a CLSE during the write throws.
    */
   public final void writeData(byte[] data) throws IOException {
      int offset = 0;

      while (offset < data.length) {
         int localId = this.localStreamId;
         int remoteId = this.remoteStreamId;
         int end = this.maxData + offset;
         byte[] chunk = Arrays.copyOfRange(data, offset, Math.min(data.length, end));
         this.sendMessage(CMD_WRTE, localId, remoteId, chunk);

         while (true) {
            BitmapData response = this.readResponse();
            this.handleMessage(response);
            if (this.remoteClosed) {
               throw new IOException("ADB 写入通道已关闭");
            }

            // Only an OKAY advances; end may pass data.length, which still ends the loop.
            if (response.width == CMD_OKAY) {
               offset = end;
               break;
            }
         }
      }
   }

   // Android ADB public key: word count, n0inv, modulus, R^2 mod n, exponent
   public static byte[] encodePublicKey(KeyPair pair) {
      RSAPublicKey publicKey = (RSAPublicKey) pair.getPublic();
      BigInteger modulus = publicKey.getModulus();
      // 524 bytes = 4 + 4 + 256 + 256 + 4.
      ByteBuffer buffer = ByteBuffer.allocate(524);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      // 64 is the modulus length in 32-bit words, which fits a 2048-bit key.
      buffer.putInt(64);
      BigInteger one = BigInteger.ONE;
      // n0inv is -1/n mod 2^32, kept as the low 32 bits.
      buffer.putInt(modulus.modInverse(one.shiftLeft(32)).negate().intValue());
      putBigInt(buffer, modulus);
      // For a 2048-bit key R is 2^2048, so R^2 is 2^4096 reduced mod n.
      putBigInt(buffer, one.shiftLeft(4096).mod(modulus));
      buffer.putInt(publicKey.getPublicExponent().intValue());
      String encoded = Base64.getEncoder().encodeToString(buffer.array());
      // The Base64 key is followed by a space and a label, then null-terminated.
      return toNullTerminatedBytes(encoded + " l900-installer@owner");
   }

   /**
    * getInt reads only the first four bytes, so names must be at least four ASCII characters.
    */
   public static int toCommandCode(String name) {
      byte[] bytes = name.getBytes(StandardCharsets.US_ASCII);
      ByteBuffer buffer = ByteBuffer.wrap(bytes);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      return buffer.getInt();
   }

   /**
    * Reuses the key pair stored in the directory as X.509 public and PKCS#8 private files, or
    * generates a new RSA pair and writes both files when either is missing. The method is
    * synchronized on the class, so concurrent callers cannot generate and write two different
    * pairs.
    */
   public static synchronized KeyPair loadOrCreateKeyPair(File directory) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
      File privateFile = new File(directory, "local-adb.pk8");
      File publicFile = new File(directory, "local-adb.pub");
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      if (privateFile.isFile() && publicFile.isFile()) {
         return new KeyPair(
            keyFactory.generatePublic(new X509EncodedKeySpec(Files.readAllBytes(publicFile.toPath()))),
            keyFactory.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(privateFile.toPath())))
         );
      } else {
         KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
         // 2048 bits matches the fixed 256-byte fields that encodePublicKey writes.
         generator.initialize(2048);
         KeyPair pair = generator.generateKeyPair();
         Files.write(privateFile.toPath(), pair.getPrivate().getEncoded());
         Files.write(publicFile.toPath(), pair.getPublic().getEncoded());
         return pair;
      }
   }

   public static byte[] packInts(int... values) {
      ByteBuffer buffer = ByteBuffer.allocate(values.length * 4);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      int index = 0;

      while (index < values.length) {
         buffer.putInt(values[index]);
         ++index;
      }

      return buffer.array();
   }

   // Writes the lowest 256 bytes of the value in little-endian order
   public static void putBigInt(ByteBuffer buffer, BigInteger value) {
      byte[] bytes = value.toByteArray();
      int index = 0;

      while (index < 256) {
         byte current = 0;
         if (index < bytes.length) {
            // toByteArray is big-endian, so reading from its end gives little-endian order.
            // Missing high bytes become zero, and a leading sign byte past 256 bytes is never
            // read.
            current = bytes[bytes.length - 1 - index];
         }

         buffer.put(current);
         ++index;
      }
   }

   public static byte[] toNullTerminatedBytes(String text) {
      return (text + "\0").getBytes(StandardCharsets.UTF_8);
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
