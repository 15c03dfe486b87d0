/*
 * Carries a byte stream over BLE GATT. connect scans for a device, chosen by name prefix or passed
 * in directly, and opens a GATT connection when that device is seen. It then discovers services
 * and, once the TX and RX characteristics are found, enables RX notifications and starts a writer
 * thread. Incoming notifications are posted to the handler as message 2, and outgoing bytes from
 * write are queued and sent by GattWriter in 20-byte chunks, each waiting for the write callback
 * through a shared lock and condition. disconnect stops discovery, drops the link and replaces the
 * writer so the next connection can start a fresh thread.
 */
package com.cyvefen.wifi;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import com.cyvefen.utils.AppLogger;

@SuppressLint("NewApi")
public class BleGattClient extends BleSerialPort {
	private static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	private static final UUID TX_CHAR_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	private static final UUID RX_CHAR_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	private static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Holds Integer.MAX_VALUE until a successful remote RSSI read stores a value.
	 */
	private int rssi = Integer.MAX_VALUE;

	private BluetoothDevice device = null;
	private String deviceNamePrefix = null;
	private final BluetoothAdapter bluetoothAdapter;
	private BluetoothGatt gatt;
	/**
	 * Set when connectGatt is issued and cleared by the connection callback, so repeated
	 * ACTION_FOUND broadcasts for the same device start only one connection.
	 */
	private Boolean connecting = false;
	private Boolean writing = false;

	/**
	 * Counts discovery runs: connect makes it 1, one restart makes it 2, and the next finished
	 * scan reports failure, so at most two scans run.
	 */
	private int discoveryAttempts = 0;
	private boolean receiverRegistered = false;
	/**
	 * Shared between GattWriter and onCharacteristicWrite so each chunk waits for its write
	 * acknowledgement.
	 */
	private final Lock lock = new ReentrantLock();
	private final Condition writeDone = lock.newCondition();

	private BluetoothGattCharacteristic txCharacteristic;
	private BluetoothGattCharacteristic rxCharacteristic;

	/**
	 * The defaults are replaced by the constructor's arguments; by default TX and RX name the same
	 * characteristic.
	 */
	public UUID serviceUuid = SERVICE_UUID;
	public UUID txUuid = TX_CHAR_UUID;
	public UUID rxUuid = RX_CHAR_UUID;

	// Device discovery result receiver
	private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice newDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// With a name prefix and no device chosen yet, the first found device whose name
				// starts with the prefix is adopted; others are skipped.
				if (deviceNamePrefix != null && device == null && newDevice != null) {
					String name = newDevice.getName();
					AppLogger.logDebug("%s is found", name);

					if (name == null || !name.startsWith(deviceNamePrefix))
						return;

					device = newDevice;
				}

