/*
 * Stand-in for the head unit's ADB daemon (adbd), which the installer (push, verify, install, launch,
 * binding) and the cleaner (scan, clear, uninstall) reach over plain TCP. It is not Android's code: a
 * small server on 127.0.0.1 (port 5555, or stub.adb.port, or the one given) that speaks the legacy
 * protocol the app's AdbConnection uses: CNXN; AUTH with RSA (it sends a 20-byte token, checks the
 * signature against the keys in state/adb_keys, and takes an offered RSAPUBLICKEY only when
 * state/auth-prompt says the user allows it, else sends a new token); OPEN/WRTE/OKAY/CLSE streams;
 * "shell:" and "exec:" run the command with bash in the root folder, which plays the head unit's file
 * system ("/data/..", "/sdcard/..", "/storage/..", "/mnt/.." in a command or sync path mean that folder's
 * data/, sdcard/, ...); "sync:" takes SEND/DATA/DONE (and QUIT) and writes the file there (the shell
 * user may write below /data/local/tmp and /sdcard only; elsewhere it answers FAIL "couldn't create
 * file: Permission denied" and ends the stream, as adbd does).
 * The commands the app runs (am, pm, getprop, dumpsys, content, settings, and sh, which is bash here as
 * mksh is on the head unit) are small bash scripts in stubs/headunit/bin (or stub.headunit.bin; the
 * path is relative to the working folder, the project root under Maven), first on each shell's PATH,
 * with stubs/headunit/lib.sh; they answer from the state files below and change them. sha256sum, wc,
 * awk, cat are the host's own. pm install reads the APK with aapt (Debian's aapt, which the build
 * installs); it checks -S size, version downgrade (without -d), user restriction and verifier, not
 * signatures. pm uninstall --user U drops U's record and data (a system app's record stays, not
 * installed; -k keeps data) and the package with its last record; pm uninstall PKG drops it everywhere.
 *
 * Status: usable. Protocol, auth, shell/exec, sync and all scripts below work with the app's own
 * AdbConnection (runShellScript, execForOutput, execWithTimeout, WorkTask sync push), tried with the
 * cleaner's batches, InstallVerifier's and InstallTask's scripts, am start -W, queryInstallPath and
 * the content call methods. The install-recovery phases' commands are not in the repo; pm
 * enable/disable-user/default-state and settings are there for them.
 *
 * How a run starts it: in a test, `new AdbDevice(folder)` (or `new AdbDevice(folder, port)`; port 0
 * picks a free one, see .port), set the state with the methods below or by writing the files, and
 * close() when done. From the command line: `java -cp target/classes stub.AdbDevice <folder> [port]`.
 *
 * State files, all under <folder>/state/ (plain text, one record a line, fields split by '|'):
 *   props           name=value, what getprop answers (ro.product.model=L946, ...). ro.adb.secure=0
 *                   turns authentication off (CNXN is answered at once).
 *   current-user    the foreground user id (am get-current-user).
 *   users           id|name|flagsHex|type|state|parentId, e.g. 10|Owner|c12|android.os.usertype.full.SECONDARY|RUNNING_UNLOCKED|
 *                   (state as dumpsys user prints it; parentId empty when none).
 *   packages        name|appId|flags|sharedUser|versionCode|versionName, e.g.
 *                   com.example.game|10123|HAS_CODE ALLOW_CLEAR_USER_DATA||3|1.2 (flags as dumpsys prints them,
 *                   SYSTEM for system apps; sharedUser empty unless the package has one).
 *   package-users   name|user|installed[|enabled]: the package's record for that user (true = installed,
 *                   false = record kept without install; enabled as pm sets it: 0 default, 1 enabled,
 *                   2 disabled, 3 disabled-user, 4 disabled-until-used). The user's data is the folder
 *                   data/user/<user>/<name>; dumpsys reports its inode as ceDataInode (0 when it is
 *                   missing) and pm clear empties it.
 *                   An installed APK is data/app/<name>-1/base.apk (pm install writes it).
 *   adb_keys        authorised public keys, one "<base64 of Android's 524-byte RSA key> <label>" a line,
 *                   as the head unit keeps them in /data/misc/adb/adb_keys.
 *   auth-prompt     what the user answers when a new key is offered: "always" (allow and remember: the
 *                   key is added to adb_keys), "once" (allow this connection); missing or anything else:
 *                   refused. Each offered key is also appended to auth-requests.
 *   restrictions    user|restriction, e.g. 10|no_install_apps (pm install then fails INSTALL_FAILED_USER_RESTRICTED).
 *   verifier        optional: the package name of the head unit's install verifier. While that package
 *                   is installed and enabled (state 0 or 1) for the user and settings global
 *                   verifier_verify_adb_installs is not 0,
 *                   pm install fails with INSTALL_FAILED_VERIFICATION_FAILURE.
 *   settings/<ns>   name=value per namespace (global, secure, system): settings get/put/delete/list.
 *   activity-starts user|component of each activity am start launched.
 *   binding/        the car app's installation-binding provider (content call ... --method M):
 *                   vehicle (64 hex: identity answers ready with it; missing: state "unavailable"),
 *                   replace-binding (present: identity says replaceBinding true), server (origin of the
 *                   binding base, default https://bind.example), refuse (present: begin answers state
 *                   "failed" with this file's text as message); begin records request (mode|arg),
 *                   status answers "bound" for that request and records bound (arg).
 */
