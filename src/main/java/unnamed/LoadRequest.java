/*
 * A mutable record holding one load's name, bytes and result. ready is its only volatile field.
 */
package unnamed;

/**
 * One request of a ResourceAsyncLoader, found by its key; ready is set by the worker thread.
 */
class LoadRequest {
    final ResourceAsyncLoader loader;
    int key;
    byte type;
    volatile boolean ready;
    String name;
    byte[] data;
    Object result;
    Object store;
    int flag;

    LoadRequest(ResourceAsyncLoader loader) {
        this.loader = loader;
    }
}
