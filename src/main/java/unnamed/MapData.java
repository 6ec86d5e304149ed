package unnamed;

public class MapData {
    public TileLayer source;



    public final void release() {
    }
}
