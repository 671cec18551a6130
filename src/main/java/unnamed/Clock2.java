package unnamed;

/**
 * Source of the current time as a long. Implementations decide the unit.
 */
public interface Clock2
{
    long now();
}
