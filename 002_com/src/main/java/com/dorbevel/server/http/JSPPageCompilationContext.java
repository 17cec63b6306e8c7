package com.dorbevel.server.http;

import com.dorbevel.compiler.LinkedCompiler;

import java.io.File;
import java.net.URL;
import java.util.List;

/**
 * Hooks a page compiler uses to reach its web context: paths, class loading, the compiler, beans,
 * tag libraries and resources. getCompiler and getTagLibContext may fail with
 * InstantiationException.
 */
public interface JSPPageCompilationContext
{    
    public String getDefaultCharSet();
    public String getRealPath(String path);
    public File getJSPCacheFile();
    public ClassLoader getClassLoader();
    public LinkedCompiler getCompiler() throws InstantiationException;
    public JSPBeanInfo getBean(String uri, String varName, List scanedScopes);
    public String jspPageNameEncode(String compiledFileName, JSPPage page);
    public URL getArchiveURL();
    public String getBeansClasspath();
    
    public URL getResource(String path);
    
    /**
     * return false, if this either unprotected static resource or different
     * context directoy do not defent needing protection for this URL
     */
    boolean isPublicPath(String path);
    public TagLibraryArchive getTagLibContext(String uri, String prefix) throws InstantiationException;
}
