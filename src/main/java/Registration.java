import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The user's registration, kept in record store "Registration" as three strings: name, license
 * key and product id.
 */
final class Registration {

	private static final String STORE = "Registration";

	/**
	 * Read once from the record store, then kept here.
	 */
	private static String[] data;

	/**
	 * Set once the record store has been read, so painting the menu does not read it again.
	 */
	private static boolean loaded;

	/**
	 * Returns null until a registration is stored, else name, license key and product id.
	 */
	public static String[] getData() {
		if (!loaded) {
			loaded = true;
			try {
				final RecordStore store = RecordStore.openRecordStore(STORE, true);
				try {
					if (store.getNumRecords() > 0) {
						final DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
						data = new String[] { in.readUTF(), in.readUTF(), in.readUTF() };
					}
				} finally {
					store.closeRecordStore();
				}
			} catch (Exception e) {
				return null;
			}
		}
		return data;
	}

	/**
	 * Stores name, license key and product id as the registration.
	 */
	public static void store(final String name, final String key, final String productId) throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(name);
		out.writeUTF(key);
		out.writeUTF(productId);
		final byte[] record = bytes.toByteArray();
		final RecordStore store = RecordStore.openRecordStore(STORE, true);
		try {
			if (store.getNumRecords() == 0) {
				store.addRecord(record, 0, record.length);
			} else {
				store.setRecord(1, record, 0, record.length);
			}
		} finally {
			store.closeRecordStore();
		}
		data = new String[] { name, key, productId };
	}

}