package stub;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public final class AdbDevice implements Closeable {
    static final int CNXN = code("CNXN"), AUTH = code("AUTH"), OPEN = code("OPEN"), OKAY = code("OKAY"),
            CLSE = code("CLSE"), WRTE = code("WRTE");
    static final int VERSION = 0x01000000;
    static final int MAX_DATA = 1024 * 1024;
    /** Paths of the head unit's file system that live in the root folder. */
    static final Pattern DEVICE_PATH = Pattern.compile("(?<![A-Za-z0-9_.~/$-])/(data|sdcard|storage|mnt)(?=/|[^A-Za-z0-9_.-]|$)");

    public final File root;
    public final File state;
    public final int port;
    private final File bin;
    private final ServerSocket server;
    private final List<Socket> sockets = new ArrayList<>();

    public AdbDevice(File root) throws IOException {
        this(root, Integer.getInteger("stub.adb.port", 5555));
    }

    public AdbDevice(File root, int port) throws IOException {
        this.root = root.getAbsoluteFile();
        this.state = new File(this.root, "state");
        new File(state, "settings").mkdirs();
        new File(this.root, "data/local/tmp").mkdirs();
        new File(this.root, "sdcard").mkdirs();
        bin = new File(System.getProperty("stub.headunit.bin", "stubs/headunit/bin")).getAbsoluteFile();
        File[] scripts = bin.listFiles();
        if (scripts == null) {
            throw new IOException("no head-unit scripts in " + bin);
        }
        for (File script : scripts) {
            script.setExecutable(true);
        }
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.port = server.getLocalPort();
        Thread accept = new Thread(this::acceptLoop, "adb-device");
        accept.setDaemon(true);
        accept.start();
    }

    public static void main(String[] args) throws Exception {
        AdbDevice device = new AdbDevice(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 5555);
        System.out.println("adb device on 127.0.0.1:" + device.port + ", root " + device.root);
        Thread.currentThread().join();
    }

    // ---- setup (each writes the state files described above) ----

    public AdbDevice prop(String name, String value) throws IOException {
        return put("props", name, value);
    }

    public AdbDevice setting(String namespace, String name, String value) throws IOException {
        return put("settings/" + namespace, name, value);
    }

    public AdbDevice currentUser(int user) throws IOException {
        write("current-user", user + "\n");
        return this;
    }

    /** parentId below 0 means none. */
    public AdbDevice user(int id, String name, String flagsHex, String type, String userState, int parentId) throws IOException {
        return replace("users", id + "|", id + "|" + name + "|" + flagsHex + "|" + type + "|" + userState + "|" + (parentId < 0 ? "" : parentId));
    }

    public AdbDevice packageInfo(String name, int appId, String flags, String sharedUser, long versionCode, String versionName) throws IOException {
        return replace("packages", name + "|", name + "|" + appId + "|" + flags + "|" + (sharedUser == null ? "" : sharedUser) + "|" + versionCode + "|" + versionName);
    }

    /** The package's record for a user; withData makes its data folder. */
    public AdbDevice packageUser(String name, int user, boolean installed, boolean withData) throws IOException {
        replace("package-users", name + "|" + user + "|", name + "|" + user + "|" + installed);
        if (withData) {
            File data = new File(root, "data/user/" + user + "/" + name);
            new File(data, "shared_prefs").mkdirs();
        }
        return this;
    }

    /** Adds an authorised key (the phone's public key, X.509 or RSA). */
    public AdbDevice authorize(PublicKey key) throws IOException {
        append("adb_keys", encodeKey((RSAPublicKey) key) + " stand-in@test\n");
        return this;
    }

    public AdbDevice authPrompt(String answer) throws IOException {
        write("auth-prompt", answer + "\n");
        return this;
    }

    /** A file of the head unit's file system, e.g. file("/data/local/tmp/x.apk"). */
    public File file(String devicePath) {
        return new File(root, devicePath.replaceFirst("^/+", ""));
    }

    public String read(String stateFile) throws IOException {
        File f = new File(state, stateFile);
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    private AdbDevice put(String file, String name, String value) throws IOException {
        return replace(file, name + "=", name + "=" + value);
    }

    private synchronized AdbDevice replace(String file, String prefix, String line) throws IOException {
        StringBuilder out = new StringBuilder();
        for (String old : read(file).split("\n")) {
            if (!old.isEmpty() && !old.startsWith(prefix)) {
                out.append(old).append('\n');
            }
        }
        write(file, out.append(line).append('\n').toString());
        return this;
    }

    private void write(String file, String text) throws IOException {
        File f = new File(state, file);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private synchronized void append(String file, String text) throws IOException {
        File f = new File(state, file);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private String prop(String name) throws IOException {
        for (String line : read("props").split("\n")) {
            if (line.startsWith(name + "=")) {
                return line.substring(name.length() + 1);
            }
        }
        return "";
    }

    @Override
    public void close() throws IOException {
        server.close();
        synchronized (sockets) {
            for (Socket socket : sockets) {
                socket.close();
            }
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                synchronized (sockets) {
                    sockets.add(socket);
                }
                Thread worker = new Thread(() -> new Connection(socket).run(), "adb-device-connection");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    // ---- keys ----

    /** Android's adb key: word count, n0inv, modulus (LE), R^2 mod n (LE), exponent; in Base64. */
    static String encodeKey(RSAPublicKey key) {
        BigInteger n = key.getModulus();
        int words = (n.bitLength() + 31) / 32;
        ByteBuffer buffer = ByteBuffer.allocate(12 + words * 8).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(words);
        buffer.putInt(n.modInverse(BigInteger.ONE.shiftLeft(32)).negate().intValue());
        putLittleEndian(buffer, n, words * 4);
        putLittleEndian(buffer, BigInteger.ONE.shiftLeft(words * 64).mod(n), words * 4);
        buffer.putInt(key.getPublicExponent().intValue());
        return Base64.getEncoder().encodeToString(buffer.array());
    }

    static RSAPublicKey decodeKey(String line) throws Exception {
        String text = line.trim();
        int space = text.indexOf(' ');
        byte[] raw = Base64.getDecoder().decode(space < 0 ? text : text.substring(0, space));
        ByteBuffer buffer = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        int words = buffer.getInt();
        buffer.getInt();
        byte[] modulus = new byte[words * 4];
        for (int i = modulus.length - 1; i >= 0; i--) {
            modulus[i] = buffer.get();
        }
        buffer.position(buffer.position() + words * 4);
        int exponent = buffer.getInt();
        return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(1, modulus), BigInteger.valueOf(exponent)));
    }

    private static void putLittleEndian(ByteBuffer buffer, BigInteger value, int length) {
        byte[] bytes = value.toByteArray();
        for (int i = 0; i < length; i++) {
            buffer.put(i < bytes.length ? bytes[bytes.length - 1 - i] : 0);
        }
    }

    /** True when the signature is the token's SHA-1 DigestInfo signed with one of the authorised keys. */
    boolean signedByAuthorisedKey(byte[] token, byte[] signature) throws IOException {
        byte[] expected = Arrays.copyOf(new byte[]{48, 33, 48, 9, 6, 5, 43, 14, 3, 2, 26, 5, 0, 4, 20}, 35);
        System.arraycopy(token, 0, expected, 15, 20);
        for (String line : read("adb_keys").split("\n")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            try {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, decodeKey(line));
                if (Arrays.equals(cipher.doFinal(signature), expected)) {
                    return true;
                }
            } catch (Exception otherKey) {
                // Not signed with this key.
            }
        }
        return false;
    }

    static int code(String name) {
        return ByteBuffer.wrap(name.getBytes(StandardCharsets.US_ASCII)).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /** Rewrites the head unit's absolute paths in a command or sync path to the root folder. */
    String toHost(String text) {
        Matcher m = DEVICE_PATH.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(out, Matcher.quoteReplacement(root.getPath() + "/" + m.group(1)));
        }
        return m.appendTail(out).toString();
    }

    // ---- one client connection ----

    final class Connection {
        final Socket socket;
        final Map<Integer, Stream> streams = new ConcurrentHashMap<>();
        final SecureRandom random = new SecureRandom();
        InputStream in;
        OutputStream out;
        int peerMaxData = 4096;
        int nextId = 1;
        boolean online;
        byte[] token;

        Connection(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try {
                in = socket.getInputStream();
                out = socket.getOutputStream();
                while (true) {
                    Message m = readMessage();
                    if (m.command == CNXN) {
                        peerMaxData = Math.max(256, Math.min(MAX_DATA, m.arg1));
                        if ("0".equals(prop("ro.adb.secure"))) {
                            connected();
                        } else {
                            challenge();
                        }
                    } else if (m.command == AUTH && token != null) {
                        auth(m);
                    } else if (!online) {
                        break;
                    } else if (m.command == OPEN) {
                        open(m);
                    } else if (m.command == WRTE) {
                        Stream s = streams.get(m.arg1);
                        if (s == null || s.remote != m.arg0) {
                            send(CLSE, 0, m.arg0, new byte[0]);
                        } else {
                            s.input(m.payload);
                        }
                    } else if (m.command == OKAY) {
                        Stream s = streams.get(m.arg1);
                        if (s != null) {
                            s.acks.release();
                        }
                    } else if (m.command == CLSE) {
                        Stream s = streams.remove(m.arg1);
                        if (s != null) {
                            s.stop();
                        }
                    }
                }
            } catch (Exception gone) {
                // The client closed the connection or sent something broken: drop it.
            } finally {
                for (Stream s : streams.values()) {
                    s.stop();
                }
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // Already closed.
                }
                synchronized (sockets) {
                    sockets.remove(socket);
                }
            }
        }

        void challenge() throws IOException {
            token = new byte[20];
            random.nextBytes(token);
            send(AUTH, 1, 0, token);
        }

        void auth(Message m) throws IOException {
            if (m.arg0 == 2) {
                if (signedByAuthorisedKey(token, m.payload)) {
                    connected();
                } else {
                    challenge();
                }
            } else if (m.arg0 == 3) {
                String key = new String(m.payload, StandardCharsets.UTF_8).replace("\0", "").trim();
                append("auth-requests", key + "\n");
                String answer = read("auth-prompt").trim();
                boolean valid;
                try {
                    decodeKey(key);
                    valid = true;
                } catch (Exception broken) {
                    valid = false;
                }
                if (valid && answer.equals("always")) {
                    append("adb_keys", key + "\n");
                    connected();
                } else if (valid && answer.equals("once")) {
                    connected();
                } else {
                    challenge();
                }
            }
        }

        void connected() throws IOException {
            online = true;
            token = null;
            String banner = "device::ro.product.name=" + prop("ro.product.name") + ";ro.product.model="
                    + prop("ro.product.model") + ";ro.product.device=" + prop("ro.product.device") + ";";
            send(CNXN, VERSION, MAX_DATA, (banner + "\0").getBytes(StandardCharsets.UTF_8));
        }

        void open(Message m) throws IOException {
            String destination = new String(m.payload, StandardCharsets.UTF_8).replace("\0", "");
            int local = nextId++;
            Stream s;
            if (destination.startsWith("shell:") || destination.startsWith("exec:")) {
                String command = destination.substring(destination.indexOf(':') + 1);
                s = new ShellStream(local, m.arg0, command, destination.startsWith("exec:"));
            } else if (destination.equals("sync:")) {
                s = new SyncStream(local, m.arg0);
            } else {
                send(CLSE, 0, m.arg0, new byte[0]);
                return;
            }
            streams.put(local, s);
            send(OKAY, local, m.arg0, new byte[0]);
            s.start();
        }

        synchronized void send(int command, int arg0, int arg1, byte[] payload) throws IOException {
            int sum = 0;
            for (byte b : payload) {
                sum += b & 255;
            }
            ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
            header.putInt(command).putInt(arg0).putInt(arg1).putInt(payload.length).putInt(sum).putInt(~command);
            out.write(header.array());
            out.write(payload);
            out.flush();
        }

        Message readMessage() throws IOException {
            ByteBuffer header = ByteBuffer.wrap(readFully(24)).order(ByteOrder.LITTLE_ENDIAN);
            Message m = new Message();
            m.command = header.getInt();
            m.arg0 = header.getInt();
            m.arg1 = header.getInt();
            int length = header.getInt();
            int sum = header.getInt();
            if (header.getInt() != ~m.command || length < 0 || length > MAX_DATA) {
                throw new IOException("bad header");
            }
            m.payload = readFully(length);
            int actual = 0;
            for (byte b : m.payload) {
                actual += b & 255;
            }
            if (actual != sum) {
                throw new IOException("bad checksum");
            }
            return m;
        }

        byte[] readFully(int length) throws IOException {
            byte[] buffer = new byte[length];
            int offset = 0;
            while (offset < length) {
                int n = in.read(buffer, offset, length - offset);
                if (n < 0) {
                    throw new EOFException();
                }
                offset += n;
            }
            return buffer;
        }

        /** One open stream; output goes out as WRTEs, each waiting for the client's OKAY. */
        abstract class Stream {
            final int local;
            final int remote;
            final Semaphore acks = new Semaphore(0);
            volatile boolean closed;

            Stream(int local, int remote) {
                this.local = local;
                this.remote = remote;
            }

            abstract void start() throws IOException;

            abstract void input(byte[] data) throws IOException;

            void stop() {
                closed = true;
            }

            void output(byte[] data, int length) throws IOException, InterruptedException {
                for (int offset = 0; offset < length && !closed; ) {
                    int n = Math.min(peerMaxData, length - offset);
                    send(WRTE, local, remote, Arrays.copyOfRange(data, offset, offset + n));
                    offset += n;
                    while (!closed && !acks.tryAcquire(1, TimeUnit.SECONDS)) {
                        // Waits for the OKAY, or for the stream to end.
                    }
                }
            }

            /** Closes from this side; the client echoes a CLSE that finds no stream. */
            void finish() {
                if (streams.remove(local) != null) {
                    try {
                        send(CLSE, local, remote, new byte[0]);
                    } catch (IOException gone) {
                        // The client has gone.
                    }
                }
                stop();
            }
        }

        /** shell:/exec: a bash process in the root folder; stdin is the stream data, stdout (and for shell: stderr) the output. */
        final class ShellStream extends Stream {
            final String command;
            final boolean raw;
            final ExecutorService stdin = Executors.newSingleThreadExecutor();
            Process process;

            ShellStream(int local, int remote, String command, boolean raw) {
                super(local, remote);
                this.command = command;
                this.raw = raw;
            }

            @Override
            void start() throws IOException {
                List<String> argv = new ArrayList<>(Arrays.asList("bash", "-c", toHost(command)));
                if (command.trim().isEmpty()) {
                    argv = Arrays.asList("bash", "-s");
                }
                ProcessBuilder builder = new ProcessBuilder(argv).directory(root);
                if (raw) {
                    builder.redirectError(ProcessBuilder.Redirect.DISCARD);
                } else {
                    builder.redirectErrorStream(true);
                }
                Map<String, String> env = builder.environment();
                env.put("PATH", bin.getPath() + File.pathSeparator + env.getOrDefault("PATH", "/usr/bin:/bin"));
                env.put("HEADUNIT_ROOT", root.getPath());
                env.put("HOME", root.getPath() + "/data/local/tmp");
                env.put("TMPDIR", root.getPath() + "/data/local/tmp");
                env.put("USER", "shell");
                process = builder.start();
                Thread pump = new Thread(this::pump, "adb-device-shell");
                pump.setDaemon(true);
                pump.start();
            }

            void pump() {
                byte[] buffer = new byte[65536];
                try (InputStream output = process.getInputStream()) {
                    int n;
                    while ((n = output.read(buffer)) > 0) {
                        output(buffer, n);
                    }
                    process.waitFor();
                    // The OKAYs for data already written to the shell go out before the close.
                    stdin.shutdown();
                    stdin.awaitTermination(5, TimeUnit.SECONDS);
                } catch (Exception ended) {
                    // The stream was closed.
                }
                finish();
            }

            @Override
            void input(byte[] data) {
                // Written on its own thread so a shell that is slow to read cannot hold up the OKAYs.
                stdin.execute(() -> {
                    try {
                        process.getOutputStream().write(data);
                        process.getOutputStream().flush();
                    } catch (IOException exited) {
                        // The shell has exited; the data is dropped as a pipe would.
                    }
                    try {
                        send(OKAY, local, remote, new byte[0]);
                    } catch (IOException gone) {
                        // The client has gone.
                    }
                });
            }

            @Override
            void stop() {
                super.stop();
                stdin.shutdown();
                if (process != null && process.isAlive()) {
                    process.descendants().forEach(ProcessHandle::destroyForcibly);
                    process.destroyForcibly();
                }
            }
        }

        /** sync: requests are an 8-byte id/length header and data, spread over any WRTEs. */
        final class SyncStream extends Stream {
            final ByteArrayOutputStream pending = new ByteArrayOutputStream();
            String path;
            int mode;
            FileOutputStream file;
            File target;
            File partial;
            String failure;

            SyncStream(int local, int remote) {
                super(local, remote);
            }

            @Override
            void start() {
            }

            @Override
            void input(byte[] data) throws IOException {
                send(OKAY, local, remote, new byte[0]);
                pending.write(data);
                byte[] buffer = pending.toByteArray();
                int offset = 0;
                while (buffer.length - offset >= 8) {
                    ByteBuffer header = ByteBuffer.wrap(buffer, offset, 8).order(ByteOrder.LITTLE_ENDIAN);
                    int id = header.getInt();
                    int length = header.getInt();
                    boolean hasBody = id == code("SEND") || id == code("DATA");
                    if (hasBody && buffer.length - offset - 8 < length) {
                        break;
                    }
                    byte[] body = hasBody ? Arrays.copyOfRange(buffer, offset + 8, offset + 8 + length) : new byte[0];
                    offset += 8 + body.length;
                    request(id, length, body);
                }
                pending.reset();
                pending.write(buffer, offset, buffer.length - offset);
            }

            void request(int id, int value, byte[] body) throws IOException {
                if (id == code("SEND")) {
                    String spec = new String(body, StandardCharsets.UTF_8);
                    int comma = spec.lastIndexOf(',');
                    path = comma < 0 ? spec : spec.substring(0, comma);
                    mode = comma < 0 ? 0644 : Integer.parseInt(spec.substring(comma + 1));
                    failure = null;
                    target = new File(toHost(path));
                    // The shell user may write only below /data/local/tmp and the shared storage.
                    if (!path.matches("/(data/local/tmp|sdcard|storage/emulated/0)/.+") || path.contains("/../")) {
                        failure = "couldn't create file: Permission denied";
                        return;
                    }
                    target.getParentFile().mkdirs();
                    partial = new File(target.getPath() + ".partial");
                    file = new FileOutputStream(partial);
                } else if (id == code("DATA")) {
                    if (file != null) {
                        file.write(body);
                    }
                } else if (id == code("DONE")) {
                    if (file != null) {
                        file.close();
                        file = null;
                        Files.move(partial.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                        target.setLastModified(value * 1000L);
                        target.setReadable(true, false);
                        target.setWritable((mode & 0200) != 0);
                    }
                    if (failure == null) {
                        reply(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(code("OKAY")).putInt(0).array(), false);
                    } else {
                        byte[] text = failure.getBytes(StandardCharsets.UTF_8);
                        ByteBuffer fail = ByteBuffer.allocate(8 + text.length).order(ByteOrder.LITTLE_ENDIAN);
                        reply(fail.putInt(code("FAIL")).putInt(text.length).put(text).array(), true);
                    }
                } else if (id == code("QUIT")) {
                    finish();
                } else {
                    byte[] text = "unknown sync request".getBytes(StandardCharsets.UTF_8);
                    ByteBuffer fail = ByteBuffer.allocate(8 + text.length).order(ByteOrder.LITTLE_ENDIAN);
                    reply(fail.putInt(code("FAIL")).putInt(text.length).put(text).array(), true);
                }
            }

            /** After a FAIL the service ends, as adbd's does. */
            void reply(byte[] data, boolean last) {
                // Sent from another thread: this one must go on reading to see the client's OKAY.
                Thread t = new Thread(() -> {
                    try {
                        output(data, data.length);
                    } catch (Exception gone) {
                        // The stream ended.
                    }
                    if (last) {
                        finish();
                    }
                }, "adb-device-sync");
                t.setDaemon(true);
                t.start();
            }

            @Override
            void stop() {
                super.stop();
                try {
                    if (file != null) {
                        file.close();
                        partial.delete();
                    }
                } catch (IOException ignored) {
                    // Nothing more to write.
                }
            }
        }
    }

    static final class Message {
        int command;
        int arg0;
        int arg1;
        byte[] payload;
    }
}
