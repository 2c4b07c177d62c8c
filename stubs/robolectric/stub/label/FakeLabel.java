/*
 * Stand-in for a seven-colour e-paper desk label (the device the app writes to), built on
 * Robolectric's Bluetooth and NFC shadows. It advertises as "fntable", accepts a GATT connection
 * on service ff01 / characteristic ff02 and answers each write by a notification on ff02 (the
 * way com.sl.fnble.BleCore reads replies); over NFC the same label answers IsoDep APDUs through
 * ShadowLabelIsoDep. It keeps every picture it is sent per slot and what each side shows, and the
 * firmware of the last NFC update (com.sl.nfc.Fm327Dep.sendBlock / RecordUploader frames). It
 * keeps what each setting command writes by opcode (also the ticket info of NfcCommands and the
 * Fm327Dep.writeGpio data) and answers each read command from it (ShadowNfcInter.readOf). The
 * frames are those of stub.natives.ShadowNfcInter and com.sl.fnble.BleObj / ChunkSender, the
 * picture data that of stub.natives.ShadowBmpDataTrain.
 */
package stub.label;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.sl.comm.BatteType;
import com.sl.comm.EslSVInfo;
import com.sl.comm.ScreenType;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import stub.natives.ShadowBmpDataTrain;
import stub.natives.ShadowNfcInter;

public class FakeLabel {
    private static final UUID SERVICE = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    private static final UUID CHANNEL = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final Map<String, FakeLabel> BY_TAG = new HashMap<>();

    private final String mac;
    private final byte[] macBytes = new byte[6];
    private final ScreenType screen;
    private final String version;
    private final byte[] tagId = new byte[7];
    private final Handler main = new Handler(Looper.getMainLooper());
    private String password = ShadowNfcInter.DEFAULT_PWD;
    private String superKey = "AdmiFn";
    private boolean authorised = true;
    private int batteryMv = 4000;
    private String time = "";
    private boolean inRange;
    private boolean onReader;
    private int leaveAt = -1;
    private BluetoothGatt link;

    private final Map<Integer, int[]> slots = new HashMap<>();
    private final int[][] sides = new int[2][];

    // picture being received: slot, announced length (masked), data XOR (-1 none), data
    private int rxSlot;
    private int rxLength;
    private int rxMask;
    private int rxXor;
    private final ByteArrayOutputStream rxData = new ByteArrayOutputStream();
    private final ByteArrayOutputStream rxBlock = new ByteArrayOutputStream();

    // firmware update: announced block count (-1 none), blocks by address, their announced lengths
    private int otaCount = -1;
    private int otaAddress;
    private final Map<Integer, ByteArrayOutputStream> otaBlocks = new LinkedHashMap<>();
    private final Map<Integer, Integer> otaLengths = new HashMap<>();
    private final Map<Integer, byte[]> firmware = new LinkedHashMap<>();

    // payloads kept by opcode; GPIO data being received and the size it is due to reach (-1 none)
    private final Map<Integer, byte[]> kept = new HashMap<>();
    private final ByteArrayOutputStream gpio = new ByteArrayOutputStream();
    private int gpioDue = -1;

    /**
     * mac as "AA:BB:CC:DD:EE:FF". The version string reports the screen, a rechargeable battery,
     * two sides and firmware 12, e.g. "FD103BS00120" for S800X480C7.
     */
    public FakeLabel(String mac, ScreenType screen) {
        this.mac = mac.toUpperCase();
        this.screen = screen;
        String[] parts = this.mac.split(":");
        tagId[0] = 0x1d;
        for (int i = 0; i < 6; i++) {
            macBytes[i] = (byte) Integer.parseInt(parts[i], 16);
            tagId[i + 1] = macBytes[i];
        }
        String found = null;
        for (char c : "0123456789ABCD".toCharArray()) {
            if (new EslSVInfo("F" + c + "103BS00120").getScreenSize() == screen) found = "F" + c + "103BS00120";
        }
        version = found;
        factory();
        // A connection is answered also while the label is out of range: it fails as a phone's does.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(this.mac)).setGattConnectionInterceptor(this::attach);
        synchronized (BY_TAG) {
            BY_TAG.put(Arrays.toString(tagId), this);
        }
    }

