// Stand-in for the outside monitoring library's noun factory (oracle.dms.console.NounFactoryIntf).
package oracle.dms.console;

import oracle.dms.instrument.NounIntf;

public interface NounFactoryIntf
{
    NounIntf create(String path);

    NounIntf create(NounIntf parent, String name, String type);
}
