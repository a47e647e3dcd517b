/*
 * Carries serialized messages over Bluetooth Low Energy between two roles. Host opens a GATT
 * server with a writable RX characteristic and an indicating TX characteristic, then advertises
 * the service UUID. Client scans for that UUID, connects, raises the MTU, discovers the service
 * and subscribes to TX indications. Both roles extend Endpoint, which posts work to the main
 * looper, queues outgoing messages, cuts each one into MTU-sized fragments with LocalRefereeCodec
 * and sends one fragment at a time, waiting for a write or indication callback before sending the
 * next. Each setup step arms a single deadline that replaces the previous one, and every error
 * ends in broken or fail. A Host that loses a connected peer reopens its server and advertises
 * again, while a Client closes for good.
 */
package club.nordalin.snooker;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * BLE transport between a host and a referee. The Host runs a GATT server and advertises its
 * service; the Client scans for it and connects. RX carries client-to-host writes; TX carries
 * host-to-client indications. Messages are split into packets that fit the negotiated MTU.
 */
public final class DirectRefereeBle {
    /**
     * The client writes packets to RX, and the host indicates packets on TX. Both are registered
     * under the service UUID the caller supplies.
     */
    private static final UUID RX = UUID.fromString("c266f308-2cba-4b80-b664-716e77dfaf91");
    private static final UUID TX = UUID.fromString("c266f309-2cba-4b80-b664-716e77dfaf91");
    /**
     * This descriptor on TX is written with ENABLE_INDICATION_VALUE to subscribe. The host accepts
     * only that exact value.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * These callbacks run on the main looper. connected fires when the TX subscription completes.
     * disconnected is used when a link that had reached ready (or, on the host, had a peer)
     * breaks. failed covers errors before that point and every fail call.
     */
    public interface Listener {
        void connected();
        void message(byte[] data);
        void disconnected(String reason);
        void failed(String reason);
    }

    /**
     * The class only groups the nested Client and Host and is never instantiated itself.
     */
    private DirectRefereeBle() {
    }

    /**
     * start scans for an advertiser of the service UUID and connects to the first result. The MTU
     * request, service discovery and TX subscription follow, and then ready marks the link
     * connected. Any loss, error or timeout closes the Client, and it never rescans.
     */
    public static final class Client extends Endpoint {
        /**
         * Scan results are moved onto the main looper by dispatch. There, connect ignores every
         * result after the first, because stopScan has cleared scanning.
         */
        private final ScanCallback scan = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (result != null) {
                    BluetoothDevice device = result.getDevice();
                    dispatch(() -> connect(device));
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Only the first batched result is used; later ones would be dropped by connect
                // anyway.
                if (results != null && !results.isEmpty()) {
                    onScanResult(0, results.get(0));
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                // A scan failure is final: fail reports it and closes the Client.
                dispatch(() -> fail("BLE_SCAN_FAILED"));
            }
        };