    static FakeLabel byTag(byte[] id) {
        synchronized (BY_TAG) {
            return BY_TAG.get(Arrays.toString(id));
        }
    }

    // ---- what tests set and read ----

    public String getMac() {
        return mac;
    }

    public String getVersion() {
        return version;
    }

    public synchronized String getPassword() {
        return password;
    }

    public synchronized void setPassword(String password) {
        this.password = password;
        main.post(this::advertise);
    }

    public synchronized void setAuthorised(boolean authorised) {
        this.authorised = authorised;
        main.post(this::advertise);
    }

    public synchronized void setBattery(double volts) {
        batteryMv = (int) Math.round(volts * 1000);
        main.post(this::advertise);
    }

    /** The picture kept in a slot, or null if none was sent. */
    public synchronized Bitmap getPicture(int slot) {
        return bitmap(slots.get(slot));
    }

    /** What side 0 (A) or 1 (B) shows now, or null before anything was shown. */
    public synchronized Bitmap getShown(int side) {
        return bitmap(sides[side]);
    }

    /**
     * Takes the label away mid-write: the next picture's data beyond this many bytes never
     * arrives, as the label leaves the phone (NFC) and goes out of range (Bluetooth) first.
     */
    public synchronized void leaveAfter(int bytes) {
        leaveAt = bytes;
    }

    private boolean leaving(int incoming) {
        if (leaveAt < 0 || rxSlot == 0 || rxData.size() + rxBlock.size() + incoming <= leaveAt) return false;
        leaveAt = -1;
        onReader = false;
        if (inRange) outOfRange();
        return true;
    }

    /** The blocks of the last whole firmware update, by start address. */
    public synchronized Map<Integer, byte[]> getFirmware() {
        return new LinkedHashMap<>(firmware);
    }

    private Bitmap bitmap(int[] pixels) {
        return pixels == null ? null : Bitmap.createBitmap(pixels, screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    }

    // ---- Bluetooth ----

    /**
     * Starts advertising (delivered to scans running now and to later ones) and accepting GATT
     * connections. Bluetooth must be on.
     */
    public synchronized void putInRange() {
        inRange = true;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.getBluetoothLeScanner() == null) throw new IllegalStateException("Bluetooth is off");
        shadowOf(adapter.getRemoteDevice(mac)).setName("fntable");
        advertise();
    }

    /** Advertises the current state: kept for later scans and given to the running ones. */
    private synchronized void advertise() {
        if (!inRange) return;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(advert()), -55, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        forgetAdverts(scanner);
        scanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            List<ScanFilter> filters = scan.scanFilters();
            boolean match = filters == null || filters.isEmpty();
            for (int i = 0; !match && i < filters.size(); i++) match = filters.get(i).matches(result);
            if (scan.scanCallback() != null && match) scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Stops advertising; a link in use drops and new connections fail after 30 s with status 133. */
    public synchronized void outOfRange() {
        inRange = false;
        forgetAdverts(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()));
        if (link != null) shadowOf(link).notifyDisconnection(mac);
    }

    private void forgetAdverts(ShadowBluetoothLeScanner scanner) {
        Set<ScanResult> results = ReflectionHelpers.getField(scanner, "scanResults");
        results.removeIf(r -> r.getDevice().getAddress().equals(mac));
    }

    /** Advert: flags, name "fntable", manufacturer data as ShadowNfcInter.BleScanAlysis reads it. */
    private byte[] advert() {
        int flags = (authorised ? 1 : 0) | (locked() ? 2 : 0);
        byte[] eslDef = kept.get(0x42);
        return new byte[]{2, 0x01, 0x06, 8, 0x09, 'f', 'n', 't', 'a', 'b', 'l', 'e',
                13, (byte) 0xff, (byte) 0xff, (byte) 0xff, eslDef == null ? 0 : eslDef[0], (byte) screen.getValue(), (byte) flags, 2, 12,
                (byte) (batteryMv >> 8), (byte) batteryMv, (byte) BatteType.ChongDian.getType(), 0, 0};
    }

    private boolean locked() {
        return !password.equals(ShadowNfcInter.DEFAULT_PWD);
    }

