package unnamed;

/**
 * Stand-in for the SMS billing service: the request that asks which messages a purchase needs.
 * It answers from its arguments alone and never talks to a network: no free message, one paid
 * message to a port and with a content made from the item code and the price.
 */
public class Sdk {
    public static final PurchaseInfo request(String game, String channel, String code, String type, String price) throws Exception {
        PurchaseInfo info = new PurchaseInfo();
        info.freePortCode = null;
        info.freeContent = null;
        info.requiredCount = 1;
        info.extra = 0;
        info.portCode = "1066" + price;
        info.content = type + code + price;
        info.tip = "信息费" + price + "元，通过短信收取。";
        return info;
    }
}
