package unnamed;

/**
 * Something media that offers controls; the callers use none of its members.
 */
public interface Lifecycle {
}
