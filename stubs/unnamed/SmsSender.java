package unnamed;

/**
 * Stand-in for the SMS billing service: the sender of one billing message. It sends nothing;
 * every send ends at once with sending false and result FAILED, so a charge stays unpaid.
 * Only a test may put another result into the field.
 */
public class SmsSender {
    // 发送失败
    public static final int FAILED = 2;

    // 正在发送
    public boolean sending = false;
    // 发送结果：0 成功，1 玩家取消，2 失败；未发送也算失败
    public int result = FAILED;

    // 短信端口和条数
    public String port;
    public int count;

    public SmsSender(String content, String port, int count) {
        this.port = port;
        this.count = count;
    }

    // 不发送任何东西，直接以失败结束
    public final void send() {
        sending = true;
        Log.print("SMS stand-in: not sent " + count + " to " + port);
        result = FAILED;
        sending = false;
    }
}
