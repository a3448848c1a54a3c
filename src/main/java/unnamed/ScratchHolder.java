/*
 * Holds nothing; its constructor only allocates a Heading and keeps no fields.
 */
package unnamed;

public final class ScratchHolder
{
    
    public ScratchHolder() {
                        super();
                        new Heading();
                }
}