    /** Called when the app calls connectGatt on this label's device. */
    private synchronized void attach(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCallback app = shadow.getGattCallback();
        if (!inRange) {
            main.postDelayed(() -> app.onConnectionStateChange(gatt, 133, BluetoothGatt.STATE_DISCONNECTED), 30000);
            return;
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic channel = new BluetoothGattCharacteristic(CHANNEL,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        channel.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(channel);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(channel);
        shadow.setGattCallback(new Link(app));
        link = gatt;
        main.post(() -> shadow.notifyConnection(mac));
    }

    /**
     * Sits between the shadow GATT and the app's callback: every event reaches the app later on
     * the main looper, as radio events do; a write is answered by a notification after it.
     */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                synchronized (FakeLabel.this) {
                    rxSlot = 0;
                    link = null;
                }
            }
            main.post(() -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            main.post(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            main.post(() -> app.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] reply = onWrite(characteristic.getValue(), characteristic.getWriteType());
            main.post(() -> app.onCharacteristicWrite(gatt, characteristic, status));
            if (reply != null) main.post(() -> {
                characteristic.setValue(reply);
                app.onCharacteristicChanged(gatt, characteristic, reply);
            });
        }
    }

    /**
     * Writes without response are picture data; a 6-byte '*' trailer ends a block (ChunkSender);
     * anything else is a command frame.
     */
    synchronized byte[] onWrite(byte[] v, int writeType) {
        if (writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
            if (!leaving(v.length) && rxSlot != 0) rxBlock.write(v, 0, v.length);
            return null;
        }
        if (rxSlot != 0 && v.length == 6 && v[0] == 0x2a) {
            byte[] block = rxBlock.toByteArray();
            rxBlock.reset();
            int status = 1;
            if (ShadowNfcInter.xor(v, 5) == v[5] && ShadowNfcInter.u16(v, 2) == block.length && ShadowNfcInter.xor(block, block.length) == v[4]) {
                rxData.write(block, 0, block.length);
                status = received();
            }
            return ShadowNfcInter.sealed(new byte[]{0x2a, v[1], (byte) status, 0});
        }
        rxSlot = 0;
        if (v.length < 3 || ShadowNfcInter.xor(v, v.length) != 0) {
            return ShadowNfcInter.sealed(new byte[]{(byte) (v[0] | 0x80), v.length > 1 ? v[1] : 0, 1, 0});
        }
        int op = v[0] & 0xff;
        byte[] p = Arrays.copyOfRange(v, 2, v.length - 1);
        byte[] answer;
        if (op == ShadowNfcInter.OP_PICTURE && p.length == 16) {
            answer = new byte[]{(byte) startPicture(p[0], ShadowNfcInter.u16(p, 1), 0xffff, p[3] & 0xff, Arrays.copyOfRange(p, 4, 10),
                    ShadowNfcInter.u16(p, 11), ShadowNfcInter.u16(p, 13))};
        } else {
            boolean parted = ShadowNfcInter.parted(op);
            answer = answer(op, parted && p.length > 0 ? p[0] : 0, parted && p.length > 0 ? Arrays.copyOfRange(p, 1, p.length) : p);
        }
        byte[] reply = new byte[answer.length + 3];
        reply[0] = (byte) (v[0] | 0x80);
        reply[1] = v[1];
        System.arraycopy(answer, 0, reply, 2, answer.length);
        return ShadowNfcInter.sealed(reply);
    }

    // ---- NFC ----

    /** The tag the phone reads when this label is held to it (UID 1D + MAC, IsoDep). */
    public Tag getTag() {
        return Tag.createMockTag(tagId, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0);
    }

    /**
     * Holds the label to the phone: the intent the foreground dispatch delivers, for
     * ActivityController.newIntent(...) (the activity reads NfcAdapter.EXTRA_TAG).
     */
    public synchronized Intent tap() {
        onReader = true;
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, getTag()).putExtra(NfcAdapter.EXTRA_ID, tagId);
    }

    /** Takes the label away from the phone; further APDUs fail as a lost tag. */
    public synchronized void takeAway() {
        onReader = false;
    }

