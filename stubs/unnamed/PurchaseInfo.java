package unnamed;

/**
 * Stand-in for the SMS billing service: what Sdk.request answers about one purchase.
 * Not the real SDK; it only carries the values the game reads.
 */
public class PurchaseInfo {
    // 免费短信的端口和内容，没有免费短信时为空
    public String freePortCode;
    public String freeContent;
    // 收费短信的端口和内容
    public String portCode;
    public String content;
    // 需要发送的收费短信条数
    public int requiredCount;
    // 附加值，游戏只保存它
    public int extra;
    // 给玩家看的说明
    public String tip;
}
