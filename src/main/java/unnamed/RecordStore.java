package unnamed;

import javax.microedition.rms.RecordStoreException;

/**
 * 存档库：javax.microedition.rms 的记录库，按记录号读写
 *
 * Record i is the rms record with id i. writeRecord creates record i, adding empty records
 * below it as needed, or overwrites it. rms never gives a deleted id again, so deleteRecord
 * empties the record instead: an empty record counts as absent for hasRecord and readRecord,
 * and can be written again. No method throws; a failure is printed and the call does nothing.
 */
public class RecordStore {
    // 记录库的名字：KXLegend、KXLegendInfo、KXLegendCharge
    private String name;
    // 打开后的记录库，未打开时为空
    private javax.microedition.rms.RecordStore store = null;

    public RecordStore(String name) {
        this.name = name;
    }

    // 打开记录库，没有就建一个
    public final void open() {
        try {
            // Passing true creates the store when it does not exist.
            store = javax.microedition.rms.RecordStore.openRecordStore(name, true);
        } catch (RecordStoreException e) {
            e.printStackTrace();
            // With no store every method returns at once: reads give null and writes do nothing.
            store = null;
        }
    }

    public final void close() {
        if (store == null) {
            return;
        }
        try {
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        // The store is cleared even when closing failed, so the wrapper counts as closed.
        store = null;
    }

    // 记录 id 存在且不空
    public final boolean hasRecord(int id) {
        return readRecord(id) != null;
    }

    // 记录 id 的内容，没有或为空时返回 null
    public final byte[] readRecord(int id) {
        if (store == null || id < 1) {
            return null;
        }
        try {
            // An id at or past getNextRecordID was never created, and a size of 0 marks a deleted
            // record.
            if (id >= store.getNextRecordID() || store.getRecordSize(id) == 0) {
                return null;
            }
            return store.getRecord(id);
        } catch (RecordStoreException e) {
            // the rms record was deleted by something other than this wrapper
            return null;
        }
    }

    // 写记录 id：不够的记录先补空记录，已有的覆盖
    public final void writeRecord(int id, byte[] data) {
        if (store == null || id < 1) {
            return;
        }
        try {
            // rms hands out ids 1, 2, 3, ... in order, so adding empty records until the next id
            // passes id creates it. Writing 3 into an empty store adds records 1, 2 and 3, then
            // sets 3.
            while (store.getNextRecordID() <= id) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(id, data, 0, data.length);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    // 删除记录 id：清空它，记录号保留给以后再写
    public final void deleteRecord(int id) {
        // A record that is absent or already empty is left alone.
        if (readRecord(id) != null) {
            writeRecord(id, new byte[0]);
        }
    }
}
