/*
 * Exposes a single name field through getName.
 */
package unnamed;

public class NamedValue
{
    private String name;

    public NamedValue(String src)
    {
    }

    public String getName()
    {
        return name;
    }
}
