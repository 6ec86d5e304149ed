package unnamed;

public class Sdk {
    public static final PurchaseInfo request(String a0, String a1, String a2, String a3, String a4) throws Exception {
        return null;
    }
}
