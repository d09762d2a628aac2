// Stand-in for midlettocoreletlib's RecordStore: wraps MicroEmulator's javax.microedition RecordStore.
package midlettocoreletlib.rms;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;

public class RecordStore
{
	private final javax.microedition.rms.RecordStore store;

	private RecordStore(javax.microedition.rms.RecordStore store)
	{
		this.store = store;
	}

	public static RecordStore openRecordStore(String name, boolean create) throws RecordStoreException
	{
		return new RecordStore(javax.microedition.rms.RecordStore.openRecordStore(name, create));
	}

	public static String[] listRecordStores()
	{
		return javax.microedition.rms.RecordStore.listRecordStores();
	}

	public static void deleteRecordStore(String name) throws RecordStoreException
	{
		javax.microedition.rms.RecordStore.deleteRecordStore(name);
	}

	public RecordEnumeration enumerateRecords(javax.microedition.rms.RecordFilter filter,
			javax.microedition.rms.RecordComparator comparator, boolean keepUpdated) throws RecordStoreException
	{
		return store.enumerateRecords(filter, comparator, keepUpdated);
	}

	public int addRecord(byte[] data, int offset, int length) throws RecordStoreException
	{
		return store.addRecord(data, offset, length);
	}

	public void deleteRecord(int id) throws RecordStoreException
	{
		store.deleteRecord(id);
	}

	public void closeRecordStore() throws RecordStoreException
	{
		store.closeRecordStore();
	}
}
