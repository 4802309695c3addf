/*
 * Stand-in for dpmd, the native daemon the service talks to. It runs inside the host JVM, listens on
 * the Unix socket that the LocalSocket stand-in connects the reserved name "dpmd" to, and decodes
 * each message with android.os.Parcel (the host's Parcel bytes are its own format). It prints and
 * keeps every message, keeps the feature states it is told, answers GET/SET feature status and
 * REFRESH (reading the policy row back from the service's database), can hold its answers back
 * until released, and sends the unsolicited messages and request answers that a run or a test
 * asks for.
 */
package com.cysara.stubs.dpmd;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public final class Dpmd {
    public static final int GET_FEATURE_STATUS = 2;
    public static final int SET_FEATURE_STATUS = 4;
    public static final int REFRESH_NSRM_CONFIG = 6;
    public static final int INIT_DONE = 9;
    public static final int WLAN_STATE_CHG = 10;
    public static final int WWAN_STATE_CHG = 11;
    public static final int NSRM_BKG_EVT_STATE_CHG = 12;
    public static final int APP_INFO_LIST_CHG = 13;
    public static final int SCREEN_STATE_CHG = 14;
    public static final int TETHERING_STATE_CHG = 15;
    public static final int VENDOR_TRIGGER_STATE_CHG = 16;
    public static final int RUNNING_APP_LIST = 17;

    private static final int RESPONSE_SOLICITED = 0;
    private static final int RESPONSE_UNSOLICITED = 1;
    private static final String DB_FILE = "/data/dpm/nsrm/nsrmConfig.db";

    /** One message received from the service: its id, serial and decoded fields. */
    public static final class Message {
        public final int id;
        public final int serial;
        public final List<Object> fields = new ArrayList<>();

        Message(int id, int serial) {
            this.id = id;
            this.serial = serial;
        }

        @Override
        public String toString() {
            return "id=" + id + " serial=" + serial + " " + fields;
        }
    }

    private final ServerSocketChannel mServer;
    private final List<Message> mReceived = new ArrayList<>();
    private final List<Message> mUnread = new ArrayList<>();
    private final Map<Integer, Integer> mFeatureStates = new HashMap<>();
    private final List<Runnable> mHeld = new ArrayList<>();
    private boolean mHolding;
    private SocketChannel mClient;
    private Map<String, String> mPolicy;

    /** Listens on {@code dir}/dpmd, in place of any dpmd before it, one connection at a time. */
    public Dpmd(Path dir) throws IOException {
        Path path = dir.resolve("dpmd");
        Files.deleteIfExists(path);
        mServer = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        mServer.bind(UnixDomainSocketAddress.of(path));
        mFeatureStates.put(3, 3);
        mFeatureStates.put(4, 2);
        Thread t = new Thread(this::serve, "dpmd");
        t.setDaemon(true);
        t.start();
    }

    private static void log(String line) {
        System.out.println("dpmd: " + line);
    }

    private void serve() {
        try {
            while (true) {
                SocketChannel client = mServer.accept();
                synchronized (this) {
                    mClient = client;
                }
                log("service connected");
                try {
                    ByteBuffer length = ByteBuffer.allocate(4);
                    while (readFully(client, length.clear())) {
                        ByteBuffer data = ByteBuffer.allocate(length.flip().getInt());
                        if (!readFully(client, data)) {
                            break;
                        }
                        receive(data.array());
                    }
                } catch (IOException e) {
                    log("connection error " + e);
                }
                log("service disconnected");
                client.close();
            }
        } catch (IOException e) {
            log("stopped");
        }
    }

    private static boolean readFully(SocketChannel channel, ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            if (channel.read(buffer) < 0) {
                return false;
            }
        }
        return true;
    }

    private void receive(byte[] data) {
        Parcel p = Parcel.obtain();
        p.unmarshall(data, 0, data.length);
        p.setDataPosition(0);
        Message m = new Message(p.readInt(), p.readInt());
        decode(m, p);
        p.recycle();
        log("<- " + m);
        synchronized (this) {
            mReceived.add(m);
            mUnread.add(m);
            notifyAll();
        }
        answer(m);
    }

    /** Reads the fields of each message the service sends, in the order the service writes them. */
    private static void decode(Message m, Parcel p) {
        switch (m.id) {
            case WLAN_STATE_CHG:
                read(m, p, "iiiissssss");
                break;
            case WWAN_STATE_CHG:
                read(m, p, "iiiiisssss");
                break;
            case APP_INFO_LIST_CHG:
                read(m, p, "ii");
                for (int i = 0; i < (Integer) m.fields.get(1); i++) {
                    read(m, p, "si");
                }
                break;
            case RUNNING_APP_LIST:
                read(m, p, "i");
                for (int i = 0; i < (Integer) m.fields.get(0); i++) {
                    read(m, p, "siii");
                }
                break;
            default:
                while (p.dataAvail() >= 4) {
                    m.fields.add(p.readInt());
                }
                break;
        }
    }

    private static void read(Message m, Parcel p, String format) {
        for (char c : format.toCharArray()) {
            m.fields.add(c == 's' ? p.readString() : p.readInt());
        }
    }

    private void answer(Message m) {
        switch (m.id) {
            case GET_FEATURE_STATUS: {
                int feature = (Integer) m.fields.get(1);
                reply(3, feature, featureState(feature));
                break;
            }
            case SET_FEATURE_STATUS: {
                int feature = (Integer) m.fields.get(1);
                synchronized (this) {
                    mFeatureStates.put(feature, (Integer) m.fields.get(2));
                }
                reply(5, feature, featureState(feature), 0);
                break;
            }
            case REFRESH_NSRM_CONFIG:
                Map<String, String> policy = readPolicy();
                synchronized (this) {
                    mPolicy = policy;
                }
                log("policy " + policy);
                reply(7, 1, policy == null ? -1 : 0);
                break;
            default:
                break;
        }
    }

    private static Map<String, String> readPolicy() {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_FILE, null,
                SQLiteDatabase.OPEN_READONLY);
                Cursor c = db.rawQuery("SELECT * FROM nsrmConfigParams", null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < c.getColumnCount(); i++) {
                row.put(c.getColumnName(i), c.getString(i));
            }
            return row;
        } catch (RuntimeException e) {
            log("cannot read policy: " + e);
            return null;
        }
    }

    /** Sends an unsolicited message: the response id, then each field (Integer, Double or String). */
    public void send(int response, Object... fields) {
        log("-> " + response + " " + List.of(fields));
        write(unsolicited(response, fields));
    }

    /** Answers the request with this serial with an error code (0 for success). */
    public void acknowledge(int serial, int error) {
        log("-> solicited " + serial + " error " + error);
        Parcel p = Parcel.obtain();
        p.writeInt(RESPONSE_SOLICITED);
        p.writeInt(serial);
        p.writeInt(error);
        write(p);
    }

    private static Parcel unsolicited(int response, Object... fields) {
        Parcel p = Parcel.obtain();
        p.writeInt(RESPONSE_UNSOLICITED);
        p.writeInt(response);
        for (Object f : fields) {
            if (f instanceof String) {
                p.writeString((String) f);
            } else if (f instanceof Double) {
                p.writeDouble((Double) f);
            } else {
                p.writeInt((Integer) f);
            }
        }
        return p;
    }

    private void reply(int response, Object... fields) {
        synchronized (this) {
            if (mHolding) {
                mHeld.add(() -> send(response, fields));
                return;
            }
        }
        send(response, fields);
    }

    private synchronized void write(Parcel p) {
        byte[] data = p.marshall();
        p.recycle();
        try {
            ByteBuffer buffer = ByteBuffer.allocate(4 + data.length).putInt(data.length).put(data);
            buffer.flip();
            while (buffer.hasRemaining()) {
                mClient.write(buffer);
            }
        } catch (IOException | NullPointerException e) {
            log("cannot send: " + e);
        }
    }

    /** While holding, answers are kept back; releasing sends them in order. */
    public synchronized void hold(boolean holding) {
        mHolding = holding;
        if (!holding) {
            mHeld.forEach(Runnable::run);
            mHeld.clear();
        }
    }

    public synchronized int featureState(int feature) {
        return mFeatureStates.get(feature);
    }

    /** The policy row read back on the last REFRESH, or null. */
    public synchronized Map<String, String> policy() {
        return mPolicy;
    }

    public synchronized List<Message> received() {
        return new ArrayList<>(mReceived);
    }

    /** Leaves every message received so far out of later awaits. */
    public synchronized void markRead() {
        mUnread.clear();
    }

    /** Waits up to timeoutMs for a message that matches and that no earlier await returned. */
    public synchronized Message await(Predicate<Message> match, long timeoutMs)
            throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (Message m : mUnread) {
                if (match.test(m)) {
                    mUnread.remove(m);
                    return m;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    /** Closes the connection to the service, as a dpmd crash would, and keeps listening. */
    public synchronized void dropConnection() throws IOException {
        if (mClient != null) {
            mClient.close();
        }
    }
}
