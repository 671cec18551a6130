/*
 * Describes a CombinedSource that also exposes a label, a path and a timestamp.
 */
package unnamed;

public interface DeviceInfo extends CombinedSource
{
    String getLabel();

    String getPath();

    long getTimestamp();
}
