package unnamed;

public class Camera {
    public Camera() {
    }

    public final boolean isFinished(int a0) {
        return false;
    }

    public final void setMode(int a0, int a1) {
    }

    public final void start() {
    }

    public final void stop() {
    }
}
