/*
 * Runs a Bluetooth LE GATT peripheral that advertises one service and lets at most two centrals
 * connect. Centrals write packets to RX and receive indications on TX. start opens the server and
 * adds the service, and onServiceAdded starts advertising. A connected device counts as a peer,
 * and is reported through Listener.connected, only after it enables indications on TX. Outgoing
 * packets go through LocalBleQueues, and pump keeps exactly one indication in flight until
 * onNotificationSent completes it. Server callbacks run on the main looper and are checked against
 * the closed flag and the generation counter. Any setup or send failure closes the whole host and
 * reports failed.
 */
package club.nordalin.snooker;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.UUID;

final class DirectLocalBleHost implements AutoCloseable {
    /**
     * peerId is a random UUID string made per connection, so a device that reconnects gets a new
     * id.
     */
    interface Listener {
        void connected(String peerId);
        void message(String peerId, byte[] packet);
        void disconnected(String peerId, String reason);
        void failed(String reason);
    }

    private static final UUID RX = UUID.fromString("c266f308-2cba-4b80-b664-716e77dfaf91");
    private static final UUID TX = UUID.fromString("c266f309-2cba-4b80-b664-716e77dfaf91");
    /**
     * The standard Client Characteristic Configuration descriptor, which centrals write to
     * subscribe to TX.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final Context context;
    private final UUID service;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Keyed by device and capped at two entries by the connection check; insertion order fixes the
     * order find walks.
     */
    private final LinkedHashMap<BluetoothDevice, Peer> peers = new LinkedHashMap<>();
    private final LocalBleQueues queues = new LocalBleQueues();
    private BluetoothManager manager;
    private BluetoothGattServer server;
    private BluetoothGattCharacteristic tx;
    private BluetoothLeAdvertiser advertiser;
    private AdvertiseCallback advertising;
    /**
     * The single indication awaiting onNotificationSent. pendingDevice is kept so a confirmation
     * from another device is ignored.
     */
    private LocalBleQueues.Packet pending;
    private BluetoothDevice pendingDevice;
    private boolean started;
    private boolean closed;
    private boolean serviceReady;
    /**
     * Bumped by each startServer and by close. Callbacks and timeouts capture it and do nothing
     * once it moves on.
     */
    private long generation;

    DirectLocalBleHost(Context context, UUID service, Listener listener) {
        // The application context is held so the host does not keep an activity alive.
        this.context = context.getApplicationContext();
        this.service = service;
        this.listener = listener;
    }

    /**
     * closed is checked when the task runs, not when it is posted, so work queued before close is
     * dropped.
     */
    private void dispatch(Runnable task) {
        main.post(() -> {
            if (!closed)
                task.run();
        });
    }

    void start() {
        dispatch(() -> {
            // Repeated start calls do nothing, even after a failure.
            if (started)
                return;
            started = true;
            try {
                manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
                if (adapter == null || !adapter.isEnabled()) {
                    fail("BLUETOOTH_OFF");
                    return;
                }
                advertiser = adapter.getBluetoothLeAdvertiser();
                if (advertiser == null) {
                    fail("BLE_ADVERTISING_UNAVAILABLE");
                    return;
                }
                startServer();
            } catch (SecurityException ignored) {
                fail("BLUETOOTH_PERMISSION");
            } catch (RuntimeException ignored) {
                fail("BLE_UNAVAILABLE");
            }
        });
    }

