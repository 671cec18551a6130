package unnamed;

/**
 * Comparison interface for byte arrays.
 */
public interface ByteArrayComparator {
    /** Comparison result indicating less-than. */
    public static final int LESS = -1;
    /** Comparison result indicating equality. */
    public static final int EQUAL = 0;
    /** Comparison result indicating greater-than. */
    public static final int GREATER = 1;

    /**
     * Compares two byte arrays.
     *
     * @param left left operand
     * @param right right operand
     * @return comparison result (LESS/EQUAL/GREATER)
     */
    abstract public int compare(byte[] left, byte[] right);

}
