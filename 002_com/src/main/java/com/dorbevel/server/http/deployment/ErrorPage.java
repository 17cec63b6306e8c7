/*
 * Holds one error-page entry and writes it back as XML. writeXML chooses the form by exceptionType
 * alone: a non-null type writes <exception-type> and ignores errorCode, otherwise the code is
 * written as a number, so an entry built as (404, null, "/nf.jsp") gives
 * <error-code>404</error-code>.
 */
package com.dorbevel.server.http.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;

/**
 * One <error-page>: either an HTTP error code (exception type null) or an exception type (code -1)
 * mapped to a location.
 */
public class ErrorPage implements XMLizable {
    /**
     * Meaningful only when exceptionType is null.
     */
    protected int errorCode;
    protected String exceptionType;
    protected String location;

    public ErrorPage(int errorCode, String exceptionType, String location) {
        this.errorCode = errorCode;
        this.exceptionType = exceptionType;
        this.location = location;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getExceptionType() {
        return exceptionType;
    }

    public String getLocation() {
        return location;
    }

    public void writeXML(PrintWriter out, String indention) {
        out.println(indention + "<error-page>");
        if (exceptionType != null)
            out.println(indention + "\t<exception-type>" + XMLUtils.encode(exceptionType) + "</exception-type>");
        else
            out.println(indention + "\t<error-code>" + errorCode + "</error-code>");
        out.println(indention + "\t<location>" + XMLUtils.encode(location) + "</location>");
        out.println(indention + "</error-page>");
    }
}
