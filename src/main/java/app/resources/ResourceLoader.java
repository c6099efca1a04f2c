/*
 * Reads packed resource files from the classpath and keeps their contents in static tables keyed
 * by integer id. Static getters then hand out images, sound players, raw byte arrays and
 * nine-value int records. loadEntries parses each entry and routes it by its type byte. loadImages
 * and loadTempImages then decode the buffered image bytes into the permanent or temporary image
 * table and empty the buffer. The tables are static, so every instance shares them. clearTemp
 * drops temporary images and closes all players.
 */
package app.resources;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class ResourceLoader {
    /**
     * Type byte values that begin each entry in a resource file; any other value read by
     * loadEntries ends parsing.
     */
    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_PLAYER = 1;
    public static final int TYPE_BYTES = 2;
    public static final int TYPE_INTS = 3;

    /**
     * Percentage computed as loadedSize * 100 / totalSize after each entry; totalSize is not
     * assigned anywhere in this class.
     */
    public int progress;
    public int totalSize;
    public int loadedSize;

    /**
     * Holds undecoded image data only from loadEntries until the decode loop that follows it,
     * which empties it.
     */
    private static Hashtable imageBytes = new Hashtable();
    private static Hashtable players = new Hashtable();
    private static Hashtable rawBytes = new Hashtable();
    private static Hashtable intArrays = new Hashtable();
    private static Hashtable images = new Hashtable();
    /**
     * Filled by loadTempImages and emptied by clearTemp; getImage consults it only after the
     * permanent images table.
     */
    private static Hashtable tempImages = new Hashtable();

    /**
     * Resets the progress counters before loading and tells the listener to show the menu once
     * every image is decoded.
     */
    public void loadImages(EventListener listener, String imageFile) {
        progress = 0;
        loadedSize = 0;
        loadEntries(listener, imageFile);
        Enumeration e = imageBytes.keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            byte[] data = (byte[]) imageBytes.get(key);
            Image img = Image.createImage(data, 0, data.length);
            images.put(key, img);
        }
        clearTable(imageBytes);
        System.gc();
        listener.onEvent(GameCanvas.MSG_SHOW_MENU, this);
    }

    /**
     * Unlike loadImages, this does not reset loadedSize, so progress keeps counting from any
     * earlier load.
     */
    public void loadTempImages(EventListener listener, String imageFile) {
        loadEntries(listener, imageFile);
        Enumeration e = imageBytes.keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            byte[] data = (byte[]) imageBytes.get(key);
            Image img = Image.createImage(data, 0, data.length);
            tempImages.put(key, img);
        }
        clearTable(imageBytes);
        System.gc();
    }

    public void clearTemp() {
        clearTable(tempImages);
        // Players are closed before they are dropped, so their audio resources are released.
        Enumeration e = players.elements();
        while (e.hasMoreElements()) {
            ((Player) e.nextElement()).close();
        }
        clearTable(players);
    }

    /**
     * Removes each key one by one and then calls clear on the same table.
     */
    public void clearTable(Hashtable t) {
        Enumeration e = t.keys();
        Object obj;
        while (e.hasMoreElements()) {
            obj = e.nextElement();
            t.remove(obj);
            obj = null;
        }
        t.clear();
    }

    // Each entry: type byte, 4-byte little-endian size, 4-byte little-endian id, then the payload.
    // Any unknown type byte (including end of stream) ends the file.
    private void loadEntries(EventListener listener, String resourceName) {
        Object obj;
        int type;
        java.io.InputStream in = null;
        try {
            in = getClass().getResourceAsStream("/" + resourceName);
            Object key;
            Hashtable table;

            while (true) {
                // At end of stream read returns -1, which falls to the default branch and ends the
                // load normally.
                type = in.read();
                switch (type) {
                case TYPE_IMAGE:
                    table = imageBytes;
                    break;
                case TYPE_PLAYER:
                    table = players;
                    break;
                case TYPE_BYTES:
                    table = rawBytes;
                    break;
                case TYPE_INTS:
                    table = intArrays;
                    break;
                default:
                    obj = null;
                    in.close();
                    in = null;
                    return;
                }

                // The size field comes before the id field, so the two reads must stay in this
                // order.
                int entrySize = readInt(in);
                key = new Integer(readInt(in));

                byte[] data = new byte[entrySize];
                // A single read may return fewer bytes, so the payload is read until it is full.
                new java.io.DataInputStream(in).readFully(data);

                if (type == TYPE_INTS) {
                    // Int entries are stored as the nine values that parseInfo unpacks, not as
                    // bytes.
                    table.put(key, parseInfo(data));
                } else if (type == TYPE_PLAYER) {
                    // When sound is flagged unavailable, the payload is still read but no player
                    // is stored; a player that fails to create is also skipped.
                    if (!GameCanvas.soundUnavailable) {
                        // "MThd" header marks a MIDI file, everything else is played as AMR
                        String contentType = "audio/amr";
                        if ((data[0] == 'M') && (data[1] == 'T') && (data[2] == 'h') && (data[3] == 'd')) {
                            contentType = "audio/midi";
                        }
                        try {
                            Player p = Manager.createPlayer(new ByteArrayInputStream(data), contentType);
                            table.put(key, p);
                        } catch (Exception ce) {
                        }
                    }
                } else {
                    table.put(key, data);
                }

                obj = null;
                data = null;
                // Each entry adds its payload size plus 5. For example, a 100-byte entry adds 105,
                // and with totalSize 1050 that makes progress 10.
                loadedSize += (entrySize + 1 + 2 + 2);
                progress = (loadedSize * 100) / totalSize;
                if (listener != null) {
                    listener.onEvent(GameCanvas.MSG_REPAINT, this);
                }
            }
        } catch (Exception e) {
            // Any exception stops loading and closes the stream; entries stored before it stay in
            // their tables.
            obj = null;
            try {
                in.close();
            } catch (Exception ce) {
            }
        }
    }

    public static final int readInt(InputStream inputStream) throws IOException {
        // Assembles four bytes lowest first. For example, the bytes 0x10, 0x27, 0, 0 give 10000.
        return inputStream.read() | (inputStream.read() << 8) | (inputStream.read() << 16) | (inputStream.read() << 24);
    }

    private int readIntAt(byte[] buffer, int offset) {
        // Each byte is masked after shifting so a negative byte cannot spread sign bits. For
        // example, FF 00 00 00 gives 255, not -1.
        int result = buffer[offset++] & 0xff;
        result |= (buffer[offset++] << 8) & 0xff00;
        result |= (buffer[offset++] << 16) & 0xff0000;
        result |= (buffer[offset] << 24) & 0xff000000;
        return result;
    }

    /**
     * An id of -1 or an unknown id gives null; if both tables hold the id, the permanent image
     * wins.
     */
    public static final Image getImage(int id) {
        if (id != -1) {
            Integer key = new Integer(id);
            if (images.containsKey(key)) {
                return (Image) images.get(key);
            }
            if (tempImages.containsKey(key)) {
                return (Image) tempImages.get(key);
            }
        }
        return null;
    }

    /**
     * Reads a fixed 21-byte layout of field widths 4, 4, 1, 1, 4, 1, 1, 1 and 4, with single bytes
     * taken as 0 to 255.
     */
    private int[] parseInfo(byte[] data) {
        int offset = 0;
        int i1 = readIntAt(data, offset);
        offset += 4;
        int i2 = readIntAt(data, offset);
        offset += 4;
        int i3 = data[offset++] & 0xff;
        int i4 = data[offset++] & 0xff;
        int i5 = readIntAt(data, offset);
        offset += 4;
        int i6 = data[offset++] & 0xff;
        int i7 = data[offset++] & 0xff;
        int i8 = data[offset++] & 0xff;
        int i9 = readIntAt(data, offset);
        return new int[]{i1, i2, i3, i4, i5, i6, i7, i8, i9};
    }

    public static final int[] getIntArray(int id) {
        return (int[]) intArrays.get(new Integer(id));
    }

    public static final byte[] getBytes(int id) {
        return (byte[]) rawBytes.get(new Integer(id));
    }

    /**
     * The id names an int record, and that record's ninth value is the key used to find the
     * player.
     */
    public static final Player getPlayer(int id) {
        return (Player) players.get(new Integer(getIntArray(id)[8]));
    }
}
