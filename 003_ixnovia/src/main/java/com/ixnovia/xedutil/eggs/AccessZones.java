/*
 * Defines a fixed set of access zones (read, write and read-write) as singleton Zone objects, plus
 * ready-made arrays grouping them. Each Zone registers itself by mode name in a shared map when it
 * is constructed. readResolve swaps a deserialized copy for the registered instance, so zones can
 * be compared with == after serialization.
 */
package com.ixnovia.xedutil.eggs;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AccessZones implements Serializable {

    private static final long serialVersionUID = 1L;
    
    public static final Zone READ = new Read();
    public static final Zone WRITE = new Write();
    /**
     * NOT_SPECIFIED is the read-write zone, so its toString gives read-write.
     */
    public static final Zone NOT_SPECIFIED = new ReadWrite();

    public static final Zone[] NOT_SPECIFIED_ZONE = new Zone[]{
        AccessZones.NOT_SPECIFIED,
    };
    
    public static final Zone[] READ_ONLY = new Zone[]{
            AccessZones.READ,
    };
    
    public static final Zone[] WRITE_ONLY = new Zone[]{
        AccessZones.WRITE,
    };
    
    public static final Zone[] READ_WRITE = new Zone[]{
        AccessZones.READ,
        AccessZones.WRITE,
    };
    
    public static abstract class Zone implements Serializable{
        
        private static final long serialVersionUID = 1L;
        
        /**
         * Filled by the Zone constructor as the constants are built; it is keyed by mode name, so
         * a second zone with the same name would replace the first.
         */
        private static final Map instances = new HashMap();
        
        private final String modeName;
        
        private Zone(String mode) {
            this.modeName = mode;
            instances.put(mode, this);
        }
        
        public String toString(){
            return modeName;
        }
        
        protected Object writeReplace() throws ObjectStreamException {
            return this;
        }

        /**
         * Returns the registered instance with this mode name; a deserialized Write, for example,
         * yields WRITE itself.
         */
        protected Object readResolve() throws ObjectStreamException {
            return instances.get(modeName);
        }
        
    }
    
    private static final class Read extends Zone{

        private static final long serialVersionUID = 1L;
        
        private Read() {
            super("read");
        }
    }
    
    private static final class Write extends Zone{

        private static final long serialVersionUID = 1L;
        
        private Write() {
            super("write");
        }
    }
    
    private static final class ReadWrite extends Zone{

        private static final long serialVersionUID = 1L;

        private ReadWrite() {
            super("read-write");
        }
    }

}
