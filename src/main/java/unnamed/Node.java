package unnamed;

public class Node {
    public short[][] actions;

    public short[][] checks;

    public boolean[] flags;

    public short iconId;

    public short id;

    public String[] labels;

    public String name;

    public short[] position;

    public short[] requirements;


}
