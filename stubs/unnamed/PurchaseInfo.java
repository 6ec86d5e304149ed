package unnamed;

public class PurchaseInfo {
    public String content;

    public int extra;

    public String freeContent;

    public String freePortCode;

    public String portCode;

    public int requiredCount;

    public String tip;


}
