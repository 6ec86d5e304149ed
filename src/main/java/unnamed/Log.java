package unnamed;

/**
 * 日志，打印到标准输出
 */
public class Log {
    public static final void print(String text) {
        System.out.println(text);
    }

    // Prints where it is called from.
    public static final void trace() {
        // The printed trace starts with this method, and the next frame is the caller.
        new Throwable().printStackTrace();
    }
}
