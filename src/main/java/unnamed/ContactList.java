package unnamed;

/**
 * Subtype of DataList that declares no members of its own.
 */
public interface ContactList extends DataList{}
