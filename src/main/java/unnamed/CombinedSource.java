/*
 * Joins StreamSource and ConnectionInfo into one type and adds no members.
 */
package unnamed;

public abstract interface CombinedSource extends StreamSource, ConnectionInfo
{
}