        private final BluetoothGattCallback callbacks = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt callback, int status, int newState) {
                // current drops callbacks from a BluetoothGatt that is no longer the active one,
                // for example after cleanup has set gatt to null.
                current(callback, () -> {
                    // Any error status, or a disconnect at any stage, goes to broken. broken
                    // reports failed or disconnected depending on whether ready had already run.
                    if (status != BluetoothGatt.GATT_SUCCESS
                            || newState == BluetoothProfile.STATE_DISCONNECTED) {
                        broken("CONNECTION_LOST");
                    } else if (newState == BluetoothProfile.STATE_CONNECTED && !setupStarted) {
                        setupStarted = true;
                        try {
                            callback.requestConnectionPriority(
                                    BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                            // This 10-second deadline replaces the connection deadline. It covers
                            // the MTU exchange and discovery until the subscription step replaces
                            // it.
                            deadline(10_000L, "SERVICE_TIMEOUT");
                            // If the MTU request is refused, discovery starts at once with 20-byte
                            // packets. Otherwise onMtuChanged normally starts discovery. The
                            // one-second fallback calls discover(true) in case that callback does
                            // not arrive, and the flag stops a refused discoverServices in the
                            // fallback from breaking the link.
                            if (!callback.requestMtu(247)) discover();
                            else main.postDelayed(() -> {
                                // The gatt and state checks skip the fallback if the connection
                                // was replaced or had already moved past discovery within that
                                // second.
                                if (!closed && gatt == callback && !subscribing
                                        && !connected) discover(true);
                            }, 1_000L);
                        } catch (RuntimeException exception) {
                            broken("SERVICE_UNAVAILABLE");
                        }
                    }
                });
            }

            @Override
            public void onMtuChanged(BluetoothGatt callback, int mtu, int status) {
                current(callback, () -> {
                    // A failed MTU exchange keeps the current packetSize but still continues to
                    // discovery. Example: an MTU of 247 gives packets of 244 bytes.
                    if (status == BluetoothGatt.GATT_SUCCESS) mtu(mtu);
                    // The discovering flag prevents a second discovery if the fallback has already
                    // started one.
                    if (!discovering && !subscribing && !connected) discover();
                });
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt callback, int status) {
                current(callback, () -> {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        broken("SERVICE_UNAVAILABLE");
                        return;
                    }
                    // The service must have both characteristics, the subscription descriptor on
                    // TX, a writable RX and an indicating TX. Anything else breaks the link with
                    // SERVICE_UNAVAILABLE.
                    BluetoothGattService found = callback.getService(service);
                    rx = found == null ? null : found.getCharacteristic(RX);
                    tx = found == null ? null : found.getCharacteristic(TX);
                    BluetoothGattDescriptor descriptor = tx == null ? null : tx.getDescriptor(CCCD);
                    if (rx == null || tx == null || descriptor == null
                            || (rx.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0
                            || (tx.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0) {
                        broken("SERVICE_UNAVAILABLE");
                        return;
                    }
                    try {
                        // subscribing is set before the requests so that onDescriptorWrite only
                        // accepts the completion of this step. The 6-second deadline replaces the
                        // setup deadline.
                        subscribing = true;
                        deadline(6_000L, "SUBSCRIPTION_TIMEOUT");
                        // setCharacteristicNotification only enables local delivery; the
                        // descriptor write is what asks the host to send indications.
                        if (!callback.setCharacteristicNotification(tx, true)) {
                            broken("SUBSCRIPTION_FAILED");
                        } else {
                            boolean accepted;
                            // From API 33, writeDescriptor takes the value and returns a status
                            // code. Earlier versions store the value on the descriptor and return
                            // a boolean.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                accepted = callback.writeDescriptor(descriptor,
                                        BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)
                                        == BluetoothGatt.GATT_SUCCESS;
                            } else {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                                accepted = callback.writeDescriptor(descriptor);
                            }
                            if (!accepted) broken("SUBSCRIPTION_FAILED");
                        }
                    } catch (RuntimeException exception) {
                        broken("SUBSCRIPTION_FAILED");
                    }
                });
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt callback,
                    BluetoothGattDescriptor descriptor, int status) {
                current(callback, () -> {
                    // Only the completion of the TX subscription write counts. ready then cancels
                    // the subscription deadline and marks the link connected.
                    if (subscribing && CCCD.equals(descriptor.getUuid())
                            && TX.equals(descriptor.getCharacteristic().getUuid())) {
                        if (status != BluetoothGatt.GATT_SUCCESS) broken("SUBSCRIPTION_FAILED");
                        else {
                            subscribing = false;
                            ready();
                        }
                    }
                });
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt callback,
                    BluetoothGattCharacteristic characteristic, int status) {
                current(callback, () -> {
                    // A finished RX write releases the single packet in flight in Endpoint.
                    // written then sends the next fragment, or breaks the link if the write
                    // failed.
                    if (RX.equals(characteristic.getUuid())) written(status == BluetoothGatt.GATT_SUCCESS);
                });
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt callback,
                    BluetoothGattCharacteristic characteristic, byte[] value) {
                // The value is copied before the work is posted, so the queued packet does not
                // share the callback's array.
                byte[] copy = value == null ? null : value.clone();
                current(callback, () -> {
                    if (TX.equals(characteristic.getUuid())) receive(copy);
                });
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt callback,
                    BluetoothGattCharacteristic characteristic) {
                // This is the overload older platforms call. It reads the characteristic's current
                // value and routes it through the three-argument version.
                onCharacteristicChanged(callback, characteristic, characteristic.getValue());
            }
        };

        private BluetoothLeScanner scanner;
        private BluetoothGatt gatt;
        private BluetoothGattCharacteristic rx;
        private BluetoothGattCharacteristic tx;
        private boolean started;
        private boolean scanning;
        /**
         * setupStarted, discovering and subscribing track the setup phases, so repeated or
         * out-of-order GATT callbacks start each step only once. cleanup clears all three.
         */
        private boolean setupStarted;
        private boolean discovering;
        private boolean subscribing;

        public Client(Context context, UUID service, Listener listener) {
            super(context, service, listener);
        }

        /**
         * The body runs once per instance on the main looper; later calls do nothing. It checks
         * the adapter, then Location on old API levels, then the scanner. It then scans with a
         * 20-second deadline that ends in DEVICE_NOT_FOUND.
         */
        public void start() {
            dispatch(() -> {
                if (started) return;
                started = true;
                try {
                    BluetoothManager manager = (BluetoothManager)
                            context.getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
                    if (adapter == null || !adapter.isEnabled()) {
                        fail("BLUETOOTH_OFF");
                        return;
                    }
                    // Before API 31, BLE scans need Location turned on.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && !legacyLocationEnabled()) {
                        fail("LOCATION_DISABLED");
                        return;
                    }
                    scanner = adapter.getBluetoothLeScanner();
                    if (scanner == null) {
                        fail("BLE_SCAN_UNAVAILABLE");
                        return;
                    }
                    // scanning is set before startScan so that connect accepts results posted
                    // right after the call.
                    scanning = true;
                    deadline(20_000L, "DEVICE_NOT_FOUND");
                    ScanFilter filter = new ScanFilter.Builder()
                            .setServiceUuid(new ParcelUuid(service)).build();
                    ScanSettings settings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                    scanner.startScan(Collections.singletonList(filter), settings, scan);
                } catch (SecurityException exception) {
                    // A SecurityException is reported by API level: before API 31 it is treated as
                    // a location permission problem, and from 31 on as a Bluetooth permission
                    // problem.
                    fail(Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                            ? "LOCATION_PERMISSION" : "BLUETOOTH_PERMISSION");
                } catch (RuntimeException exception) {
                    fail("BLE_SCAN_UNAVAILABLE");
                }
            });
        }

        /**
         * From API 28 the single location switch is read. Before that, either the GPS or the
         * network provider being enabled counts. A missing service counts as disabled.
         */
        private boolean legacyLocationEnabled() {
            LocationManager location = (LocationManager)
                    context.getSystemService(Context.LOCATION_SERVICE);
            if (location == null) return false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return location.isLocationEnabled();
            return location.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || location.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }

        /**
         * stopScan clears scanning, so later results are ignored. The 12-second deadline replaces
         * the scan deadline until CONNECTED arms the setup deadline. Callbacks run on the same
         * main looper, so current sees gatt only after this assignment.
         */
        private void connect(BluetoothDevice device) {
            if (closed || !scanning || device == null) return;
            stopScan();
            deadline(12_000L, "CONNECTION_TIMEOUT");
            try {
                gatt = device.connectGatt(context, false, callbacks,
                        BluetoothDevice.TRANSPORT_LE);
                if (gatt == null) fail("GATT_UNAVAILABLE");
            } catch (SecurityException exception) {
                fail("BLUETOOTH_PERMISSION");
            } catch (RuntimeException exception) {
                fail("CONNECTION_FAILED");
            }
        }

        /**
         * The callback's work is posted to the main looper and runs only if the callback came from
         * the active BluetoothGatt.
         */
        private void current(BluetoothGatt callback, Runnable work) {
            dispatch(() -> {
                if (gatt == callback) work.run();
            });
        }

        private void discover() {
            discover(false);
        }

        /**
         * discovering stops overlapping discovery requests. With allowMtuFallback, a refused
         * request is left for onMtuChanged to retry. Without it, a refusal breaks the link with
         * SERVICE_UNAVAILABLE.
         */
        private void discover(boolean allowMtuFallback) {
            if (closed || gatt == null || discovering) return;
            discovering = true;
            try {
                if (!gatt.discoverServices()) {
                    discovering = false;
                    if (!allowMtuFallback) broken("SERVICE_UNAVAILABLE");
                }
            } catch (RuntimeException exception) {
                broken("SERVICE_UNAVAILABLE");
            }
        }

        /**
         * This may be called when no scan is running, in which case it only clears the flag.
         * Errors from stopScan are ignored because the scan is being abandoned either way.
         */
        private void stopScan() {
            if (!scanning || scanner == null) {
                scanning = false;
                return;
            }
            try {
                scanner.stopScan(scan);
            } catch (RuntimeException ignored) {
            }
            scanning = false;
        }

        /**
         * Each fragment is sent as a write with response, so onCharacteristicWrite paces the next
         * one, and the host rejects writes that request no response. Returns false until discovery
         * has set rx.
         */
        @Override
        boolean write(byte[] packet) {
            if (gatt == null || rx == null) return false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return gatt.writeCharacteristic(rx, packet,
                        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS;
            }
            rx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            rx.setValue(packet);
            return gatt.writeCharacteristic(rx);
        }

        /**
         * connected is read before resetLane clears it, to choose between disconnected and failed.
         * The Client then closes for good.
         */
        @Override
        void broken(String reason) {
            if (closed) return;
            boolean wasConnected = connected;
            resetLane();
            if (wasConnected) listener.disconnected(reason);
            else listener.failed(reason);
            close();
        }

        /**
         * Fields are cleared before disconnect and close, so any late callback from the old
         * BluetoothGatt fails the current check. Exceptions from the platform are ignored during
         * teardown.
         */
        @Override
        void cleanup() {
            stopScan();
            BluetoothGatt callback = gatt;
            gatt = null;
            tx = null;
            rx = null;
            subscribing = false;
            discovering = false;
            setupStarted = false;
            if (callback != null) {
                try {
                    callback.disconnect();
                } catch (RuntimeException ignored) {
                }
                try {
                    callback.close();
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    /**
     * Host serves one peer at a time. The service-added callback starts advertising. The first
     * device to connect becomes peer and advertising stops. Its TX subscription then makes the
     * link ready. When that peer drops, broken tears the server down and startServer runs again.
     */
    public static final class Host extends Endpoint {
        private BluetoothManager manager;
        private BluetoothAdapter adapter;
        private BluetoothLeAdvertiser advertiser;
        private BluetoothGattServer server;
        private BluetoothDevice peer;
        private BluetoothGattCharacteristic tx;
        private AdvertiseCallback advertising;
        private boolean started;
        /**
         * Each new server and each break increment this value. Callbacks capture their own value
         * and are dropped once it no longer matches, so events from an old server cannot reach the
         * new one.
         */
        private long generation;

        public Host(Context context, UUID service, Listener listener) {
            super(context, service, listener);
        }

        /**
         * The body runs once per instance on the main looper. manager and adapter are kept in
         * fields because startServer reuses them after a break.
         */
        public void start() {
            dispatch(() -> {
                if (started) return;
                started = true;
                try {
                    manager = (BluetoothManager)
                            context.getSystemService(Context.BLUETOOTH_SERVICE);
                    adapter = manager == null ? null : manager.getAdapter();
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
                } catch (SecurityException exception) {
                    fail("BLUETOOTH_PERMISSION");
                } catch (RuntimeException exception) {
                    fail("BLE_UNAVAILABLE");
                }
            });
        }

        /**
         * A fresh server starts with the lane and peer cleared. A 10-second deadline is armed that
         * only onServiceAdded cancels. A service is registered with RX and TX, and advertising
         * starts only once the service is confirmed added.
         */
        private void startServer() {
            if (closed) return;
            // A new generation makes callbacks from earlier servers be ignored.
            long own = ++generation;
            resetLane();
            peer = null;
            deadline(10_000L, "HOST_SETUP_TIMEOUT");
            BluetoothGattServerCallback callback = new BluetoothGattServerCallback() {
                // Server callbacks are posted to the main looper and run only while the captured
                // generation is still current.
                private void current(Runnable work) {
                    dispatch(() -> {
                        if (own == generation) work.run();
                    });
                }

                @Override
                public void onServiceAdded(int status, BluetoothGattService added) {
                    current(() -> {
                        // A failure here calls fail, which closes the Host instead of restarting
                        // it.
                        if (status != BluetoothGatt.GATT_SUCCESS
                                || !service.equals(added.getUuid())) {
                            fail("SERVICE_UNAVAILABLE");
                        } else {
                            cancelDeadline();
                            advertise(own);
                        }
                    });
                }

                @Override
                public void onConnectionStateChange(BluetoothDevice remote, int status, int newState) {
                    current(() -> {
                        // While a peer is held, a second device or a failed connection is
                        // cancelled. A repeated CONNECTED from the current peer is ignored.
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            if (status != BluetoothGatt.GATT_SUCCESS
                                    || (peer != null && !peer.equals(remote))) {
                                try {
                                    server.cancelConnection(remote);
                                } catch (RuntimeException ignored) {
                                }
                            } else if (peer == null) {
                                peer = remote;
                                stopAdvertising(); // Only one peer is served at a time.
                                // resetLane returns packetSize to 20 for the new peer. The peer
                                // then has 10 seconds to subscribe before SUBSCRIPTION_TIMEOUT.
                                resetLane();
                                deadline(10_000L, "SUBSCRIPTION_TIMEOUT");
                            }
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED
                                && peer != null && peer.equals(remote)) {
                            broken("CONNECTION_LOST");
                        }
                    });
                }

                @Override
                public void onMtuChanged(BluetoothDevice remote, int mtu) {
                    current(() -> {
                        if (peer != null && peer.equals(remote)) mtu(mtu);
                    });
                }

                @Override
                public void onCharacteristicWriteRequest(BluetoothDevice remote, int requestId,
                        BluetoothGattCharacteristic characteristic, boolean preparedWrite,
                        boolean responseNeeded, int offset, byte[] value) {
                    byte[] copy = value == null ? null : value.clone();
                    current(() -> {
                        // A write is accepted only if it comes from the subscribed peer, targets
                        // RX, is not prepared, asks for a response, starts at offset zero and is
                        // no larger than packetSize. Example: with packetSize 244, a 245-byte
                        // value from the peer is rejected and breaks the link.
                        boolean accepted = peer != null && peer.equals(remote) && connected
                                && RX.equals(characteristic.getUuid()) && !preparedWrite
                                && responseNeeded && offset == 0 && copy != null
                                && copy.length <= packetSize;
                        // The response is sent before receive or broken, so the remote's request
                        // completes either way. A write that asks for no response gets no reply.
                        if (responseNeeded) respond(remote, requestId, accepted
                                ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
                        // Rejected writes from other devices get an error response but leave the
                        // link untouched.
                        if (accepted) receive(copy);
                        else if (peer != null && peer.equals(remote)) broken("INVALID_WRITE");
                    });
                }

                @Override
                public void onDescriptorWriteRequest(BluetoothDevice remote, int requestId,
                        BluetoothGattDescriptor descriptor, boolean preparedWrite,
                        boolean responseNeeded, int offset, byte[] value) {
                    byte[] copy = value == null ? null : value.clone();
                    current(() -> {
                        // A subscription must write exactly the enable-indication value into TX's
                        // descriptor. Any other value from the peer breaks the link with
                        // INVALID_SUBSCRIPTION.
                        boolean accepted = peer != null && peer.equals(remote)
                                && CCCD.equals(descriptor.getUuid())
                                && TX.equals(descriptor.getCharacteristic().getUuid())
                                && !preparedWrite && responseNeeded && offset == 0
                                && Arrays.equals(copy,
                                        BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        if (responseNeeded) respond(remote, requestId, accepted
                                ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
                        // ready cancels the subscription deadline. A repeated subscription while
                        // connected is ignored.
                        if (accepted) ready();
                        else if (peer != null && peer.equals(remote)) broken("INVALID_SUBSCRIPTION");
                    });
                }

                @Override
                public void onCharacteristicReadRequest(BluetoothDevice remote, int requestId,
                        int offset, BluetoothGattCharacteristic characteristic) {
                    // Nothing in the service is readable, so every read request is refused,
                    // whoever sends it.
                    current(() -> respond(remote, requestId, BluetoothGatt.GATT_READ_NOT_PERMITTED));
                }

                @Override
                public void onDescriptorReadRequest(BluetoothDevice remote, int requestId,
                        int offset, BluetoothGattDescriptor descriptor) {
                    current(() -> respond(remote, requestId, BluetoothGatt.GATT_READ_NOT_PERMITTED));
                }

                @Override
                public void onExecuteWrite(BluetoothDevice remote, int requestId, boolean execute) {
                    // Prepared writes are not supported.
                    current(() -> respond(remote, requestId, BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED));
                }

                @Override
                public void onNotificationSent(BluetoothDevice remote, int status) {
                    current(() -> {
                        // Indication results from the peer pace outgoing fragments, as
                        // onCharacteristicWrite does for the Client.
                        if (peer != null && peer.equals(remote)) written(status
                                == BluetoothGatt.GATT_SUCCESS);
                    });
                }
            };
            try {
                // startServer is only reached after start has set manager.
                server = manager.openGattServer(context, callback);
                if (server == null) {
                    fail("GATT_SERVER_UNAVAILABLE");
                    return;
                }
                BluetoothGattService gattService =
                        new BluetoothGattService(service,
                                BluetoothGattService.SERVICE_TYPE_PRIMARY);
                BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
                        BluetoothGattCharacteristic.PROPERTY_WRITE,
                        BluetoothGattCharacteristic.PERMISSION_WRITE);
                // tx is kept in a field because write sends indications through it. It has no read
                // or write permission of its own.
                tx = new BluetoothGattCharacteristic(TX,
                        BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
                // Write permission on the descriptor is what lets the client subscribe.
                tx.addDescriptor(new BluetoothGattDescriptor(CCCD,
                        BluetoothGattDescriptor.PERMISSION_WRITE));
                gattService.addCharacteristic(rx);
                gattService.addCharacteristic(tx);
                // addService completes later, in onServiceAdded. A false return means the request
                // was not accepted.
                if (!server.addService(gattService)) fail("SERVICE_UNAVAILABLE");
            } catch (SecurityException exception) {
                fail("BLUETOOTH_PERMISSION");
            } catch (RuntimeException exception) {
                fail("GATT_SERVER_UNAVAILABLE");
            }
        }

        /**
         * A timeout of 0 keeps advertising running until stopAdvertising is called, when a peer
         * connects or at cleanup. The generation check drops a request whose server has already
         * been replaced.
         */
        private void advertise(long own) {
            if (closed || own != generation) return;
            // The callback is replaced on every call, so stopAdvertising targets the latest
            // advertising set.
            advertising = new AdvertiseCallback() {
                @Override
                public void onStartFailure(int errorCode) {
                    dispatch(() -> {
                        if (own == generation) fail("BLE_ADVERTISING_FAILED");
                    });
                }
            };
            try {
                AdvertiseSettings settings = new AdvertiseSettings.Builder()
                        .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                        .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                        .setConnectable(true)
                        .setTimeout(0)
                        .build();
                // Only the service UUID goes into the advertisement.
                AdvertiseData data = new AdvertiseData.Builder()
                        .addServiceUuid(new ParcelUuid(service))
                        .setIncludeDeviceName(false)
                        .setIncludeTxPowerLevel(false)
                        .build();
                advertiser.startAdvertising(settings, data, advertising);
            } catch (SecurityException exception) {
                fail("BLUETOOTH_PERMISSION");
            } catch (RuntimeException exception) {
                fail("BLE_ADVERTISING_FAILED");
            }
        }

        /**
         * A failure to send a response is treated as a lost link. With a peer held this restarts
         * the server; without one the Host fails and closes.
         */
        private void respond(BluetoothDevice remote, int requestId, int status) {
            try {
                if (server != null) {
                    server.sendResponse(remote, requestId, status, 0, null);
                }
            } catch (RuntimeException exception) {
                broken("CONNECTION_LOST");
            }
        }

        /**
         * advertising is cleared even if stopping throws, so a later call does not try to stop the
         * same set again.
         */
        private void stopAdvertising() {
            if (advertiser == null || advertising == null) {
                advertising = null;
                return;
            }
            try {
                advertiser.stopAdvertising(advertising);
            } catch (RuntimeException ignored) {
            }
            advertising = null;
        }

        /**
         * Each fragment is sent as an indication (the confirm flag is true). onNotificationSent
         * then reports the result and releases the next fragment.
         */
        @Override
        boolean write(byte[] packet) {
            if (server == null || peer == null || tx == null) return false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return server.notifyCharacteristicChanged(peer, tx, true, packet)
                        == BluetoothGatt.GATT_SUCCESS;
            }
            tx.setValue(packet);
            return server.notifyCharacteristicChanged(peer, tx, true);
        }

        /**
         * The order matters. resetLane clears connected, and the generation bump orphans the
         * callbacks of the old server and advertiser. cleanup runs while peer is still set, so it
         * can cancel that connection. Before any peer, the error is a setup failure and the Host
         * closes. With a peer, the listener gets disconnected, and a new server starts unless the
         * listener closed the Host.
         */
        @Override
        void broken(String reason) {
            if (closed) return;
            boolean hadPeer = peer != null;
            resetLane();
            generation++;
            cleanup();
            peer = null;
            if (!hadPeer) {
                fail(reason);
            } else {
                listener.disconnected(reason);
                if (!closed) startServer();
            }
        }

        /**
         * Exceptions from the platform are ignored during teardown. The peer's connection is
         * cancelled before the server is closed.
         */
        @Override
        void cleanup() {
            stopAdvertising();
            BluetoothGattServer callback = server;
            server = null;
            tx = null;
            if (callback != null) {
                try {
                    if (peer != null) callback.cancelConnection(peer);
                } catch (RuntimeException ignored) {
                }
                try {
                    callback.close();
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    /**
     * This shared lane logic runs on the main looper through dispatch, except send, which any
     * thread may call. The synchronized methods guard the outgoing queue and the fragment state
     * that send and pump share.
     */
    private abstract static class Endpoint implements AutoCloseable {
        final Context context;
        final UUID service;
        final Listener listener;
        final Handler main = new Handler(Looper.getMainLooper());
        /**
         * receive treats a non-null result from accept as a complete message and any exception as
         * a protocol error. elapsedRealtime is passed as the time base.
         */
        final LocalRefereeCodec.Reassembler incoming = new LocalRefereeCodec.Reassembler();
        /**
         * The queue holds private copies of messages not yet fully sent, and its head is the one
         * being fragmented. Copies are zeroed when they are sent or discarded.
         */
        private final ArrayDeque<byte[]> outgoing = new ArrayDeque<>();
        /**
         * These two flags are volatile because send and close may run off the main looper.
         */
        volatile boolean closed;
        volatile boolean connected;
        /**
         * writing is true while one packet awaits its completion callback, and pump sends nothing
         * more until written clears it.
         */
        private boolean writing;
        /**
         * messageId is masked to 16 bits when used, so ids wrap from 65535 back to 0.
         */
        private int messageId;
        private List<byte[]> fragments;
        private int fragmentIndex;
        private int queuedBytes;
        /**
         * Each deadline and each cancelDeadline increments this value, so only the most recent
         * deadline can fire.
         */
        private long timeoutGeneration;
        /**
         * packetSize holds this default until an MTU is negotiated, and resetLane restores it.
         */
        int packetSize = 20;

        Endpoint(Context context, UUID service, Listener listener) {
            if (context == null || service == null || listener == null) {
                throw new IllegalArgumentException("Missing BLE endpoint.");
            }
            // The application context is stored, so a caller passing an Activity does not tie the
            // endpoint to it.
            this.context = context.getApplicationContext();
            this.service = service;
            this.listener = listener;
        }

        /**
         * Work runs on the main looper in the order it was posted. Work posted before close is
         * skipped by the closed check.
         */
        final void dispatch(Runnable work) {
            main.post(() -> {
                if (!closed) work.run();
            });
        }

        /**
         * Returns false instead of throwing when the link is not connected, the message is empty
         * or longer than 16413 bytes, 8 messages are already queued, or the queue would pass 64
         * KiB. Example: with 62000 bytes queued, a 4000-byte message is refused because 66000
         * exceeds 65536.
         */
        public final synchronized boolean send(byte[] serializedMessage) {
            if (closed || !connected || serializedMessage == null || serializedMessage.length == 0
                    || serializedMessage.length > 16413
                    || outgoing.size() >= 8
                    || queuedBytes + serializedMessage.length > 64 * 1024) return false;
            // The copy keeps later changes by the caller out of the queue.
            outgoing.add(serializedMessage.clone());
            queuedBytes += serializedMessage.length;
            dispatch(this::pump);
            return true;
        }

        final void ready() {
            if (closed || connected) return;
            cancelDeadline();
            connected = true;
            listener.connected();
            pump();
        }

        /**
         * A packet that arrives before ready is a protocol error. Any reassembly error breaks the
         * link with INVALID_PACKET.
         */
        final void receive(byte[] packet) {
            if (!connected) {
                broken("NOT_READY");
                return;
            }
            try {
                byte[] message = incoming.accept(packet, SystemClock.elapsedRealtime());
                if (message != null) listener.message(message);
            } catch (Exception exception) {
                broken("INVALID_PACKET");
            }
        }

        /**
         * Each call sends at most one fragment. When no message is in progress, the head of
         * outgoing is fragmented without being removed, using the next 16-bit id and the current
         * packetSize. Each packet gets a 4-second WRITE_TIMEOUT deadline that written cancels.
         */
        private synchronized void pump() {
            if (closed || !connected || writing) return;
            if (fragments == null) {
                byte[] next = outgoing.peek();
                if (next == null) return;
                fragments = LocalRefereeCodec.fragments(messageId++ & 0xffff, next, packetSize);
                fragmentIndex = 0;
            }
            writing = true;
            deadline(4_000L, "WRITE_TIMEOUT");
            boolean queued;
            try {
                queued = write(fragments.get(fragmentIndex));
            } catch (SecurityException exception) {
                // A permission error goes to fail rather than broken, so a Host closes instead of
                // restarting.
                fail("BLUETOOTH_PERMISSION");
                return;
            } catch (RuntimeException exception) {
                queued = false;
            }
            if (!queued) broken("WRITE_FAILED");
        }

        /**
         * A completion is ignored when no packet is outstanding, so a stray callback cannot
         * advance the index. A message leaves the queue and is zeroed only after its last fragment
         * succeeds. Example: a message cut into 3 fragments is removed when fragmentIndex reaches
         * 3.
         */
        final synchronized void written(boolean success) {
            if (closed || !connected || !writing) return;
            cancelDeadline();
            writing = false;
            if (!success) {
                broken("WRITE_FAILED");
                return;
            }
            fragmentIndex++;
            if (fragmentIndex == fragments.size()) {
                byte[] sent = outgoing.remove();
                queuedBytes -= sent.length;
                Arrays.fill(sent, (byte) 0);
                fragments = null;
                fragmentIndex = 0;
            }
            pump();
        }

        /**
         * Everything in flight is dropped, queued copies are zeroed and the packet size returns to
         * 20. This runs on every break, on close and for each new Host server or peer.
         * cancelDeadline here also disarms any pending setup deadline.
         */
        final synchronized void resetLane() {
            connected = false;
            writing = false;
            incoming.clear();
            cancelDeadline();
            for (byte[] packet : outgoing) Arrays.fill(packet, (byte) 0);
            outgoing.clear();
            queuedBytes = 0;
            fragments = null;
            fragmentIndex = 0;
            packetSize = 20;
        }

        /**
         * The packet size is the MTU minus the 3-byte ATT header, capped at 512; values below 23
         * are ignored. Example: 247 gives 244, and 517 gives 512.
         */
        final void mtu(int mtu) {
            if (mtu >= 23) packetSize = Math.min(512, mtu - 3);
        }

        /**
         * Only the newest deadline can fire, and none fires after close. A deadline that fires
         * calls broken with the given reason.
         */
        final void deadline(long delay, String reason) {
            long expected = ++timeoutGeneration;
            main.postDelayed(() -> {
                if (!closed && expected == timeoutGeneration) broken(reason);
            }, delay);
        }

        final void cancelDeadline() {
            timeoutGeneration++;
        }

        /**
         * fail reports failed and closes, with no restart. Once closed, later calls do nothing.
         */
        final void fail(String reason) {
            if (closed) return;
            listener.failed(reason);
            close();
        }

        /**
         * closed is set first, so queued work and deadlines are skipped. Pending messages are
         * removed before cleanup is posted, so the removal cannot discard cleanup itself. On the
         * main looper, cleanup runs at once.
         */
        @Override
        public final void close() {
            if (closed) return;
            closed = true;
            resetLane();
            main.removeCallbacksAndMessages(null);
            if (Looper.myLooper() == main.getLooper()) cleanup();
            else main.post(this::cleanup);
        }

        /**
         * write returns whether the platform accepted the packet; the result of the send arrives
         * later through written.
         */
        abstract boolean write(byte[] packet);
        abstract void broken(String reason);
        abstract void cleanup();
    }
}
