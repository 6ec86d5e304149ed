package unnamed;

public class SmsSender {
    public int result;

    public boolean sending;



    public SmsSender(String a0, String a1, int a2) {
    }

    public final void send() {
    }
}
