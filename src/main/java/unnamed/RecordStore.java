package unnamed;

public class RecordStore {
    public RecordStore(String a0) {
    }

    public final void close() {
    }

    public final void deleteRecord(int a0) {
    }

    public final boolean hasRecord(int a0) {
        return false;
    }

    public final void open() {
    }

    public final byte[] readRecord(int a0) {
        return null;
    }

    public final void writeRecord(int a0, byte[] a1) {
    }
}