    private void startServer() {
        // Callbacks from an older server generation are ignored
        final long own = ++generation;
        // The whole host fails if this generation has not seen a successful onServiceAdded within
        // 10 s.
        main.postDelayed(() -> {
            if (!closed && own == generation && !serviceReady)
                fail("HOST_SETUP_TIMEOUT");
        }, 10_000L);
        BluetoothGattServerCallback callbacks = new BluetoothGattServerCallback() {
            // Wraps each callback body so it runs on the main looper and only for the server that
            // created it.
            private void current(Runnable task) {
                dispatch(() -> {
                    if (own == generation)
                        task.run();
                });
            }

            @Override public void onServiceAdded(int status, BluetoothGattService added) {
                current(() -> {
                    if (status == BluetoothGatt.GATT_SUCCESS && service.equals(added.getUuid())) {
                        serviceReady = true;
                        advertise();
                    } else {
                        fail("SERVICE_UNAVAILABLE");
                    }
                });
            }

            @Override public void onConnectionStateChange(BluetoothDevice device, int status, int state) {
                current(() -> {
                    if (state == BluetoothProfile.STATE_CONNECTED) {
                        // A new device is admitted only while fewer than two peers exist; a known
                        // device reconnecting is left alone. For example, with two peers a third
                        // device falls through to cancel. A failed status or a refusal by
                        // queues.add also ends in cancel.
                        if (status == BluetoothGatt.GATT_SUCCESS && (peers.size() < 2 || peers.containsKey(device))) {
                            if (peers.containsKey(device))
                                return;
                            final Peer peer = new Peer(device);
                            if (queues.add(peer.id)) {
                                peers.put(device, peer);
                                // The second peer fills the host, so advertising stops; disconnect
                                // restarts it when a slot frees.
                                if (peers.size() == 2)
                                    stopAdvertising();
                                // The peer must subscribe within 10 s. The identity check keeps
                                // the timeout from hitting a newer Peer for the same device.
                                main.postDelayed(() -> {
                                    if (peers.get(device) == peer && !peer.subscribed)
                                        disconnect(peer.id, "SUBSCRIPTION_TIMEOUT");
                                }, 10_000L);
                                return;
                            }
                        }
                        cancel(device);
                    } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                        Peer peer = peers.get(device);
                        if (peer != null)
                            disconnect(peer.id, "CONNECTION_LOST");
                    }
                });
            }

            @Override public void onMtuChanged(BluetoothDevice device, int mtu) {
                current(() -> {
                    Peer peer = peers.get(device);
                    if (peer != null && mtu >= 23) {
                        // The usable payload is the MTU minus 3 ATT header bytes, capped at 512:
                        // MTU 185 gives 182, and MTU 517 gives 512. MTUs under 23 are ignored.
                        peer.packetSize = Math.min(512, mtu - 3);
                        queues.mtu(peer.id, mtu);
                    }
                });
            }

            @Override public void onCharacteristicWriteRequest(
                    BluetoothDevice device, int request, BluetoothGattCharacteristic characteristic,
                    boolean prepared, boolean response, int offset, byte[] value) {
                // The bytes are copied before the hop to the main looper, so the task works on its
                // own array.
                final byte[] copy = value == null ? null : value.clone();
                current(() -> {
                    Peer peer = peers.get(device);
                    // A write is accepted only from a subscribed peer, to RX, as a plain write
                    // with response, at offset 0, and no longer than the negotiated packet size.
                    final boolean ok = peer != null && peer.subscribed && RX.equals(characteristic.getUuid())
                        && !prepared && response && offset == 0
                        && copy != null && copy.length <= peer.packetSize;
                    // A reply goes out for rejected writes too, so the central gets an answer
                    // before being dropped.
                    if (response) {
                        response(device, request, ok ? BluetoothGatt.GATT_SUCCESS
                            : BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
                    }
                    // Checked again because response() may have disconnected this peer if sending
                    // the reply threw.
                    if (peer == null || peers.get(device) != peer)
                        return;
                    if (!ok) {
                        disconnect(peer.id, "INVALID_WRITE");
                        return;
                    }
                    try {
                        // The reassembler returns null until a packet is complete. Any exception
                        // from it drops the peer as INVALID_PACKET.
                        byte[] packet = peer.incoming.accept(copy, SystemClock.elapsedRealtime());
                        if (packet != null)
                            listener.message(peer.id, packet);
                    } catch (Exception ignored) {
                        disconnect(peer.id, "INVALID_PACKET");
                    }
                });
            }

            @Override public void onDescriptorWriteRequest(
                    BluetoothDevice device, int request, BluetoothGattDescriptor descriptor,
                    boolean prepared, boolean response, int offset, byte[] value) {
                final byte[] copy = value == null ? null : value.clone();
                current(() -> {
                    Peer peer = peers.get(device);
                    // Only enabling indications on the TX descriptor is allowed; disabling them or
                    // asking for notifications ends the connection.
                    final boolean ok = peer != null && CCCD.equals(descriptor.getUuid())
                        && TX.equals(descriptor.getCharacteristic().getUuid())
                        && !prepared && response && offset == 0
                        && Arrays.equals(copy, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    if (response) {
                        response(device, request, ok ? BluetoothGatt.GATT_SUCCESS
                            : BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
                    }
                    if (peer == null || peers.get(device) != peer)
                        return;
                    if (!ok) {
                        disconnect(peer.id, "INVALID_SUBSCRIPTION");
                        return;
                    }
                    // connected is reported once per peer. A repeat subscription only restarts
                    // sending.
                    if (!peer.subscribed) {
                        peer.subscribed = true;
                        listener.connected(peer.id);
                    }
                    pump();
                });
            }

            @Override public void onCharacteristicReadRequest(
                    BluetoothDevice device, int request, int offset, BluetoothGattCharacteristic characteristic) {
                // No value or descriptor can be read, and queued (prepared) writes are not
                // supported.
                current(() -> response(device, request, BluetoothGatt.GATT_READ_NOT_PERMITTED));
            }

            @Override public void onDescriptorReadRequest(
                    BluetoothDevice device, int request, int offset, BluetoothGattDescriptor descriptor) {
                current(() -> response(device, request, BluetoothGatt.GATT_READ_NOT_PERMITTED));
            }

            @Override public void onExecuteWrite(BluetoothDevice device, int request, boolean execute) {
                current(() -> response(device, request, BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED));
            }

            @Override public void onNotificationSent(BluetoothDevice device, int status) {
                current(() -> {
                    // A confirmation that does not match the in-flight indication's device is
                    // ignored.
                    if (pending == null || !device.equals(pendingDevice))
                        return;
                    final LocalBleQueues.Packet sent = pending;
                    pending = null;
                    pendingDevice = null;
                    final boolean success = status == BluetoothGatt.GATT_SUCCESS;
                    // The queue learns the outcome by token before a failure drops the peer, then
                    // the next packet is sent.
                    queues.complete(sent.peer, sent.token, success);
                    if (!success)
                        disconnect(sent.peer, "WRITE_FAILED");
                    pump();
                });
            }
        };
        try {
            server = manager.openGattServer(context, callbacks);
            if (server == null) {
                fail("GATT_SERVER_UNAVAILABLE");
                return;
            }
            BluetoothGattService gattService = new BluetoothGattService(service,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
            tx = new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_INDICATE,
                0);
            tx.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_WRITE));
            gattService.addCharacteristic(rx);
            gattService.addCharacteristic(tx);
            // A true result only means the request was queued; the real outcome arrives in
            // onServiceAdded.
            if (!server.addService(gattService))
                fail("SERVICE_UNAVAILABLE");
        } catch (SecurityException ignored) {
            fail("BLUETOOTH_PERMISSION");
        } catch (RuntimeException ignored) {
            fail("GATT_SERVER_UNAVAILABLE");
        }
    }

