package unnamed;

public class Sprite2 {
    public short cell;

    public short screenX;

    public short screenY;



    public Sprite2(byte a0, short a1, short a2, short a3, short a4, short a5, short a6, short a7, short a8) {
    }
}
