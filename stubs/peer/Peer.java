/*
 * Peer: a stand-in for the other device (the desktop client or a second phone) that the app talks to
 * over the network. It is NOT part of the app: it exists so that the app's network jobs can be run and
 * tested on one machine (the app in network namespace $TVX_NS-app, this in $TVX_NS-peer, see
 * stubs/netns.sh). It speaks the app's protocol as the app's own code writes and reads it (network/*,
 * xml/*, digest/*, utils/EncryptTools, device/Keys, file/*): one message per TCP connection on port
 * 51167, the handshake in both roles and the pre-2.0 <publicKey> path, AES/CBC containers, the file
 * streams with their one-byte acks and the remote-input session.
 *
 * Run (JDK 17, no library): java stubs/peer/Peer.java [--app IP] [--dir FOLDER] [--id ID] [--name NAME]
 *   [--type T] [--version V] [--accept]
 * Commands are read from standard input, one per line ("help" lists them). Output, one line each
 * (line breaks inside a message are printed as \n):
 *   PEER id=.. name=.. type=.. version=.. app=.. dir=.. accept=..   LISTENING 51167
 *   RECV <xml>   a message from the app, decrypted      SENT <xml>   a message sent to the app
 *   HANDSHAKE <appId> initiator|listener|publicKey      ONLINE <appId> <ip>
 *   FILE OFFER <fileId> <bytes> <name or folder/>       FILE OFFERED <fileId> <path>
 *   FILE RECEIVED <path>   FILE COMPLETE <fileId> <path>   FILE ACCEPTED|REJECTED|CANCELED|SENT <fileId>
 *   FILE ERROR <fileId> <reason>   INPUT OPEN|CLOSED <appId>   INPUT s=.. c=.. x=.. y=.. t=<text>
 *   DROP <reason>   ERROR <reason>
 */

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Peer {

    static final int PORT = 51167;
    /** Bytes per file part, as the app's FileSender. */
    static final int CHUNK = 60 * 4096;
    static final String[] FIRST_LEVEL = {"</container>", "</ping>", "</pingStealth>", "</publicKey>", "</handshake1>"};
    /** The messages made of deviceId, deviceName and time only. */
    static final String[] PLAIN = {"sendMeMessages", "authorized", "phoneHangUp", "phoneAnswer", "phoneAnswerHandsFree",
            "phoneRingMute", "phoneMicOn", "phoneMicOff", "phoneVolumeUp", "phoneVolumeDown", "phoneEnabled", "phoneDisabled",
            "smsRequestAll", "smsDeleteAll", "contactRequestAll", "statusRequest", "remoteControlEnabled", "remoteControlDisabled"};
    static final String[] SMS_FIELDS = {"id", "address", "address4Group", "contactName", "subject", "body", "date", "simId",
            "read", "type", "seen", "attachmentPartId", "attachmentType", "isMMS", "addressMMS", "contactNameMMS"};

    static String appIp = "192.168.77.1";
    static String myId = "0123456789abcdef0123456789abcdef";
    static String myName = "Test Peer";
    static String myType = "4";
    static String myVersion = "2.9";
    static File dir = new File(System.getProperty("java.io.tmpdir"), "peer-files");
    static boolean autoAccept;

    static final Map<String, App> apps = new ConcurrentHashMap<>();
    /** The app the commands go to: the last one heard from. */
    static volatile App current;
    static final Map<String, Long> handshaking = new ConcurrentHashMap<>();
    static final Map<String, Incoming> incoming = new ConcurrentHashMap<>();
    static final Map<String, Outgoing> outgoing = new ConcurrentHashMap<>();

    /** One app device: the keys of this pair (as the app's Keys), its address and version. */
    static final class App {
        final String id;
        final String myKey = UUID.randomUUID().toString();
        final byte[] mySecret;
        final byte[] myIv;
        volatile String appKey, version = "", ip;
        volatile byte[] appSecret, appIv;
        volatile boolean online;

        App(String id) {
            this.id = id;
            try {
                // as EncryptTools.secretKey and secretKeyIV
                mySecret = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                        .generateSecret(new PBEKeySpec(myKey.toCharArray(), new byte[17], 1024, 128)).getEncoded();
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(mySecret, "AES"));
                myIv = cipher.getIV();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        boolean complete() {
            return appKey != null && appSecret != null && appIv != null;
        }

        byte[] encrypt(byte[] b) throws Exception {
            return aes(Cipher.ENCRYPT_MODE, mySecret, myIv, b);
        }

        byte[] decrypt(byte[] b) throws Exception {
            return aes(Cipher.DECRYPT_MODE, appSecret, appIv, b);
        }
    }

    /** A file or folder the app offers. */
    static final class Incoming {
        String id, name;
        long total, done, lastPart, lastReceivedSent;
        File base, target;
        OutputStream out;
        volatile boolean accepted;
    }

    /** A file or folder offered to the app. */
    static final class Outgoing {
        String id, phone;
        File root;
        List<File> files = new ArrayList<>();
        volatile boolean stop;
    }

    public static void main(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            String v = i + 1 < args.length ? args[i + 1] : null;
            switch (args[i]) {
                case "--app": appIp = v; i++; break;
                case "--dir": dir = new File(v).getAbsoluteFile(); i++; break;
                case "--id": myId = v; i++; break;
                case "--name": myName = v; i++; break;
                case "--type": myType = v; i++; break;
                case "--version": myVersion = v; i++; break;
                case "--accept": autoAccept = true; break;
                default:
                    System.out.println("usage: java stubs/peer/Peer.java [--app IP] [--dir FOLDER] [--id ID] [--name NAME]"
                            + " [--type T] [--version V] [--accept]");
                    System.exit(args[i].equals("--help") ? 0 : 2);
            }
        }
        ServerSocket server = new ServerSocket(PORT, 254);
        say("PEER id=" + myId + " name=" + myName + " type=" + myType + " version=" + myVersion + " app=" + appIp
                + " dir=" + dir.getAbsolutePath() + " accept=" + autoAccept);
        say("LISTENING " + PORT);
        new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve(s)).start();
                } catch (IOException e) {
                    say("ERROR " + e);
                }
            }
        }).start();
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                command(line.strip());
            } catch (Exception e) {
                say("ERROR " + e);
            }
        }
    }

    // ---------------------------------------------------------------- output and XML helpers

    static synchronized void say(String line) {
        System.out.println(line.replace("\r", "\\r").replace("\n", "\\n"));
        System.out.flush();
    }

    /** As TextUtils.getSubstring(xml, "<name>", "</name>"). */
    static String tag(String xml, String name) {
        int s = xml.indexOf("<" + name + ">");
        if (s < 0) return null;
        s += name.length() + 2;
        int e = xml.indexOf("</" + name + ">", s);
        return e < 0 ? null : xml.substring(s, e);
    }

    static String el(String name, Object value) {
        return "<" + name + ">" + (value == null ? "" : value) + "</" + name + ">";
    }

    static String enc(String s) {
        return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    static String ident() {
        return el("deviceId", myId) + el("deviceName", enc(myName)) + el("deviceType", myType) + el("appVersion", myVersion);
    }

    static String tail() {
        return el("deviceId", myId) + el("deviceName", enc(myName)) + el("time", System.currentTimeMillis());
    }

    /** A message of the app's usual shape: root, the given fields, deviceId, deviceName, time. */
    static String msg(String root, String fields) {
        return "<" + root + ">" + fields + tail() + "</" + root + ">";
    }

    static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    static byte[] b64d(String s) {
        return Base64.getDecoder().decode(nz(s));
    }

    static byte[] aes(int mode, byte[] key, byte[] iv, byte[] b) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(b);
    }

    /** VersionUtils.compareVersions("2.0", v) == 1: empty or older than 2.0. */
    static boolean older(String v) {
        try {
            return v == null || v.isBlank() || Integer.parseInt(v.trim().split("\\.")[0]) < 2;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /** Whether the app treats this peer as V2 (per-part acks, no fileReceived). */
    static boolean v2(App a) {
        return !older(myVersion) && !older(a.version);
    }

    static App app(String id) {
        return apps.computeIfAbsent(id, App::new);
    }

    // ---------------------------------------------------------------- wire

    /** As ReceiverUtils.getMessage: byte by byte, up to one of the end strings or EOF. */
    static String readUntil(InputStream in, String... ends) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1; ) {
            b.write(c);
            if (c == '>') {
                String s = b.toString(StandardCharsets.UTF_8);
                for (String e : ends) {
                    if (s.endsWith(e)) return s;
                }
            }
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    /** As ReceiverUtils.getData: the <dataSize> bytes that follow, null without a dataSize. */
    static byte[] readData(String xml, InputStream in) throws IOException {
        String size = tag(xml, "dataSize");
        if (size == null || size.isBlank()) return null;
        byte[] data = in.readNBytes(Integer.parseInt(size.trim()));
        if (data.length < Integer.parseInt(size.trim())) throw new EOFException();
        return data;
    }

    /** As XmlUtils.container: the header, then the inner XML encrypted with this peer's key and IV. */
    static byte[] container(App a, String inner) throws Exception {
        byte[] data = a.encrypt(inner.getBytes(StandardCharsets.UTF_8));
        return concat(("<container>" + el("deviceId", myId) + el("dataSize", data.length) + "</container>")
                .getBytes(StandardCharsets.UTF_8), data);
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** One message on its own connection, as Sender.sendAndClose. */
    static void send(String ip, byte[] bytes, String shown) throws IOException {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(ip, PORT), 20000);
            s.getOutputStream().write(bytes);
            s.getOutputStream().flush();
        }
        say("SENT " + shown);
    }

    static void send(String ip, String firstLevel) throws IOException {
        send(ip, firstLevel.getBytes(StandardCharsets.UTF_8), firstLevel);
    }

    static void send(App a, String inner) throws Exception {
        send(a.ip, container(a, inner), inner);
    }

    static String ping(String root, App a) throws Exception {
        String idEnc = a != null && a.complete() ? b64(a.encrypt(myId.getBytes(StandardCharsets.UTF_8))) : "";
        return "<" + root + ">" + ident() + el("time", System.currentTimeMillis()) + el("deviceIdEnc", idEnc) + "</" + root + ">";
    }

    static String pingReply() {
        return "<pingReply>" + ident() + el("deviceHasSmsPerm", "1") + el("time", System.currentTimeMillis()) + "</pingReply>";
    }

    static String handshake(String root, App a) {
        String keys = a == null ? "" : el("key", b64(a.myKey.getBytes(StandardCharsets.UTF_8))) + el("secretKey", b64(a.mySecret))
                + el("secretKeyIV", b64(a.myIv));
        return "<" + root + ">" + ident() + el("time", System.currentTimeMillis()) + keys + "</" + root + ">";
    }

    static String publicKey(App a) {
        return "<publicKey>" + ident() + el("time", System.currentTimeMillis()) + el("key", a.myKey) + el("secretKey", b64(a.mySecret))
                + el("secretKeyIV", b64(a.myIv)) + "</publicKey>";
    }

    static void online(App a) {
        if (!a.online) {
            a.online = true;
            say("ONLINE " + a.id + " " + a.ip);
        }
    }

    // ---------------------------------------------------------------- handshake (HandshakeManager)

    /** Keys from the app's handshake2, as HandshakeManager.readHandshake2. */
    static void store(App a, String hs2) {
        a.appKey = new String(b64d(tag(hs2, "key")), StandardCharsets.UTF_8);
        a.appSecret = b64d(tag(hs2, "secretKey"));
        a.appIv = b64d(tag(hs2, "secretKeyIV"));
        a.version = nz(tag(hs2, "appVersion"));
        a.online = false;
    }

    /** The app starts: its handshake1 read, then ours, its handshake2, ours. */
    static void listen(String hs1, InputStream in, OutputStream out, String ip) {
        say("RECV " + hs1);
        String id = tag(hs1, "deviceId");
        try {
            App a = app(id);
            write(out, handshake("handshake1", null));
            String hs2 = readUntil(in, "</handshake2>");
            say("RECV " + hs2);
            store(a, hs2);
            write(out, handshake("handshake2", a));
            a.ip = ip;
            current = a;
            say("HANDSHAKE " + id + " listener");
        } catch (Exception e) {
            apps.remove(id);
            say("ERROR handshake " + e);
        }
    }

    /** This peer starts: handshake1, the app's, our handshake2, the app's; then a ping. */
    static void handshake(String ip) throws Exception {
        App a;
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(ip, PORT), 60000);
            s.setSoTimeout(60000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            write(out, handshake("handshake1", null));
            String hs1 = readUntil(in, "</handshake1>");
            say("RECV " + hs1);
            String id = tag(hs1, "deviceId");
            if (id == null || id.isEmpty()) throw new EOFException("no handshake1 from " + ip);
            a = app(id);
            try {
                write(out, handshake("handshake2", a));
                String hs2 = readUntil(in, "</handshake2>");
                say("RECV " + hs2);
                store(a, hs2);
            } catch (Exception e) {
                apps.remove(id);
                throw e;
            }
            a.ip = ip;
            current = a;
            say("HANDSHAKE " + id + " initiator");
        }
        send(ip, ping("ping", null));
    }

    static void write(OutputStream out, String xml) throws IOException {
        out.write(xml.getBytes(StandardCharsets.UTF_8));
        out.flush();
        say("SENT " + xml);
    }

    /** A ping from an app without keys, as HandshakeManager.add: old path, handshake or a ping back. */
    static void associate(App a) throws Exception {
        if (older(a.version) || older(myVersion)) {
            if (a.appKey == null) send(a.ip, publicKey(a));
        } else if (myId.compareTo(a.id) > 0) {
            startHandshake(a.id, a.ip);
        } else {
            send(a.ip, ping("ping", null));
        }
    }

    /** A handshake on its own thread, unless one with that app started less than 120 s ago is still going. */
    static void startHandshake(String id, String ip) {
        Long last = handshaking.get(id);
        if (last == null || System.currentTimeMillis() - last > 120000) {
            handshaking.put(id, System.currentTimeMillis());
            new Thread(() -> {
                try {
                    handshake(ip);
                } catch (Exception e) {
                    say("ERROR handshake " + e);
                } finally {
                    handshaking.remove(id);
                }
            }).start();
        }
    }

    // ---------------------------------------------------------------- server (Receiver)

    static void serve(Socket s) {
        try (s) {
            s.setSoTimeout(120000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String ip = s.getInetAddress().getHostAddress();
            String m = readUntil(in, FIRST_LEVEL);
            if (m.contains("</handshake1>")) listen(m, in, out, ip);
            else if (m.contains("</container>")) opened(m, in, out, s, ip);
            else if (!m.isEmpty()) {
                say("RECV " + m);
                firstLevel(m, ip);
            }
        } catch (Exception e) {
            say("ERROR " + e);
        }
    }

    /** ping, pingStealth (PingDigester, PingStealthDigester) and publicKey (PublicKeyDigester). */
    static void firstLevel(String m, String ip) throws Exception {
        String id = tag(m, "deviceId");
        if (id == null || id.equals(myId)) return;
        App a = app(id);
        a.ip = ip;
        a.version = nz(tag(m, "appVersion"));
        current = a;
        if (m.contains("</publicKey>")) {
            if (a.appKey == null) {
                send(ip, publicKey(a));
                a.appKey = tag(m, "key");
                a.appSecret = b64d(tag(m, "secretKey"));
                a.appIv = b64d(tag(m, "secretKeyIV"));
                say("HANDSHAKE " + id + " publicKey");
                send(a, pingReply());
                online(a);
            }
        } else if (m.contains("</ping>") || m.contains("</pingStealth>")) {
            if (a.complete()) {
                send(a, pingReply());
                online(a);
            } else {
                associate(a);
            }
        }
    }

    /** A container: decrypted with the app's key, then the file stream, remote input or one message. */
    static void opened(String m, InputStream in, OutputStream out, Socket s, String ip) throws Exception {
        String id = tag(m, "deviceId");
        byte[] data = readData(m, in);
        App a = id == null ? null : apps.get(id);
        if (a == null || !a.complete() || data == null) {
            say("DROP container from " + id + ": no keys");
            // the app kept keys from an earlier run of this peer: a new handshake replaces them
            if (id != null && !older(myVersion)) startHandshake(id, ip);
            return;
        }
        String x;
        try {
            x = new String(a.decrypt(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            say("DROP container from " + id + ": " + e);
            return;
        }
        a.ip = ip;
        current = a;
        if (x.contains("</fileSend>")) {
            receiveFile(a, x, in, out);
            return;
        }
        say("RECV " + x);
        if (x.contains("</remoteInput>")) remoteInput(a, in, out, s);
        else if (x.contains("</pingReply>")) {
            a.version = nz(tag(x, "appVersion"));
            online(a);
        } else if (x.contains("< /file>")) offer(a, x);
        else if (x.contains("</fileAccepted>")) {
            Outgoing o = outgoing.get(nz(tag(x, "fileId")));
            if (o != null) {
                say("FILE ACCEPTED " + o.id);
                new Thread(() -> stream(a, o)).start();
            }
        } else if (x.contains("</fileRejected>")) {
            Outgoing o = outgoing.remove(nz(tag(x, "fileId")));
            if (o != null) {
                o.stop = true;
                say("FILE REJECTED " + o.id);
            }
        } else if (x.contains("</fileCanceled>")) {
            Incoming f = incoming.remove(nz(tag(x, "fileId")));
            if (f != null) say("FILE CANCELED " + f.id);
        }
    }

    /** The remote-input session: raw <rIE> events, each answered with one byte. */
    static void remoteInput(App a, InputStream in, OutputStream out, Socket s) throws Exception {
        s.setSoTimeout(0);
        say("INPUT OPEN " + a.id);
        while (true) {
            String e = readUntil(in, "</rIE>");
            if (!e.endsWith("</rIE>")) break;
            say("RECV " + e);
            String text = new String(a.decrypt(b64d(tag(e, "t"))), StandardCharsets.UTF_8);
            say("INPUT s=" + tag(e, "s") + " c=" + tag(e, "c") + " x=" + tag(e, "x") + " y=" + tag(e, "y") + " t=" + text);
            out.write('1');
            out.flush();
        }
        say("INPUT CLOSED " + a.id);
    }

    // ---------------------------------------------------------------- files the app sends (FileReceiver)

    static void offer(App a, String x) throws Exception {
        Incoming f = new Incoming();
        f.id = nz(tag(x, "fileId"));
        f.name = nz(tag(x, "fileName"));
        String path = nz(tag(x, "path")).replace('\\', '/');
        f.total = (long) Math.max(Double.parseDouble(tag(x, "size")), Double.parseDouble(tag(x, "totalSize")));
        f.base = f.name.isEmpty() ? new File(dir, path.substring(path.lastIndexOf('/') + 1)) : dir;
        incoming.put(f.id, f);
        say("FILE OFFER " + f.id + " " + f.total + " " + (f.name.isEmpty() ? path + "/" : f.name));
        if (autoAccept) answer(a, f.id, true);
    }

    static void answer(App a, String id, boolean accept) throws Exception {
        Incoming f = accept ? incoming.get(id) : incoming.remove(id);
        if (f != null) f.accepted = accept;
        send(a, msg(accept ? "fileAccepted" : "fileRejected", el("fileId", id)));
    }

    /** As ReceiverUtils.receiveFile: part after part on one connection, a "1" after each for V2. */
    static void receiveFile(App a, String x, InputStream in, OutputStream out) throws Exception {
        boolean v2 = v2(a);
        while (x != null && !x.isEmpty()) {
            byte[] data = readData(x, in);
            if (data == null) break;
            say("RECV " + x);
            if (v2) {
                out.write('1');
                out.flush();
            }
            part(a, x, data, v2);
            String header = readUntil(in, FIRST_LEVEL);
            byte[] d = readData(header, in);
            x = d == null ? null : new String(a.decrypt(d), StandardCharsets.UTF_8);
        }
    }

    /** One part, as FileSendDigester and FileReceiver.receivedData. */
    static void part(App a, String x, byte[] data, boolean v2) throws Exception {
        Incoming f = incoming.get(nz(tag(x, "fileId")));
        if (f == null || !f.accepted) {
            say("DROP fileSend for a file not accepted: " + tag(x, "fileId"));
            return;
        }
        try {
            byte[] plain = a.decrypt(data);
            long part = Long.parseLong(tag(x, "part"));
            if (part == 1) {
                File target = new File(new File(f.base, nz(tag(x, "path")).replace('\\', '/')), tag(x, "fileName"));
                if (!target.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
                    throw new IOException("Invalid path " + target);
                target.getParentFile().mkdirs();
                f.target = target;
                f.out = new FileOutputStream(target);
                f.lastPart = 0;
            }
            if (part <= f.lastPart) return;
            if (part != f.lastPart + 1) throw new IOException("Received wrong part, expected " + (f.lastPart + 1) + " received " + part);
            f.lastPart = part;
            f.out.write(plain);
            f.done += plain.length;
            if (!v2 && System.currentTimeMillis() - f.lastReceivedSent > 20000) {
                f.lastReceivedSent = System.currentTimeMillis();
                send(a, msg("fileReceived", el("fileId", f.id) + el("part", part)));
            }
            if (part == Long.parseLong(tag(x, "parts"))) {
                f.out.close();
                f.out = null;
                say("FILE RECEIVED " + f.target.getPath());
            }
            if (f.done == f.total) {
                incoming.remove(f.id);
                say("FILE COMPLETE " + f.id + " " + (f.name.isEmpty() ? f.base : f.target).getPath());
            }
        } catch (Exception e) {
            say("FILE ERROR " + f.id + " " + e);
            if (f.out != null) f.out.close();
            answer(a, f.id, false);
        }
    }

    // ---------------------------------------------------------------- files sent to the app (FileSender)

    static void offerFile(App a, String path, String phone) throws Exception {
        Outgoing o = new Outgoing();
        o.id = UUID.randomUUID().toString().replace("-", "");
        o.root = new File(path).getAbsoluteFile();
        o.phone = phone;
        if (!o.root.exists()) throw new FileNotFoundException(path);
        boolean folder = o.root.isDirectory();
        if (folder) {
            try (Stream<Path> w = Files.walk(o.root.toPath())) {
                w.filter(Files::isRegularFile).sorted().forEach(p -> o.files.add(p.toFile()));
            }
        } else {
            o.files.add(o.root);
        }
        long total = 0;
        for (File f : o.files) total += f.length();
        outgoing.put(o.id, o);
        send(a, "< file>" + el("fileId", o.id) + el("path", folder ? o.root.getName() : "") + el("fileName", folder ? "" : o.root.getName())
                + el("elements", o.files.size()) + el("size", folder ? -1 : total) + el("totalSize", folder ? total : -1)
                + el("phoneNumber", phone) + tail() + "< /file>");
        say("FILE OFFERED " + o.id + " " + o.root);
    }

    /** After <fileAccepted>: every part on one connection, reading the app's one-byte ack after each (V2). */
    static void stream(App a, Outgoing o) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(a.ip, PORT), 20000);
            s.setSoTimeout(50000);
            OutputStream out = s.getOutputStream();
            InputStream in = s.getInputStream();
            boolean v2 = v2(a);
            int element = 0;
            for (File f : o.files) {
                element++;
                String sub = "";
                if (o.root.isDirectory()) {
                    sub = o.root.toPath().relativize(f.getParentFile().toPath()).toString().replace('\\', '/');
                    if (!sub.isEmpty()) sub += "/";
                }
                long size = f.length();
                long parts = (size + CHUNK - 1) / CHUNK;
                try (InputStream fin = new FileInputStream(f)) {
                    for (long p = 1; p <= parts && !o.stop; p++) {
                        byte[] data = a.encrypt(fin.readNBytes(CHUNK));
                        String x = "<fileSend>" + el("fileId", o.id) + el("path", sub) + el("fileName", f.getName()) + el("element", element)
                                + el("part", p) + el("parts", parts) + el("size", size) + tail() + el("dataSize", data.length)
                                + el("phoneNumber", o.phone) + "</fileSend>";
                        out.write(container(a, x));
                        out.write(data);
                        out.flush();
                        say("SENT " + x);
                        if (v2 && in.read() == -1) throw new EOFException("no ack for part " + p);
                    }
                }
            }
            if (!o.stop) say("FILE SENT " + o.id);
        } catch (Exception e) {
            say("FILE ERROR " + o.id + " " + e);
        } finally {
            outgoing.remove(o.id);
        }
    }

    // ---------------------------------------------------------------- commands

    static final String HELP = String.join("\n",
            "Commands (names are case-insensitive; <text> is the rest of the line; k=v fields may be quoted: title=\"Hi there\";",
            "fields left out are sent empty; texts are URL-encoded where the app encodes them):",
            "  help | quit",
            "  handshake [ip]                  start the handshake (this peer as initiator)",
            "  ping [ip] | pingStealth [ip]    first-level ping (deviceIdEnc filled once keys exist)",
            "  publicKey                       pre-2.0 key exchange (start with --version 1.9)",
            "  pingReply",
            "  raw <xml>                       any XML, wrapped in a container",
            "  message <text> | messageReply <id> | poke | toast <text> | clipboard <text> | openInBrowser <url>",
            "  sendMeMessages | authorized | statusRequest | smsRequestAll | smsDeleteAll | contactRequestAll",
            "  phoneHangUp | phoneAnswer | phoneAnswerHandsFree | phoneRingMute | phoneMicOn | phoneMicOff",
            "  phoneVolumeUp | phoneVolumeDown | phoneEnabled | phoneDisabled | phoneCall <number>",
            "  remoteControl <type> | remoteControlEnabled | remoteControlDisabled",
            "  notification notificationId= notificationMyId= isDialer=0 callerName= callerNumber= packageName= appName=",
            "               title= ticker= text= isSMS=0 notificationHaveReply=0 actions=<text>,<text>",
            "  notificationRemoved notificationId= notificationMyId= packageName= appName= title= ticker= text=",
            "  notificationDismiss <myId> | notificationReply <myId> <text> | notificationAction <myId> <actionText>",
            "  status batteryCharging= batteryLevel= batteryLevelDecimal= temperature= temperatureDecimal=",
            "         disksName=a,b disksFill=1,2 disksFreeSize=1,2 disksTotalSize=1,2",
            "  sms [latest=0|1] \"id=..|address=..|body=..|date=dd/MM/yyyy HH:mm:ss|type=1|...\" ...   (one quoted item per SMS;",
            "      fields: " + String.join(" ", SMS_FIELDS) + ")",
            "  smsSend address= body= simId= isMMS=0 | smsDelete <id,id,...>",
            "  smsAttachmentRequest <id> <attachmentPartId> | smsAttachment <id> <attachmentPartId> <text>",
            "  contactAll \"id=..|displayName=..|hasIcon=0|street=..|city=..|country=..|phone=<number>:<type>|...\" ...",
            "  contactIconRequest <contactId> | appIconRequest <packageName>",
            "  file <path> [phoneNumber]       offer a file or folder; the parts follow the app's fileAccepted",
            "  fileAccepted <fileId> | fileRejected <fileId>   answer the app's offer",
            "  fileCanceled <fileId>           cancel an offer of this peer | fileReceived <fileId> <part>");

    static void command(String line) throws Exception {
        if (line.isEmpty()) return;
        List<String> t = tokens(line);
        String c = t.get(0).toLowerCase(Locale.ROOT);
        for (String root : PLAIN) {
            if (root.toLowerCase(Locale.ROOT).equals(c)) {
                send(target(), msg(root, ""));
                return;
            }
        }
        Map<String, String> kv = kv(t);
        switch (c) {
            case "help":
                synchronized (Peer.class) {
                    System.out.println(HELP);
                }
                return;
            case "quit":
                System.exit(0);
                return;
            case "handshake":
                handshake(t.size() > 1 ? t.get(1) : ip());
                return;
            case "ping":
            case "pingstealth":
                send(t.size() > 1 ? t.get(1) : ip(), ping(c.equals("ping") ? "ping" : "pingStealth", current));
                return;
            case "publickey": {
                App a = current;
                if (a == null) throw new IllegalStateException("no app known yet: wait for its ping");
                send(a.ip, publicKey(a));
                return;
            }
            case "pingreply":
                send(target(), pingReply());
                return;
            case "raw":
                send(target(), rest(line, 1));
                return;
            case "message":
                send(target(), "<message>" + el("text", enc(rest(line, 1))) + el("id", UUID.randomUUID()) + tail() + "</message>");
                return;
            case "messagereply":
                send(target(), msg("messageReply", el("id", arg(t, 1))));
                return;
            case "poke":
                send(target(), msg("poke", el("id", UUID.randomUUID())));
                return;
            case "toast":
            case "clipboard":
            case "openinbrowser":
                send(target(), msg(c.equals("openinbrowser") ? "openInBrowser" : c, el("text", enc(rest(line, 1)))));
                return;
            case "phonecall":
                send(target(), msg("phoneCall", el("phoneNumber", rest(line, 1))));
                return;
            case "remotecontrol":
                send(target(), msg("remoteControl", el("remoteControlType", arg(t, 1))));
                return;
            case "notification": {
                StringBuilder actions = new StringBuilder();
                for (String action : nz(kv.get("actions")).split(",")) {
                    if (!action.isEmpty()) actions.append("<notificationAction>").append(el("actionText", action)).append("</notificationAction>");
                }
                send(target(), msg("notification", el("notificationId", kv.get("notificationId"))
                        + el("notificationMyId", enc(kv.get("notificationMyId"))) + el("isDialer", kv.getOrDefault("isDialer", "0"))
                        + el("callerName", kv.get("callerName")) + el("callerNumber", kv.get("callerNumber"))
                        + el("packageName", kv.get("packageName")) + el("appName", kv.get("appName")) + el("title", enc(kv.get("title")))
                        + el("ticker", enc(kv.get("ticker"))) + el("text", enc(kv.get("text"))) + el("isSMS", kv.getOrDefault("isSMS", "0"))
                        + el("notificationHaveReply", kv.getOrDefault("notificationHaveReply", "0"))
                        + el("notificationActions", actions)));
                return;
            }
            case "notificationremoved":
                send(target(), msg("notificationRemoved", el("notificationId", kv.get("notificationId"))
                        + el("notificationMyId", enc(kv.get("notificationMyId"))) + el("packageName", kv.get("packageName"))
                        + el("appName", kv.get("appName")) + el("title", enc(kv.get("title"))) + el("ticker", enc(kv.get("ticker")))
                        + el("text", enc(kv.get("text")))));
                return;
            case "notificationdismiss":
                send(target(), msg("notificationDismiss", el("notificationMyId", enc(arg(t, 1)))));
                return;
            case "notificationreply":
            case "notificationaction":
                send(target(), msg(c.equals("notificationreply") ? "notificationReply" : "notificationAction",
                        el("notificationMyId", enc(arg(t, 1))) + el("text", enc(rest(line, 2)))));
                return;
            case "status":
                send(target(), msg("status", el("batteryCharging", kv.get("batteryCharging")) + el("batteryLevel", kv.get("batteryLevel"))
                        + el("batteryLevelDecimal", kv.get("batteryLevelDecimal")) + el("temperature", kv.get("temperature"))
                        + el("temperatureDecimal", kv.get("temperatureDecimal")) + el("disksName", enc(kv.get("disksName")))
                        + el("disksFill", kv.get("disksFill")) + el("disksFreeSize", kv.get("disksFreeSize"))
                        + el("disksTotalSize", kv.get("disksTotalSize"))));
                return;
            case "sms": {
                StringBuilder items = new StringBuilder();
                for (String item : t.subList(1, t.size())) {
                    if (item.startsWith("latest=")) continue;
                    Map<String, String> f = fields(item, null);
                    items.append("<item>");
                    for (String n : SMS_FIELDS) items.append(el(n, n.equals("isMMS") ? f.getOrDefault(n, "0") : f.get(n)));
                    items.append("</item>");
                }
                send(target(), msg("sms", items + el("latest", kv.getOrDefault("latest", "0"))));
                return;
            }
            case "smssend":
                send(target(), msg("smsSend", el("address", kv.get("address")) + el("body", kv.get("body")) + el("simId", kv.get("simId"))
                        + el("isMMS", kv.getOrDefault("isMMS", "0"))));
                return;
            case "smsdelete":
                send(target(), msg("smsDelete", el("idList", arg(t, 1))));
                return;
            case "smsattachmentrequest":
                send(target(), msg("smsAttachmentRequest", el("id", arg(t, 1)) + el("attachmentPartId", arg(t, 2))));
                return;
            case "smsattachment": {
                App a = target();
                byte[] data = a.encrypt(rest(line, 3).getBytes(StandardCharsets.UTF_8));
                String x = msg("smsAttachment", el("id", arg(t, 1)) + el("attachmentPartId", arg(t, 2)) + el("dataSize", data.length));
                send(a.ip, concat(container(a, x), data), x);
                return;
            }
            case "contactall": {
                StringBuilder contacts = new StringBuilder();
                for (String item : t.subList(1, t.size())) {
                    List<String> phones = new ArrayList<>();
                    Map<String, String> f = fields(item, phones);
                    contacts.append("<contact>").append(el("id", f.get("id"))).append(el("displayName", f.get("displayName")))
                            .append(el("hasIcon", f.getOrDefault("hasIcon", "0"))).append(el("street", f.get("street")))
                            .append(el("city", f.get("city"))).append(el("country", f.get("country")));
                    for (String phone : phones) {
                        int k = phone.lastIndexOf(':');
                        contacts.append("<phoneNumberItem>").append(el("id", f.get("id"))).append(el("phoneNumber", k < 0 ? phone : phone.substring(0, k)))
                                .append(el("phoneType", k < 0 ? "" : phone.substring(k + 1))).append("</phoneNumberItem>");
                    }
                    contacts.append("</contact>");
                }
                send(target(), msg("contactAll", contacts.toString()));
                return;
            }
            case "contacticonrequest":
                send(target(), msg("contactIconRequest", el("id", arg(t, 1))));
                return;
            case "appiconrequest":
                send(target(), msg("appIconRequest", el("packageName", arg(t, 1))));
                return;
            case "file":
                offerFile(target(), arg(t, 1), t.size() > 2 ? t.get(2) : "");
                return;
            case "fileaccepted":
            case "filerejected":
                answer(target(), arg(t, 1), c.equals("fileaccepted"));
                return;
            case "filecanceled": {
                Outgoing o = outgoing.remove(arg(t, 1));
                if (o != null) o.stop = true;
                send(target(), msg("fileCanceled", el("fileId", arg(t, 1))));
                return;
            }
            case "filereceived":
                send(target(), msg("fileReceived", el("fileId", arg(t, 1)) + el("part", arg(t, 2))));
                return;
            default:
                say("ERROR unknown command " + t.get(0) + " (type help)");
        }
    }

    /** The app the commands go to; it must have finished the key exchange. */
    static App target() {
        App a = current;
        if (a == null || !a.complete() || a.ip == null) throw new IllegalStateException("no keys with the app yet: wait for its ping or type handshake");
        return a;
    }

    static String ip() {
        App a = current;
        return a != null && a.ip != null ? a.ip : appIp;
    }

    static String arg(List<String> t, int i) {
        if (i >= t.size()) throw new IllegalArgumentException("missing argument " + i + " of " + t.get(0));
        return t.get(i);
    }

    /** Words split on blanks; double quotes keep blanks inside a word and are dropped. */
    static List<String> tokens(String line) {
        List<String> t = new ArrayList<>();
        StringBuilder b = null;
        boolean quoted = false;
        for (char ch : line.toCharArray()) {
            if (ch == '"') {
                quoted = !quoted;
                if (b == null) b = new StringBuilder();
            } else if (Character.isWhitespace(ch) && !quoted) {
                if (b != null) t.add(b.toString());
                b = null;
            } else {
                if (b == null) b = new StringBuilder();
                b.append(ch);
            }
        }
        if (b != null) t.add(b.toString());
        return t;
    }

    /** The line after its first n words, as typed. */
    static String rest(String line, int n) {
        String s = line.strip();
        for (int i = 0; i < n; i++) {
            int k = 0;
            while (k < s.length() && !Character.isWhitespace(s.charAt(k))) k++;
            s = s.substring(k).stripLeading();
        }
        return s;
    }

    static Map<String, String> kv(List<String> t) {
        Map<String, String> m = new HashMap<>();
        for (String w : t.subList(1, t.size())) {
            int k = w.indexOf('=');
            if (k > 0) m.put(w.substring(0, k), w.substring(k + 1));
        }
        return m;
    }

    /** "a=1|b=2|phone=..": the fields of one item; "phone" entries go to phones. */
    static Map<String, String> fields(String item, List<String> phones) {
        Map<String, String> m = new HashMap<>();
        for (String f : item.split("\\|")) {
            int k = f.indexOf('=');
            if (k <= 0) continue;
            if (phones != null && f.startsWith("phone=")) phones.add(f.substring(k + 1));
            else m.put(f.substring(0, k), f.substring(k + 1));
        }
        return m;
    }
}