    /**
     * Returns false if the host is closed, the peer is unknown or not yet subscribed, or the queue
     * refuses the packet; otherwise sending starts at once.
     */
    boolean send(String peerId, byte[] packet) {
        if (closed)
            return false;
        Peer peer = find(peerId);
        if (peer == null || !peer.subscribed || !queues.send(peerId, packet))
            return false;
        pump();
        return true;
    }

    void priority(String peerId, boolean revision) {
        queues.priority(peerId, revision);
    }

    /**
     * A linear search over at most two peers, matching by id rather than device.
     */
    private Peer find(String peerId) {
        for (Peer peer : peers.values()) {
            if (peer.id.equals(peerId))
                return peer;
        }
        return null;
    }

    // Sends the next queued packet; only one indication is in flight at a time
    private void pump() {
        // Returns early while an indication awaits confirmation, which keeps sends strictly one at
        // a time across all peers.
        if (closed || pending != null)
            return;
        LocalBleQueues.Packet packet = queues.next();
        if (packet == null)
            return;
        Peer peer = find(packet.peer);
        // Packets for peers that left or never subscribed are completed as failed, and the next
        // one is tried.
        if (peer == null || !peer.subscribed) {
            queues.complete(packet.peer, packet.token, false);
            pump();
            return;
        }
        pending = packet;
        pendingDevice = peer.device;
        boolean accepted;
        try {
            // From API 33 the bytes go straight into the call, which returns a status code. Older
            // releases need the value set on the characteristic first.
            if (Build.VERSION.SDK_INT >= 33) {
                accepted = server.notifyCharacteristicChanged(peer.device, tx, true, packet.bytes)
                    == BluetoothStatusCodes.SUCCESS;
            } else {
                tx.setValue(packet.bytes);
                accepted = server.notifyCharacteristicChanged(peer.device, tx, true);
            }
        } catch (SecurityException ignored) {
            fail("BLUETOOTH_PERMISSION");
            return;
        } catch (RuntimeException ignored) {
            accepted = false;
        }
        // A rejected send is completed as failed and drops its peer, but other peers keep being
        // served.
        if (!accepted) {
            pending = null;
            pendingDevice = null;
            queues.complete(packet.peer, packet.token, false);
            disconnect(packet.peer, "WRITE_FAILED");
            pump();
            return;
        }
        // An indication not confirmed within 4 s fails the whole host, not just the peer.
        main.postDelayed(() -> {
            if (!closed && pending == packet)
                fail("WRITE_TIMEOUT");
        }, 4000L);
    }