    /** One APDU (Fm327Dep): select, picture header 0x1e, picture block 0x96, or a command. */
    synchronized byte[] transceive(byte[] a) throws TagLostException {
        if (!onReader) throw new TagLostException("Tag was lost.");
        if (a.length == 5 && a[0] == (byte) 0xd0 && a[1] == (byte) 0xd3 && a[2] == 'A' && a[3] == 'B') {
            return new byte[]{(byte) 0x90, 0};
        }
        if (a.length >= 3 && a[0] == (byte) 0xd1) return ota(a);
        if (a.length >= 2 && a[0] == 0x30) return ticket(a);
        boolean gpioBlock = gpioDue >= 0 && a.length > 2 && a[1] == (byte) 0x96 && (a[2] & 0xff) == a.length - 3;
        if (a.length >= 2 && a[0] == 0x20 && (a[1] == (byte) 0x95 || a[1] == (byte) 0x97 || gpioBlock)) return gpio(a);
        if (a.length < 12 || a[0] != 0x20 || ShadowNfcInter.xor(a, a.length) != 0 || ShadowNfcInter.u16(a, 9) + 12 != a.length) {
            return new byte[]{0x6a, 0x02};
        }
        int op = a[1] & 0xff;
        int area = (ShadowNfcInter.u16(a, 4) << 16) | ShadowNfcInter.u16(a, 6);
        byte[] data = Arrays.copyOfRange(a, 11, a.length - 1);
        if (op == ShadowNfcInter.OP_NFC_PICTURE) {
            int status = startPicture(a[8], area, -1, -1, data, 0, 0);
            return new byte[]{(byte) 0x90, (byte) (status == 0 ? 0 : status == 9 ? 9 : 2)};
        }
        byte[] answer;
        if (op == ShadowNfcInter.OP_NFC_BLOCK) {
            int status = 7;
            if (rxSlot != 0) {
                if (leaving(data.length)) throw new TagLostException("Tag was lost.");
                rxData.write(data, 0, data.length);
                status = received();
            }
            answer = new byte[]{(byte) status, (byte) (area >> 8), (byte) area};
        } else {
            answer = answer(op, a[8], data);
        }
        byte[] reply = new byte[answer.length + 4];
        reply[0] = (byte) op;
        System.arraycopy(answer, 0, reply, 1, answer.length);
        reply[answer.length + 1] = ShadowNfcInter.xor(reply, answer.length + 1);
        reply[answer.length + 2] = answer[0] == 0 || op != ShadowNfcInter.OP_NFC_BLOCK ? (byte) 0x90 : 0x6f;
        return reply;
    }

    /**
     * Firmware update: D1 22 count, then per block D1 23 number, address(4), length(2), XOR and
     * D1 24 XOR of data, length, data; D1 25 ends and keeps the blocks if all arrived whole.
     */
    private byte[] ota(byte[] a) {
        byte[] ok = {(byte) 0x90, 0};
        switch (a[1]) {
            case 0x22:
                otaCount = a[2] & 0xff;
                otaBlocks.clear();
                otaLengths.clear();
                return new byte[]{0x22, 0, (byte) 0x90, 0};
            case 0x23:
                if (a.length != 10 || ShadowNfcInter.xor(a, 9) != a[9] || otaCount < 0 || a[2] != otaBlocks.size()) break;
                otaAddress = (ShadowNfcInter.u16(a, 3) << 16) | ShadowNfcInter.u16(a, 5);
                otaBlocks.put(otaAddress, new ByteArrayOutputStream());
                otaLengths.put(otaAddress, ShadowNfcInter.u16(a, 7));
                return ok;
            case 0x24:
                ByteArrayOutputStream block = otaBlocks.get(otaAddress);
                int n = a[3] & 0xff;
                if (block == null || a.length != n + 4 || ShadowNfcInter.xor(Arrays.copyOfRange(a, 4, a.length), n) != a[2]
                        || block.size() + n > otaLengths.get(otaAddress)) break;
                block.write(a, 4, n);
                return ok;
            case 0x25:
                boolean whole = otaBlocks.size() == otaCount;
                for (Map.Entry<Integer, ByteArrayOutputStream> e : otaBlocks.entrySet()) {
                    whole &= e.getValue().size() == otaLengths.get(e.getKey());
                }
                if (whole) {
                    firmware.clear();
                    for (Map.Entry<Integer, ByteArrayOutputStream> e : otaBlocks.entrySet()) firmware.put(e.getKey(), e.getValue().toByteArray());
                }
                otaCount = -1;
                return new byte[]{0x25, (byte) (whole ? 0 : 1), (byte) 0x90, 0};
            default:
                break;
        }
        return new byte[]{0x6a, 0x02};
    }

