/*
 * Test helper for the light upload: starts the car's light receiver stand-in (stubs/stub/LightReceiver)
 * as its own program inside a network namespace that this run makes (ip netns, as root), joined to the
 * test's namespace by a veth pair on a private /30 (10.213.x.0), so the app reaches it at a private
 * IPv4 address as on the car's Wi-Fi, never on the real network. close() stops it and deletes the
 * namespace with its veth pair.
 */
package app.installer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

final class LightReceiverNet implements AutoCloseable {
    final String namespace;
    final String address;
    final int port = 18080;
    final File folder;
    private final Process receiver;

    LightReceiverNet(File folder, String token) throws Exception {
        int n = (int) (ProcessHandle.current().pid() % 200) + 20;
        this.namespace = "lightrx" + n;
        this.address = "10.213." + n + ".2";
        this.folder = folder;
        String host = "lrxa" + n;
        String peer = "lrxb" + n;
        sh("ip netns del " + namespace + " 2>/dev/null; ip link del " + host + " 2>/dev/null; "
                + "ip netns add " + namespace + " && "
                + "ip link add " + host + " type veth peer name " + peer + " && "
                + "ip link set " + peer + " netns " + namespace + " && "
                + "ip addr add 10.213." + n + ".1/30 dev " + host + " && ip link set " + host + " up && "
                + "ip netns exec " + namespace + " ip addr add " + address + "/30 dev " + peer + " && "
                + "ip netns exec " + namespace + " ip link set " + peer + " up && "
                + "ip netns exec " + namespace + " ip link set lo up");
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        receiver = new ProcessBuilder("ip", "netns", "exec", namespace, java, "-cp",
                new File("target/classes").getAbsolutePath(), "stub.LightReceiver",
                folder.getAbsolutePath(), address, String.valueOf(port), token)
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(receiver.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        if (!"ready".equals(line)) {
            close();
            throw new IllegalStateException("light receiver did not start: " + line);
        }
    }

    String qr(String token) {
        return "http://" + address + ":" + port + "/#" + token;
    }

    @Override
    public void close() throws Exception {
        if (receiver != null) {
            receiver.destroy();
            receiver.waitFor(5, TimeUnit.SECONDS);
        }
        sh("ip netns del " + namespace + " 2>/dev/null; true");
    }

    private static void sh(String command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IllegalStateException(command + ": " + output);
    }
}
