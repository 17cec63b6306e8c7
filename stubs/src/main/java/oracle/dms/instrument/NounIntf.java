// Stand-in for the outside monitoring library's noun interface (oracle.dms.instrument.NounIntf): a node of the metric tree.
package oracle.dms.instrument;

public interface NounIntf
{
    /** Takes the noun and everything below it out of the tree. */
    void destroy();
}