    /** Ticket info (NfcCommands): 30 79 and 14 bytes keeps them; 30 7a answers them after 30 7a. */
    private byte[] ticket(byte[] a) {
        int source = ShadowNfcInter.readOf(a[1] & 0xff);
        if (source < 0) {
            if (a.length != 16) return new byte[]{0x6a, (byte) 0x80};
            kept.put(a[1] & 0xff, Arrays.copyOfRange(a, 2, 16));
            return new byte[]{(byte) 0x90, 0};
        }
        byte[] info = kept.get(source);
        if (info == null) return new byte[]{0x6a, (byte) 0x82};
        byte[] reply = Arrays.copyOf(a, info.length + 4);
        System.arraycopy(info, 0, reply, 2, info.length);
        reply[reply.length - 2] = (byte) 0x90;
        return reply;
    }

    /** GPIO data (Fm327Dep.writeGpio): 20 95 length(4) first, blocks 20 96 n data, 20 97 keeps it. */
    private byte[] gpio(byte[] a) {
        byte[] ok = {(byte) 0x90, 0};
        if (a[1] == (byte) 0x95 && a.length == 7) {
            if (a[6] == 1) gpio.reset();
            gpioDue = gpio.size() + ((ShadowNfcInter.u16(a, 2) << 16) | ShadowNfcInter.u16(a, 4));
            return ok;
        }
        if (a[1] == (byte) 0x96) {
            gpio.write(a, 3, a.length - 3);
            return ok;
        }
        boolean whole = gpio.size() == gpioDue;
        gpioDue = -1;
        if (whole) kept.put(0x95, gpio.toByteArray());
        return whole ? ok : new byte[]{0x6a, (byte) 0x80};
    }

    // ---- firmware shared by both links ----

    /** Checks a picture header; 0 starts receiving into the slot. */
    private int startPicture(int slot, int length, int mask, int xor, byte[] pwd, int w, int h) {
        rxSlot = 0;
        if (!new String(pwd).equals(password)) return 9;
        if (slot < 1 || slot > 7 || (w != 0 && w != screen.getWidth()) || (h != 0 && h != screen.getHeight())) return 8;
        rxSlot = slot;
        rxLength = length;
        rxMask = mask;
        rxXor = xor;
        rxData.reset();
        rxBlock.reset();
        return 0;
    }

    /** After a block: 0 while more is due, else the result of unzipping the whole picture. */
    private int received() {
        byte[] data = rxData.toByteArray();
        int slot = rxSlot;
        if ((data.length & rxMask) != rxLength) {
            if (rxMask != -1 || data.length < rxLength) return 0;
            rxSlot = 0;
            return 5;
        }
        rxSlot = 0;
        if (rxXor != -1 && (ShadowNfcInter.xor(data, data.length) & 0xff) != rxXor) return 1;
        int[] pixels = ShadowBmpDataTrain.decodeSeven(data, screen.getWidth(), screen.getHeight());
        if (pixels == null) return 3;
        slots.put(slot, pixels);
        return 0;
    }

