/*
 * Keyed get, set and remove of Object values stored on some host.
 */
package unnamed;

/** Named values kept on a host object; scripts store their vmData... entries here. */
public interface AttributeMap {
    Object getAttribute(String key);

    void setAttribute(String key, Object value);

    void removeAttribute(String key);
}
