/**
 * The game actions (Canvas.UP, FIRE, ...) held down, and those pressed since the last frame
 * ended, so that a tap shorter than a frame still reaches the game once.
 */
public class EventQueue {

    // how many actions are down now
    public int pending;

    private int held;
    private int pressed;

    public void keyDown(int action, int keyCode) {
        int bit = 1 << action;
        if ((held & bit) == 0) {
            held |= bit;
            pending++;
        }
        pressed |= bit;
    }

    public void keyUp(int action, int keyCode) {
        int bit = 1 << action;
        if ((held & bit) != 0) {
            held &= ~bit;
            pending--;
        }
    }

    public void press(int action, int keyCode) {
        keyDown(action, keyCode);
    }

    public void release(int action, int keyCode) {
        keyUp(action, keyCode);
    }

    // true while the action is held, or when it was tapped during this frame
    public boolean isDown(int action) {
        return ((held | pressed) & 1 << action) != 0;
    }

    public void endFrame() {
        pressed = 0;
    }

    public void flush() {
        endFrame();
    }

    public void reset() {
        held = 0;
        pressed = 0;
        pending = 0;
    }

    public void clear() {
        reset();
    }

    public void copyFrom(EventQueue queue) {
        held = queue.held;
        pressed = queue.pressed;
        pending = queue.pending;
    }
}
