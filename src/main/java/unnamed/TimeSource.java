/*
 * Single-method interface, so callers can swap the clock.
 */
package unnamed;

/**
 * Source of the current time as a long. Implementations decide the unit.
 */
public interface TimeSource
{
    long now();
}
