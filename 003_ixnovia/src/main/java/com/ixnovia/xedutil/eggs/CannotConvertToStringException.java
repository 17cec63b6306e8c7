package com.ixnovia.xedutil.eggs;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The exception signals a value could not be converted into a string.
 * Note: the bad value doesn't necessarily have to be a String class. 
 *
 */
public class CannotConvertToStringException 
extends Exception {
    
	private static final long serialVersionUID = 1L;

	private ConfigBeanProperty property;
    
    /**
     * The value itself need not be serializable, so it is written only when it is, together with a
     * flag. After deserialization a non-serializable value comes back as null, while its class is
     * still kept.
     */
    private transient Object badValue;
    
    private Class badValueClass;
    
    private boolean badValueSerializable;

    /**
     * The fields must be written in the same order that readObject reads them.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.writeObject(property);
		stream.writeObject(badValueClass);
		stream.writeBoolean(badValueSerializable);
		if (badValueSerializable) {
		    stream.writeObject(badValue);
		}
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		   property = (ConfigBeanProperty)stream.readObject();
		   badValueClass = (Class)stream.readObject();
		   badValueSerializable = stream.readBoolean();
		   if (badValueSerializable) {
		       badValue = stream.readObject();
		   }
    }


    public CannotConvertToStringException(Throwable cause, Object badValue) {
        this(cause, null, badValue);
    }

    public CannotConvertToStringException(Throwable cause, ConfigBeanProperty property, Object badValue) {
        super(cause);
        this.property = property;
        this.badValue = badValue;
        this.badValueClass = badValue != null ? badValue.getClass() : null;
        this.badValueSerializable = badValue instanceof Serializable;
    }
    
    
    /**
     * @return the property, or null if none was given
     */
    public ConfigBeanProperty getProperty() {
        return property;
    }

    
    /**
     * Retrieves the invalid value. Note that it may give null value after its deserialization.
     */
    public Object getBadValue() {
        return badValue;
    }
    
    
    @Override
    public String getMessage() {
        Throwable cause = getCause();
        return cause != null ? cause.getMessage() : "";
    }

}
