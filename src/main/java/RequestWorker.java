import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * One exchange with the online service, run on its own thread: POST the parameter table, read the
 * answer table. ServiceClient polls status and takes the answer with getResponse.
 *
 * Both bodies are one value in a plain typed binary form (read and write below; the service
 * stand-in in stubs/ uses the same two methods):
 *   u8 type, then  0 null | 1 Integer: s32 | 2 String: writeUTF |
 *   3 String[], 4 String[][], 5 Vector: s32 count, count values |
 *   6 Hashtable: s32 count, count (key value, element value) pairs.
 */
public final class RequestWorker implements Runnable {
    /** Upper-cased host of the service URL, set by ServiceClient; nothing here needs it. */
    public static String serverHost;
    /** Account identity from the last login or registration answer (cid, did, aid); 0 before. */
    public static int userId;
    public static int deviceId;
    public static int accountId;

    /**
     * Type tags of the body encoding; the service reads the same byte values.
     */
    private static final int NULL = 0;
    private static final int INT = 1;
    private static final int STRING = 2;
    private static final int STRINGS = 3;
    private static final int STRINGS2 = 4;
    private static final int LIST = 5;
    private static final int TABLE = 6;

    /** 0 not started, 1 running, 2 done with an answer, 3 failed or aborted. */
    public volatile int status;
    private HttpConnection connection;
    private DataOutputStream output;
    private DataInputStream input;
    private Hashtable params;
    private Hashtable response;

    /** The streams ServiceClient passes are never opened; run opens its own. */
    public RequestWorker(HttpConnection connection, DataOutputStream output, DataInputStream input) {
        this.connection = connection;
        this.output = output;
        this.input = input;
    }

    public final void setParams(Hashtable params) {
        this.params = params;
    }

    /** Never null: an empty table stands for "no answer", which ServiceClient reports as an error. */
    public final Hashtable getResponse() {
        return response != null ? response : new Hashtable();
    }

    public final void run() {
        // ServiceClient waits without a time limit until status leaves 0.
        status = 1;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream encoder = new DataOutputStream(buffer);
            // A null parameter table goes out as an empty table.
            write(encoder, params != null ? params : new Hashtable());
            encoder.flush();
            // Encoded in full first, so Content-Length is known and an encoding failure ends the
            // exchange before anything is sent.
            byte[] body = buffer.toByteArray();

            // Method and headers must be set before the output stream opens, which moves the
            // connection out of setup.
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty("Content-Length", String.valueOf(body.length));
            output = connection.openDataOutputStream();
            output.write(body);
            output.flush();
            output.close();
            // Cleared so close does not close the stream a second time.
            output = null;

            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            input = connection.openDataInputStream();
            Object answer = read(input);
            // The answer must be a table at the top level; anything else counts as a failure.
            if (!(answer instanceof Hashtable)) {
                throw new IOException("answer is not a table");
            }
            response = (Hashtable) answer;
            finish(2);
        } catch (Throwable e) {
            response = null;
            finish(3);
        } finally {
            // Streams and connection are closed on every path.
            close();
        }
    }

    /** Ends the exchange at once; a finished answer (status 2) is kept. */
    public final void abort() {
        // Synchronized with finish so only one of the two sets the final status.
        synchronized (this) {
            if (status != 2) {
                status = 3;
            }
        }
        close();
    }

    // An abort that came first keeps its status 3.
    private synchronized void finish(int result) {
        // Only a running exchange takes the result; a 3 from abort stays.
        if (status == 1) {
            status = result;
        }
    }

    private void close() {
        // Each close has its own try so one failure does not skip the rest; run and abort may both
        // get here.
        try {
            if (output != null) {
                output.close();
            }
        } catch (Throwable e) {
        }
        try {
            if (input != null) {
                input.close();
            }
        } catch (Throwable e) {
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Throwable e) {
        }
        output = null;
        input = null;
    }

    /** Writes one value; String[][] is tested before String[] since both are Object[]. */
    static void write(DataOutputStream out, Object value) throws IOException {
        if (value == null) {
            // Null values and null array elements are written as the bare null tag.
            out.writeByte(NULL);
        } else if (value instanceof Integer) {
            out.writeByte(INT);
            out.writeInt(((Integer) value).intValue());
        } else if (value instanceof String) {
            out.writeByte(STRING);
            out.writeUTF((String) value);
        } else if (value instanceof String[][]) {
            String[][] rows = (String[][]) value;
            out.writeByte(STRINGS2);
            out.writeInt(rows.length);
            for (int i = 0; i < rows.length; i++) {
                write(out, rows[i]);
            }
        } else if (value instanceof String[]) {
            String[] items = (String[]) value;
            out.writeByte(STRINGS);
            out.writeInt(items.length);
            for (int i = 0; i < items.length; i++) {
                write(out, items[i]);
            }
        } else if (value instanceof Vector) {
            Vector list = (Vector) value;
            out.writeByte(LIST);
            out.writeInt(list.size());
            for (int i = 0; i < list.size(); i++) {
                write(out, list.elementAt(i));
            }
        } else if (value instanceof Hashtable) {
            Hashtable table = (Hashtable) value;
            // Counted from one snapshot of the keys so the count matches the pairs written.
            Vector keys = new Vector();
            Enumeration e = table.keys();
            while (e.hasMoreElements()) {
                keys.addElement(e.nextElement());
            }
            out.writeByte(TABLE);
            out.writeInt(keys.size());
            for (int i = 0; i < keys.size(); i++) {
                Object key = keys.elementAt(i);
                write(out, key);
                write(out, table.get(key));
            }
        } else {
            // Any other type, such as Boolean or Long, fails the whole encoding.
            throw new IOException("cannot encode " + value.getClass().getName());
        }
    }

    /** Reads one value written by write; a null inside a table drops that pair. */
    static Object read(DataInputStream in) throws IOException {
        // A stream that ends early throws EOFException here, which run counts as a failure.
        int type = in.readUnsignedByte();
        switch (type) {
        case NULL:
            return null;
        case INT:
            return new Integer(in.readInt());
        case STRING:
            return in.readUTF();
        case STRINGS: {
            String[] items = new String[count(in)];
            for (int i = 0; i < items.length; i++) {
                // An element that is neither a String nor null throws ClassCastException, which
                // run counts as a failure.
                items[i] = (String) read(in);
            }
            return items;
        }
        case STRINGS2: {
            String[][] rows = new String[count(in)][];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = (String[]) read(in);
            }
            return rows;
        }
        case LIST: {
            int n = count(in);
            Vector list = new Vector(n);
            for (int i = 0; i < n; i++) {
                list.addElement(read(in));
            }
            return list;
        }
        case TABLE: {
            int n = count(in);
            Hashtable table = new Hashtable();
            for (int i = 0; i < n; i++) {
                Object key = read(in);
                Object value = read(in);
                // Hashtable takes no null key or value, so such pairs are skipped instead of
                // failing the read.
                if (key != null && value != null) {
                    table.put(key, value);
                }
            }
            return table;
        }
        default:
            throw new IOException("unknown type " + type);
        }
    }

    private static int count(DataInputStream in) throws IOException {
        int n = in.readInt();
        // A negative count would make the array allocation throw; it is reported as a format error
        // instead.
        if (n < 0) {
            throw new IOException("negative count");
        }
        return n;
    }
}