    /**
     * Unknown ids are ignored, so repeated disconnects for one peer report disconnected only once.
     */
    void disconnect(String peerId, String reason) {
        Peer peer = find(peerId);
        if (peer == null)
            return;
        peers.remove(peer.device);
        peer.incoming.clear();
        // An indication still in flight to this peer is dropped here and by queues.remove, so
        // others can send.
        if (pending != null && pending.peer.equals(peerId)) {
            pending = null;
            pendingDevice = null;
        }
        // The peer's queued packets are discarded before the listener hears of the disconnect.
        queues.remove(peerId);
        cancel(peer.device);
        listener.disconnected(peerId, reason);
        // A freed slot resumes advertising; advertise() returns at once if it is already running.
        if (!closed && peers.size() < 2)
            advertise();
        pump();
    }

    private void cancel(BluetoothDevice device) {
        try {
            if (server != null)
                server.cancelConnection(device);
        } catch (RuntimeException ignored) {}
    }

    /**
     * A reply that throws is treated as a lost link for that device's peer.
     */
    private void response(BluetoothDevice device, int request, int status) {
        try {
            if (server != null)
                server.sendResponse(device, request, status, 0, null);
        } catch (RuntimeException ignored) {
            Peer peer = peers.get(device);
            if (peer != null)
                disconnect(peer.id, "CONNECTION_LOST");
        }
    }

    private void advertise() {
        // Does nothing once closed, while an advertisement is active, or when both slots are
        // taken.
        if (closed || advertising != null || peers.size() >= 2)
            return;
        final long own = generation;
        AdvertiseCallback callback = new AdvertiseCallback() {
            @Override public void onStartFailure(int ignored) {
                dispatch(() -> {
                    if (own == generation)
                        fail("BLE_ADVERTISING_FAILED");
                });
            }
        };
        // Recorded before starting, so a nested advertise() call sees it and does not start a
        // second one.
        advertising = callback;
        try {
            // Low latency, connectable, no timeout, and only the service UUID in the packet, with
            // no name or TX power.
            advertiser.startAdvertising(new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                    .setConnectable(true)
                    .setTimeout(0)
                    .build(),
                new AdvertiseData.Builder()
                    .addServiceUuid(new ParcelUuid(service))
                    .setIncludeDeviceName(false)
                    .setIncludeTxPowerLevel(false)
                    .build(),
                callback);
        } catch (SecurityException ignored) {
            fail("BLUETOOTH_PERMISSION");
        } catch (RuntimeException ignored) {
            fail("BLE_ADVERTISING_FAILED");
        }
    }

    private void stopAdvertising() {
        try {
            if (advertiser != null && advertising != null)
                advertiser.stopAdvertising(advertising);
        } catch (RuntimeException ignored) {}
        // Cleared even if stopping threw, so a later advertise() can start again.
        advertising = null;
    }

    /**
     * close runs before the listener is told, so failed is reported at most once and nothing runs
     * after it.
     */
    private void fail(String reason) {
        if (closed)
            return;
        close();
        listener.failed(reason);
    }

    @Override public void close() {
        if (closed)
            return;
        closed = true;
        // The generation bump and the handler purge drop pending timeouts and callbacks still
        // queued for this server.
        generation++;
        main.removeCallbacksAndMessages(null);
        stopAdvertising();
        for (Peer peer : peers.values()) {
            peer.incoming.clear();
            cancel(peer.device);
        }
        peers.clear();
        queues.clear();
        pending = null;
        pendingDevice = null;
        // The field is cleared before closing, so no code reaches a closed server through it.
        BluetoothGattServer local = server;
        server = null;
        tx = null;
        if (local != null) {
            try {
                local.close();
            } catch (RuntimeException ignored) {}
        }
    }

    private static final class Peer {
        final String id = UUID.randomUUID().toString();
        final BluetoothDevice device;
        final LocalRefereeCodec.Reassembler incoming = new LocalRefereeCodec.Reassembler();
        boolean subscribed;
        /**
         * 20 bytes is the default 23-byte ATT MTU minus the 3-byte header, used until onMtuChanged
         * raises it.
         */
        int packetSize = 20;

        Peer(BluetoothDevice device) {
            this.device = device;
        }
    }
}
