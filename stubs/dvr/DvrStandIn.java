package dvr;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * A plain stand-in for the dash-cam recorder device, not the device: it lets the app's code run on
 * 127.0.0.1. It answers the recorder's HTTP commands (port 80) from its own state and from the files
 * of the folder it is given (CARDV/MOVIE, CARDV/MOVIE/RO = locked, CARDV/PHOTO), streams those
 * photos as MJPEG (port 8192), tells recording/lock changes on the status socket (port 3333) and
 * sends the MSTAR UDP words to 127.0.0.1:49152. Plain Java SE, no Android classes.
 */
public class DvrStandIn {
    private static final String HOST = "127.0.0.1";
    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";
    // Cmd numbers of the 3014 state list; indices 2,3,7,10,16,17 are the ones the app reads.
    private static final int[] STATE_CMDS = {1002, 1003, 2002, 2003, 2004, 2005, 2006, 2007, 2008, 2010,
            2011, 3007, 3008, 3009, 3025, 3026, 8004, 8005};

    private final File root, movie, ro, photo;
    private final Map<Integer, Integer> settings = new HashMap<Integer, Integer>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Set<Closeable> open = Collections.synchronizedSet(new HashSet<Closeable>());
    private final List<Thread> threads = Collections.synchronizedList(new ArrayList<Thread>());
    private final List<OutputStream> statusClients = Collections.synchronizedList(new ArrayList<OutputStream>());
    private volatile boolean running;
    private boolean noCard, failNext;
    private long recStart;
    private int captureCount;
    private volatile int mjpegClients;
    private String date = "", time = "";
    private byte[] tinyJpeg;

    public DvrStandIn(File folder) {
        root = folder;
        movie = new File(folder, "CARDV/MOVIE");
        ro = new File(movie, "RO");
        photo = new File(folder, "CARDV/PHOTO");
        ro.mkdirs();
        photo.mkdirs();
        reset();
        settings.put(3001, 1);
        settings.put(3028, 0);
        settings.put(2001, 1); // a dash-cam records from power-up
        recStart = System.currentTimeMillis();
    }

    private void reset() {
        settings.put(2002, 0);
        settings.put(2003, 1);
        settings.put(2011, 2);
        settings.put(2007, 0);
        settings.put(8004, 0);
        settings.put(8005, 0);
        settings.put(1002, 0);
    }

    public synchronized void start() throws IOException {
        if (running) return;
        running = true;
        try {
            listen(80, 0);
            listen(8192, 1);
            listen(3333, 2);
        } catch (IOException e) {
            stop();
            throw e;
        }
    }

