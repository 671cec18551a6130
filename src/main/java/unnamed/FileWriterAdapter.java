/*
 * Implements BytesWriter by passing each byte array and string straight on to
 * MirrorCache.validateManifest.
 */
package unnamed;

import java.io.IOException;

class FileWriterAdapter
  implements BytesWriter
{
  FileWriterAdapter()
  {
  }

  @Override
  public void write(byte[] paramArrayOfByte, String paramString)
    throws IOException
  {
    MirrorCache.validateManifest(paramArrayOfByte, paramString);
  }
}
