/*
 * Callback interface with one method that takes an id and a serial number.
 */
package unnamed;

/**
 * Told when an animation callback fires: FrameSprite.tick hands it an id and the sprite's serial.
 */
public interface AnimationEndListener {
    void onAnimationEnd(int id, int serial);
}
