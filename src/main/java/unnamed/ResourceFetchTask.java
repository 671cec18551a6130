/*
 * Background job that downloads one resource through MirrorCache. It URL-encodes the chunk's name
 * under "resources/", appends the first 12 characters of its hash as the v query value, and passes
 * the fetched bytes to the sink.
 */
package unnamed;

import java.io.IOException;

class ResourceFetchTask implements IoRunnable {
  final MirrorCache resolver;
  final PackEntryConsumer sink;
  final Chunk request;

  ResourceFetchTask(final MirrorCache resolver, final PackEntryConsumer sink, final Chunk request) {
    this.resolver = resolver;
    this.sink = sink;
    this.request = request;
  }

  @Override
  public void run() throws IOException {
      String path = "resources/" + MirrorCache.urlEncode(request.name) + "?v=" + this.request.hash.substring(0, 12);
      byte[] data = this.resolver.fetchFromMirrors(path, 0, MirrorCache.createListener(this.request));
      this.sink.accept(this.request, data);
  }
}
