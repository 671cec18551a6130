/*
 * Single-method callback for per-step logic; GameCanvas decides the call order.
 */
package unnamed;

/** Something GameCanvas steps once per logic update (GameCanvas.updatables). */
public interface Updatable {
    void update();
}
