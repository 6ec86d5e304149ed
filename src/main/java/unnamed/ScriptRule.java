package unnamed;

public class ScriptRule {
    public short[] enterCond;

    public short[] exitActions;

    public short[] exitCond;

    public short[] failActions;


}
