/*
 * Keeps one record-store record as a byte buffer with a shared cursor. open loads record 1 into
 * data and returns true, or allocates a blank buffer of the given size and returns false. Reads
 * and writes then move position by single bytes or by big-endian 4-byte ints. close writes the
 * buffer back as record 1, and if open failed, it first recreates the store under the same name.
 */
import javax.microedition.rms.RecordStore;

class RecordStorage {

	public RecordStore store;
	public byte[] data;
	public String recordName;
	public int position;
	byte[] scratch = new byte[4];

	public byte readByte() {
		return data[position++];
	}

	/**
	 * Reads without moving position; an offset at or past the end of data gives -1.
	 */
	public int readIntAt(int offset) {
		if (offset >= data.length) {
			return -1;
		}
		System.arraycopy(data, offset, scratch, 0, 4);
		return NumberUtil.bytesToInt(scratch);
	}

	public int readInt() {
		System.arraycopy(data, position, scratch, 0, 4);
		position += 4;
		return NumberUtil.bytesToInt(scratch);
	}

	public void skip(int count) {
		if (data != null) {
			position += count;
		}
	}

	public boolean open(String name, int size) {
		recordName = name;
		boolean loaded = false;
		try {
			store = RecordStore.openRecordStore(name, true);
			if (store == null || store.getNumRecords() <= 0) {
				data = new byte[size];
			} else {
				data = store.getRecord(1);
				loaded = true;
				position = 0;
			}
		} catch (Exception e) {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
				store = null;
				RecordStore.deleteRecordStore(name);
			} catch (Exception e2) {
			}
			data = new byte[size];
		}
		return loaded;
	}

	public void close() {
		try {
			// A failed open deleted the store, so it is recreated under the saved name before the
			// buffer is written.
			if (store == null) {
				System.out.println("3rs\u554a \u7edd\u7ee2\u8f91 \u4fc3\u77eb \u4f6c\u6f9c" + recordName);
				store = RecordStore.openRecordStore(recordName, true);
				position = 0;
			}
			// An empty store gets the buffer added; otherwise record 1 is overwritten. Errors are
			// ignored, and the store is closed either way.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
			store = null;
		} catch (Exception e) {
			try {
				store.closeRecordStore();
			} catch (Exception e2) {
			}
			store = null;
		}
	}

	public void writeInt(int value) {
		System.arraycopy(NumberUtil.intToBytes(value), 0, data, position, 4);
		position += 4;
	}

	public void writeByte(byte b) {
		data[position++] = b;
	}
}
