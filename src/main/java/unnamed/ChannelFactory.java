/*
 * Hands out one lazily created shared factory whose create and createNamed calls each return a new
 * ContactsDataSource as the DataList, while getOptions reports a single option named "default".
 */
package unnamed;

public class ChannelFactory
{
    public static final int KIND_PRIMARY = 1, KIND_SECONDARY = 2, KIND_TERTIARY = 3;

    public static final int KIND_DEFAULT = KIND_PRIMARY;

    private static ChannelFactory instance;

    protected ChannelFactory()
    {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static final ChannelFactory getInstance()
    {
        if (instance == null)
        {
            instance = new ChannelFactory();
        }

        return instance;
    }

    public String[] getOptions(int kind)
    {
        return new String[]{"default"};
    }

    public DataList create(int kind, int option)
    {
        return createNamed(kind, option, null);
    }

    public DataList createNamed(int kind, int option, String optionName)
    {
        return new ContactsDataSource();
    }
}