    /** Status byte followed by the reply payload of one command. */
    private byte[] answer(int op, int part, byte[] p) {
        switch (op) {
            case 0x41:
                byte[] sv = version.getBytes();
                byte[] r = new byte[sv.length + 4];
                r[1] = (byte) sv.length;
                System.arraycopy(sv, 0, r, 2, sv.length);
                r[r.length - 2] = (byte) (batteryMv >> 8);
                r[r.length - 1] = (byte) batteryMv;
                return r;
            case 0x44:
            case 0x4f:
                return new byte[]{0, (byte) (batteryMv >> 8), (byte) batteryMv, 0, 0};
            case 0x46:
                return ok("H1.0".getBytes());
            case 0x43:
                return ok(macBytes);
            case 0x5b:
                byte[] ic = new byte[4];
                for (int i = 0; i < 4; i++) ic[i] = (byte) (macBytes[(part * 4 + i) % 6] ^ (part * 4 + i));
                return part < 0 || part > 4 ? new byte[]{8} : ok(ic);
            case 0x56:
                return new byte[]{0, (byte) (authorised ? 1 : 0)};
            case 0x76:
                return new byte[]{0, (byte) (locked() ? 1 : 0)};
            case 0x83:
                return ok(time.getBytes());
            case 0x45:
                if (p.length != 14) return new byte[]{4};
                time = new String(p);
                return new byte[]{0};
            case 0x28:
            case 0x1d:
                if (p.length != 8) return new byte[]{4};
                if (!new String(p, 2, 6).equals(password)) return new byte[]{9};
                for (int side = 0; side < 2; side++) {
                    if (op == 0x1d) {
                        int[] white = new int[screen.getWidth() * screen.getHeight()];
                        Arrays.fill(white, 0xFFFFFFFF);
                        sides[side] = white;
                    } else if (p[side] != 0 && slots.get((int) p[side]) == null) {
                        return new byte[]{7};
                    } else if (p[side] != 0) {
                        sides[side] = slots.get((int) p[side]);
                    }
                }
                return new byte[]{0};
            case 0x2c:
                return new byte[]{0};
            case 0x27:
                // partial refresh: slot a, slot b (0 none), x1, y1, x2, y2 (2 bytes each, x2/y2 excluded)
                if (p.length != 10) return new byte[]{4};
                int width = screen.getWidth();
                int x = ShadowNfcInter.u16(p, 2);
                int right = Math.min(ShadowNfcInter.u16(p, 6), width);
                int bottom = Math.min(ShadowNfcInter.u16(p, 8), screen.getHeight());
                for (int side = 0; side < 2; side++) {
                    int[] from = slots.get((int) p[side]);
                    if (p[side] != 0 && (from == null || sides[side] == null)) return new byte[]{7};
                    if (p[side] != 0) sides[side] = sides[side].clone();
                    for (int y = ShadowNfcInter.u16(p, 4); p[side] != 0 && x < right && y < bottom; y++) {
                        System.arraycopy(from, y * width + x, sides[side], y * width + x, right - x);
                    }
                }
                return new byte[]{0};
            case 0x25:
                factory();
                return new byte[]{0};
            case 0x6a:
                if (p.length != 12) return new byte[]{4};
                if (!new String(p, 0, 6).equals(password)) return new byte[]{9};
                password = new String(p, 6, 6);
                main.post(this::advertise);
                return new byte[]{0};
            case 0x6d:
                if (p.length != 6) return new byte[]{4};
                if (!new String(p).equals(superKey)) return new byte[]{9};
                password = ShadowNfcInter.DEFAULT_PWD;
                main.post(this::advertise);
                return new byte[]{0};
            default:
                return keep(op, part, p);
        }
    }

    /**
     * Any other command of ShadowNfcInter's tables: a read answers the payload kept for the
     * setting it reads; a setting keeps its payload (the parts of a parted one joined).
     */
    private byte[] keep(int op, int part, byte[] p) {
        int source = ShadowNfcInter.readOf(op);
        if (source >= 0) return ok(kept.containsKey(source) ? kept.get(source) : new byte[0]);
        if (!ShadowNfcInter.isSetting(op)) return new byte[]{2};
        byte[] before = part > 0 && kept.containsKey(op) ? kept.get(op) : new byte[0];
        byte[] joined = Arrays.copyOf(before, before.length + p.length);
        System.arraycopy(p, 0, joined, before.length, p.length);
        kept.put(op, joined);
        main.post(this::advertise);
        return new byte[]{0};
    }

    /** Forgets every setting; keeps what the label was made with: its serial number (0x35). */
    private void factory() {
        byte[] sn = ok(mac.replace(":", "").getBytes());
        sn[0] = (byte) (sn.length - 1);
        kept.clear();
        kept.put(0x35, sn);
    }

    private static byte[] ok(byte[] payload) {
        byte[] r = new byte[payload.length + 1];
        System.arraycopy(payload, 0, r, 1, payload.length);
        return r;
    }
}
