package com.dorbevel.server.ejb.deployment;

/**
 * A class for invalid EJB deployment descriptors. The exception keeps track
 * of the part of the specification the assembly violates.
 */
public class InvalidEJBAssemblyException extends InstantiationException {
    /**
     * Section may be null, in which case getMessage returns the plain message.
     */
    private String section;
    private String specVersion = null;

    /**
     * Creates an <code>InvalidEJBAssemblyException</code>. The specification
     * version and the specification section of the spec where the problem
     * occured is stored with the exception.
     */
    public InvalidEJBAssemblyException(String message, String section, String specVersion) {
        this(message, section);
        this.specVersion = specVersion;
    }

    /**
     * Creates an <code>InvalidEJBAssemblyException</code>. The specification
     * section of the spec where the problem occured is stored with the
     * exception.
     */
    public InvalidEJBAssemblyException(String message, String section) {
        super(message);

        this.section = section;
    }

    /**
     * getMessage shows the chapter it comes from. 
     */
    public String getMessage() {
        // With section "9.2" and version "2.0", the message gains ", see section 9.2 of the EJB
        // specification version 2.0". Nothing is appended when the message or section is null.
        String message = super.getMessage();

        if(message!=null)
            if(section!=null)
            {
                if (specVersion == null)
                {
                    message += ", see section " + section + " of the EJB specification";
                }
                else
                {
                    message += ", see section " + section + " of the EJB specification version " + specVersion;
                }
            }
        return message;
    }

    /**
     * Gets the section number from the EJB specification
     */
    public String getSection() {
        return section;
    }
}