    /** Closes every socket and ends every thread it started. */
    public void stop() {
        running = false;
        Closeable[] all;
        synchronized (open) {
            all = open.toArray(new Closeable[0]);
            open.clear();
        }
        for (Closeable c : all) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
        statusClients.clear();
        Thread[] ts;
        synchronized (threads) {
            ts = threads.toArray(new Thread[0]);
            threads.clear();
        }
        for (Thread t : ts) {
            t.interrupt();
            try {
                if (t != Thread.currentThread()) t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // kind 0 = HTTP commands, 1 = MJPEG, 2 = status socket
    private void listen(int port, final int kind) throws IOException {
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        open.add(server);
        server.bind(new InetSocketAddress(HOST, port), 50);
        spawn(new Runnable() {
            public void run() {
                while (running) {
                    try {
                        final Socket s = server.accept();
                        open.add(s);
                        if (kind == 2) {
                            final OutputStream client = s.getOutputStream();
                            statusClients.add(client);
                            // The client is counted until it hangs up.
                            spawn(new Runnable() {
                                public void run() {
                                    try {
                                        while (s.getInputStream().read() != -1) ;
                                    } catch (IOException ignored) {
                                    }
                                    statusClients.remove(client);
                                }
                            });
                            continue;
                        }
                        spawn(new Runnable() {
                            public void run() {
                                try {
                                    if (kind == 0) serveHttp(s); else serveMjpeg(s);
                                } catch (IOException ignored) {
                                } finally {
                                    try {
                                        s.close();
                                    } catch (IOException ignored) {
                                    }
                                    open.remove(s);
                                }
                            }
                        });
                    } catch (IOException e) {
                        if (!running || server.isClosed()) return;
                    }
                }
            }
        });
    }

    private void spawn(Runnable r) {
        Thread t = new Thread(r, "DvrStandIn");
        t.setDaemon(true);
        synchronized (threads) {
            threads.removeIf(x -> !x.isAlive());
            threads.add(t);
        }
        t.start();
    }

    /** Reads the request line and headers; returns the request target. */
    private static String readRequest(InputStream in) throws IOException {
        String first = null;
        while (true) {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1 && c != '\n') if (c != '\r') line.write(c);
            if (c == -1 && line.size() == 0) return first;
            String l = line.toString("ISO-8859-1");
            if (first == null) first = l;
            else if (l.isEmpty()) break;
        }
        String[] parts = first.split(" ");
        return parts.length > 1 ? parts[1] : null;
    }

    private void serveHttp(Socket s) throws IOException {
        String target = readRequest(s.getInputStream());
        if (target == null) return;
        if (!target.startsWith("/")) target = "/" + target;
        requests.add(target);
        int q = target.indexOf('?');
        String path = decode(q < 0 ? target : target.substring(0, q));
        Map<String, String> par = new HashMap<String, String>();
        if (q >= 0) {
            for (String kv : target.substring(q + 1).split("&")) {
                int e = kv.indexOf('=');
                if (e > 0) par.put(kv.substring(0, e), decode(kv.substring(e + 1)));
            }
        }
        OutputStream out = s.getOutputStream();
        String cmd = par.get("cmd");
        if (cmd == null) {
            File f = new File(root, path);
            boolean ok = path.startsWith("/CARDV/") && f.isFile();
            log(target, ok ? "200" : "404");
            if (ok) reply(out, 200, type(f.getName()), Files.readAllBytes(f.toPath()));
            else reply(out, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (cmd.equals("4001")) {
            File f = new File(root, path);
            if (!f.isFile()) {
                log(target, "404");
                reply(out, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] pic;
            if (isJpg(f)) {
                pic = Files.readAllBytes(f.toPath());
            } else {
                List<File> jpgs = photos();
                pic = jpgs.isEmpty() ? tinyJpeg() : Files.readAllBytes(jpgs.get(0).toPath());
            }
            log(target, "200");
            reply(out, 200, "image/jpeg", pic);
            return;
        }
        int n;
        try {
            n = Integer.parseInt(cmd.trim());
        } catch (NumberFormatException e) {
            n = -1;
        }
        String[] result = command(n, par.get("par"), par.get("str"));
        log(target, result[0]);
        reply(out, 200, "text/xml", result[1].getBytes(StandardCharsets.UTF_8));
    }

    /** Runs one command; returns {status for the log, XML reply}. */
    private synchronized String[] command(int cmd, String parText, String str) throws IOException {
        if (failNext) {
            failNext = false;
            return fn(cmd, -1, "");
        }
        int par = 0;
        boolean hasPar = false;
        try {
            par = Integer.parseInt(parText.trim());
            hasPar = true;
        } catch (RuntimeException ignored) {
        }
        switch (cmd) {
            case 1001: {
                photo.mkdirs();
                String name = new SimpleDateFormat("yyyy_MMdd_HHmmss").format(new Date())
                        + String.format("_%03d.JPG", ++captureCount);
                Files.write(new File(photo, name).toPath(), anyJpeg());
                return fn(cmd, 0, "");
            }
            case 1002: case 2002: case 2003: case 2011: case 8004: case 8005: case 3001: case 3028:
                if (!hasPar) return fn(cmd, -1, "");
                settings.put(cmd, par);
                return fn(cmd, 0, "");
            case 2001:
                if (!hasPar) return fn(cmd, -1, "");
                // The status socket tells only a change: recording starts (1) or stops (2).
                if (par == 1) {
                    if (setting(2001) != 1) {
                        recStart = System.currentTimeMillis();
                        status(1);
                    }
                    settings.put(2001, 1);
                } else {
                    if (setting(2001) == 1) status(2);
                    settings.put(2001, 0);
                }
                return fn(cmd, 0, "");
            case 2007:
                if (!hasPar) return fn(cmd, -1, "");
                settings.put(2007, par);
                udp(par == 0 ? "MuteOn" : "MuteOff");
                return fn(cmd, 0, "");
            case 2016: {
                long secs = setting(2001) == 1 ? (System.currentTimeMillis() - recStart) / 1000 : 0;
                return fn(cmd, 0, "<Value>" + secs + "</Value>\n");
            }
            case 3005:
                date = str == null ? "" : str;
                return fn(cmd, 0, "");
            case 3006:
                time = str == null ? "" : str;
                return fn(cmd, 0, "");
            case 3010:
                wipe(new File(root, "CARDV"));
                return fn(cmd, 0, "");
            case 3011:
                reset();
                return fn(cmd, 0, "");
            case 3012:
                return fn(cmd, 0, "<String>DVR-STANDIN-1.0</String>\n");
            case 3014: {
                StringBuilder b = new StringBuilder(XML).append("<Function>\n");
                for (int c : STATE_CMDS) {
                    Integer v = settings.get(c);
                    b.append("<Cmd>").append(c).append("</Cmd>\n<Status>").append(v == null ? 0 : v)
                            .append("</Status>\n");
                }
                return new String[]{"0", b.append("</Function>").toString()};
            }
            case 3015: case 3030: {
                StringBuilder b = new StringBuilder(XML).append("<LIST>\n");
                if (cmd == 3015) {
                    list(b, files(movie), "A:\\CARDV\\MOVIE\\", 0);
                    list(b, files(ro), "A:\\CARDV\\MOVIE\\RO\\", 1);
                }
                list(b, files(photo), "A:\\CARDV\\PHOTO\\", 0);
                return new String[]{"0", b.append("</LIST>").toString()};
            }
            case 3024:
                return fn(cmd, 0, "<Value>" + (noCard ? 0 : 1) + "</Value>\n");
            case 3031:
                return fn(cmd, 0, "<Value>" + (setting(2007) == 1 ? 1 : 0) + "</Value>\n");
            case 4003: {
                File f = str == null ? null : new File(root, str.replaceFirst("^[A-Za-z]:", "").replace('\\', '/'));
                boolean ok = f != null && f.isFile() && f.delete();
                return fn(cmd, ok ? 0 : -1, "");
            }
            default:
                return fn(cmd, -256, "");
        }
    }

    private static String[] fn(int cmd, int status, String extra) {
        return new String[]{String.valueOf(status), XML + "<Function>\n<Cmd>" + cmd + "</Cmd>\n<Status>"
                + status + "</Status>\n" + extra + "</Function>"};
    }

    private static void list(StringBuilder b, List<File> files, String dir, int attr) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        for (File file : files) {
            String n = file.getName().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            b.append("<ALLFile><File><NAME>").append(n).append("</NAME><FPATH>").append(dir).append(n)
                    .append("</FPATH><SIZE>").append(file.length()).append("</SIZE><TIMECODE>")
                    .append(file.lastModified() / 1000).append("</TIMECODE><TIME>")
                    .append(f.format(new Date(file.lastModified()))).append("</TIME><ATTR>").append(attr)
                    .append("</ATTR></File></ALLFile>\n");
        }
    }

    private static List<File> files(File dir) {
        List<File> l = new ArrayList<File>();
        File[] fs = dir.listFiles();
        if (fs != null) for (File f : fs) if (f.isFile() && !f.isHidden()) l.add(f);
        Collections.sort(l);
        return l;
    }

    private List<File> photos() {
        List<File> l = files(photo);
        l.removeIf(f -> !isJpg(f));
        return l;
    }

    private static boolean isJpg(File f) {
        String n = f.getName().toLowerCase(Locale.ROOT);
        return n.endsWith(".jpg") || n.endsWith(".jpeg");
    }

    private static void wipe(File dir) {
        File[] fs = dir.listFiles();
        if (fs != null) for (File f : fs) if (f.isDirectory()) wipe(f); else f.delete();
    }

    /** The bytes of a JPG of the folder, or a generated tiny JPEG. */
    private byte[] anyJpeg() throws IOException {
        List<File> l = photos();
        if (l.isEmpty()) for (File f : files(movie)) if (isJpg(f)) l.add(f);
        return l.isEmpty() ? tinyJpeg() : Files.readAllBytes(l.get(0).toPath());
    }

    private synchronized byte[] tinyJpeg() throws IOException {
        if (tinyJpeg == null) {
            BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) img.setRGB(x, y, 0x3060A0 + x * 8);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", b);
            tinyJpeg = b.toByteArray();
        }
        return tinyJpeg;
    }

    private static String type(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".mov")) return "video/quicktime";
        if (n.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static void reply(OutputStream out, int code, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static void log(String request, String result) {
        System.out.println("DvrStandIn: " + request + " -> " + result);
    }

    private void serveMjpeg(Socket s) throws IOException {
        readRequest(s.getInputStream());
        System.out.println("DvrStandIn: MJPEG client on 8192");
        synchronized (this) {
            mjpegClients++;
        }
        try {
            streamMjpeg(s);
        } finally {
            synchronized (this) {
                mjpegClients--;
            }
        }
    }

    private void streamMjpeg(Socket s) throws IOException {
        OutputStream out = new BufferedOutputStream(s.getOutputStream());
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=dvrframe\r\n"
                + "Cache-Control: no-cache\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        int i = 0;
        while (running) {
            List<File> l = photos();
            byte[] jpg;
            try {
                jpg = l.isEmpty() ? tinyJpeg() : Files.readAllBytes(l.get(i++ % l.size()).toPath());
            } catch (IOException e) {
                jpg = tinyJpeg(); // the photo went away between listing and reading
            }
            out.write(("--dvrframe\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpg.length + "\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.write(jpg);
            out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Sends the 4-line 3020 message to every status-socket client. */
    private void status(int n) {
        byte[] msg = ("<Function>\n<Cmd>3020</Cmd>\n<Status>" + n + "</Status>\n</Function>\n")
                .getBytes(StandardCharsets.UTF_8);
        synchronized (statusClients) {
            for (Iterator<OutputStream> it = statusClients.iterator(); it.hasNext(); ) {
                try {
                    OutputStream o = it.next();
                    o.write(msg);
                    o.flush();
                } catch (IOException e) {
                    it.remove();
                }
            }
        }
    }

    private static void udp(String word) {
        try (DatagramSocket d = new DatagramSocket()) {
            byte[] b = word.getBytes(StandardCharsets.UTF_8);
            d.send(new DatagramPacket(b, b.length, InetAddress.getByName(HOST), 49152));
        } catch (IOException e) {
            System.out.println("DvrStandIn: UDP " + word + " not sent: " + e);
        }
    }

    // ---- for tests and the start harness ----

    public synchronized void setNoCard(boolean noCard) {
        this.noCard = noCard;
    }

    /** The next command answers Status -1 and changes nothing (4001 pictures and plain files are not commands). */
    public synchronized void failNext() {
        failNext = true;
    }

    /** Moves the newest file of MOVIE into MOVIE/RO, then tells it: status 14 and UDP LockOn. */
    public synchronized void lock() {
        File newest = null;
        for (File f : files(movie)) if (newest == null || f.lastModified() > newest.lastModified()) newest = f;
        if (newest != null) {
            ro.mkdirs();
            newest.renameTo(new File(ro, newest.getName()));
        }
        status(14);
        udp("LockOn");
    }

    /** Every HTTP request's path+query, in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    /** MJPEG clients still connected. */
    public int mjpegClients() {
        return mjpegClients;
    }

    /** Status-socket clients still connected. */
    public int statusClients() {
        return statusClients.size();
    }

    /** The stored value of a setting or command (2001 = recording 1/0); -1 if never set. */
    public synchronized int setting(int cmd) {
        Integer v = settings.get(cmd);
        return v == null ? -1 : v;
    }

    public static void main(String[] args) throws Exception {
        DvrStandIn d = new DvrStandIn(new File(args[0]));
        d.start();
        System.out.println("DvrStandIn: serving " + args[0] + " on " + HOST + " ports 80, 8192, 3333");
        Thread.currentThread().join();
    }
}
