package unnamed;

/**
 * The common type of the media controls.
 */
public interface BaseLookup {
}