				boolean alreadyConnecting;
				synchronized (connecting) {
					alreadyConnecting = connecting;
				}
				if (!alreadyConnecting) {
					// Only the chosen device triggers the connection, and scanning stops first,
					// before connectGatt is called with autoConnect set to true.
					if (newDevice.getAddress().equals(device.getAddress())) {
						synchronized (connecting) {
							connecting = true;
						}
						stopListening();
						bluetoothAdapter.cancelDiscovery();
						gatt = device.connectGatt(getContext(), true, gattCallback);
					}
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// When a scan ends without a connection, it restarts once; after the second scan
				// the attempt is reported as failed.
				if (discoveryAttempts < 2) {
					bluetoothAdapter.startDiscovery();
					discoveryAttempts++;
				} else {
					stopListening();
					onConnectionFailed();
				}
			}
		}
	};

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
			// Posts message 2 with the byte count in arg1 and the raw bytes as obj.
			getHandler().obtainMessage(2, characteristic.getValue().length, 0, characteristic.getValue()).sendToTarget();
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			AppLogger.logDebug("onCharacteristicRead");
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			AppLogger.logDebug("OnCharacteristicWrite");

			// Only a successful write wakes the writer; on failure the writer waits out its 1000
			// ms timeout and then moves on.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				lock.lock();
				writeDone.signal();
				lock.unlock();
			}
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			AppLogger.logDebug("Status=" + status + " NewStates=" + newState);

			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					synchronized (connecting) {
						connecting = false;
					}

					AppLogger.logDebug("Connected to GATT server. Start service discovery !!");
					// Uses the field rather than the callback's parameter to start service
					// discovery.
					BleGattClient.this.gatt.discoverServices();
				}
			}

			// Any disconnect, whatever its status, clears connecting and resets the state.
			if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				AppLogger.logDebug("Disconnected from GATT server.");

				synchronized (connecting) {
					connecting = false;
				}
				setState(0); // none
			}
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS)
				BleGattClient.this.rssi = rssi;
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				AppLogger.logWarn("onServicesDiscovered received: " + status);

				// On failure only a log line is written, and only when the device reports no
				// cached UUIDs.
				handleServices(gatt.getServices());
			} else if (BleGattClient.this.gatt != null && BleGattClient.this.gatt.getDevice().getUuids() == null) {
				AppLogger.logWarn("onServicesDiscovered received: " + status);
			}
		}
	};

	private GattWriter writer = new GattWriter();
	public BleGattClient(Context context, Handler handler, UUID serviceUuid, UUID txUuid, UUID rxUuid) {
		super(context, handler);

		// Turns Bluetooth on if it is off; enable returns before the adapter is ready.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (!bluetoothAdapter.isEnabled())
			bluetoothAdapter.enable();

		this.serviceUuid = serviceUuid;
		this.txUuid = txUuid;
		this.rxUuid = rxUuid;
	}


	public String getAddress() { return device == null ? null : device.getAddress(); }

	/**
	 * The flag prevents a second unregisterReceiver call, which Android rejects for a receiver
	 * that is not registered.
	 */
	private void stopListening() {
		if (receiverRegistered) {
			getContext().unregisterReceiver(discoveryReceiver);
			receiverRegistered = false;
		}
	}

	@Override
	public synchronized void connect(Object o) {
		if (o instanceof String) {
			this.deviceNamePrefix = (String)o;
			this.device = null;
			AppLogger.logInfo("connect to: " + deviceNamePrefix);
		} else if (o instanceof BluetoothDevice) {
			this.device = (BluetoothDevice)o;
			AppLogger.logInfo("connect to: " + device);
		}

		// Closes the previous GATT client before a new scan; disconnect only disconnects it.
		if (gatt != null)
			gatt.close();

		discoveryAttempts = 0;
		setState(2); // connecting

		// The same receiver is registered with two filters; one unregisterReceiver call removes
		// both.
		getContext().registerReceiver(discoveryReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		getContext().registerReceiver(discoveryReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		receiverRegistered = true;
		bluetoothAdapter.startDiscovery();
		discoveryAttempts++;
	}

	public void handleServices(List<BluetoothGattService> supportedGattServices) {
		AppLogger.logDebug("---- Discovered Services : %d ----", supportedGattServices.size());

		for (BluetoothGattService gattService : supportedGattServices) {
			AppLogger.logDebug("found service : %s", gattService.getUuid().toString());

			// Services are matched by UUID string, case-insensitively.
			if (gattService.getUuid().toString().equalsIgnoreCase(serviceUuid.toString())) {
				List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
				AppLogger.logDebug("Service found characteristics : %d", characteristics.size());

				int found = 0;

				txCharacteristic = gattService.getCharacteristic(txUuid);
				if (txCharacteristic != null) {
					found++;

					AppLogger.logDebug("TX found");
				}

				rxCharacteristic = gattService.getCharacteristic(rxUuid);
				if (rxCharacteristic != null) {
					found++;

					AppLogger.logDebug("RX found");

					// Notifications are enabled locally and by writing the CCC descriptor, so the
					// peripheral starts sending RX changes.
					gatt.setCharacteristicNotification(rxCharacteristic, true);
					BluetoothGattDescriptor descriptor = rxCharacteristic.getDescriptor(CCC_DESCRIPTOR_UUID);
					if (descriptor != null) {
						descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						gatt.writeDescriptor(descriptor);
					}
				}

				// With the default UUIDs, one characteristic satisfies both lookups, so found
				// still reaches 2.
				if (found == 2) { // TX characteristic and RX characteristic
					// The writing flag keeps a second service discovery from starting the same
					// thread twice.
					if (!writing) {
						writing = true;
						writer.start();
					}

					notifyConnected(device.getName());
					setState(3); // connected
					break;
				}
			}
		}
	}

	@Override
	public void write(byte[] out, int offset, int size) {
		// Copies the slice so the caller may reuse its buffer after write returns.
		byte[] d = new byte[size];
		System.arraycopy(out, offset, d, 0, size);

		writer.enqueue(d);
	}

	public synchronized void disconnect() {
		AppLogger.logInfo("stop");

		if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering())
			bluetoothAdapter.cancelDiscovery();

		stopListening();

		if (gatt != null)
			gatt.disconnect();
		// a thread runs once: the next connection starts a new writer
		writer.interrupt();
		writer = new GattWriter();
		writing = false;

		setState(0); // none
	}

	/**
	 * Sends queued packets on its own thread so callers of write never block on BLE
	 * acknowledgements.
	 */
	private class GattWriter extends Thread {
		private final BlockingQueue<byte[]> queue;

		public GattWriter() {
			queue = new LinkedBlockingQueue<>();
		}

		/**
		 * The queue is unbounded, so offer does not drop data.
		 */
		public void enqueue(byte[] data) {
			if (queue != null)
				queue.offer(data);
		}

		@Override
		public void run() {
			AppLogger.logInfo("GattWriter thread started !!!");

			while (true) {
				if (Thread.currentThread().isInterrupted())
					break;

				byte[] data;
				try {
					// An interrupt during take ends the thread, which is how disconnect stops it.
					data = queue.take();	// block until available
				} catch (InterruptedException ie) {
					break;
				}

				if (data != null) {
					int offset = 0;
					int size = data.length;

					// write in chunks of at most 20 bytes, waiting for each write to complete
					while (size > 0) {
						// 20 bytes is the payload of a default 23-byte ATT MTU; for example, 45
						// bytes go out as 20, 20 and 5.
						int subSize = (size > 20 ? 20 : size);
						byte[] subData = new byte[subSize];
						System.arraycopy(data, offset, subData, 0, subSize);

						// The lock is taken before the write is issued and released by await, so
						// the callback cannot signal before the writer is waiting and the signal
						// cannot be lost.
						lock.lock();

						txCharacteristic.setValue(subData);
						if (gatt != null)
							gatt.writeCharacteristic(txCharacteristic);

						try {
							// On timeout the chunk is not resent; sending continues with the next
							// chunk.
							if (!writeDone.await(1000L, TimeUnit.MILLISECONDS)) {
								AppLogger.logInfo("TIMEOUT !!!");
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						lock.unlock();

						size -= subSize;
						offset += subSize;
					}
				}
			}

			AppLogger.logInfo("GattWriter thread finished !!!");

			// Clears the flag when the loop exits.
			writing = false;
		}
	}
}
