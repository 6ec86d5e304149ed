package unnamed;

public class Form {
    public int columns;

    public int margin;

    public int rowGap;



    public Form(int a0, int a1, int a2, int a3, byte a4, int a5) {
    }

    public final void addButton(int a0, int a1, int a2, int a3, int a4, String a5, String a6, Object a7) {
    }

    public final void addText(int a0, int a1, int a2, String a3, String a4) {
    }
}
