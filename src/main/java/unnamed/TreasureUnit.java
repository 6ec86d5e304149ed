package unnamed;

public class TreasureUnit extends Actor {
    public TreasureUnit(short id) {
        super(id, null);
    }

    public short[] keyId;

    public byte kind;

    public boolean opened;

    public short[] position;


}
