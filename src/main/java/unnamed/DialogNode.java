package unnamed;

public class DialogNode {
    public short actorId;

    public short choice;

    public short dialogId;

    public char[] frameChars;

    public byte[] frames;

    public byte mode;

    public int[][] positions;

    public short[][] scripts;

    public String[] texts;


}
