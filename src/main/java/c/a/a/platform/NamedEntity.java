/*
 * Declares one accessor that returns an entity's name.
 */
package c.a.a.platform;

public interface NamedEntity
{
    public String getName();

}
