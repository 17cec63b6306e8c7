/*
 * Keeps memento slots as child folders of one repository root folder, each folder named after its
 * slot id plus ".slot". Adding a slot creates its folder and hands it to the slot. Lookup,
 * existence checks and removal find the folder by that same name, while listing, counting and
 * clearing walk the root's folders whose names match the .slot pattern. Repository IOExceptions
 * are wrapped in one of the nested exceptions, each of which carries the slot id.
 */
package com.ixnovia.xedutil.slot;

import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.impl.FolderIterator;
import com.ixnovia.repository.impl.NameFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class RepositorySlotManager
    implements MementoSlotManager
{

    /**
     * Parent folder of every slot folder. It is fixed at construction, so all operations of one
     * manager work under the same folder.
     */
    private final RepositoryFolder root;

    public RepositorySlotManager()
    {
        // Takes whatever folder the repository controller reports as current when the manager is
        // built. Later changes to the current folder do not move this manager.
        this.root = RepositoryController.getCurrentFolder();
    }

    public RepositorySlotManager(RepositoryFolder root)
    {
        this.root = root;
    }

    public RepositoryFolder getRoot()
    {
        return root;
    }

    public MementoSlot createSlot(final Properties properties) 
    {
        return new RepositorySlot(properties);
    }

    public MementoSlot createSlot(final String id, final Properties properties)
    {
        return new RepositorySlot(id, properties);
    }

    public void addSlot(MementoSlot slot) throws CannotAddSlotException
    {
        // Only RepositorySlot instances can be added; any other MementoSlot fails here with a
        // ClassCastException.
        RepositorySlot repSlot = (RepositorySlot)slot;
        try
        {
            // The folder is created before the slot is given it. An IOException from either step
            // becomes a CannotAddSlotException naming the slot id.
            RepositoryFolder slotFolder = root.createFolder(getSlotFolderName(repSlot.getId()));
            repSlot.initializeSlotFolder(slotFolder);
        }
        catch(final IOException ex)
        {
            throw new CannotAddSlotException(repSlot, ex);
        }
    }

    /**
     * Maps an id to its folder name, e.g. "orders" becomes "orders.slot"; getSlotIdFromFolderName
     * reverses it.
     */
    static String getSlotFolderName(final String repSlotId) {
        return repSlotId + ".slot";
    }

    
    static String getSlotIdFromFolderName(final String folderName) {
        // Cuts at the last dot, so ids that contain dots survive the round trip: "a.b.slot" gives
        // "a.b". A name without any dot makes pos -1, and substring then throws
        // StringIndexOutOfBoundsException.
        int pos = folderName.lastIndexOf('.');
        return folderName.substring(0, pos);
    }

    public void removeSlot(String slotId) throws CannotRemoveSlotException
        , CannotOpenSlotFolderException
        , CannotFetchSlotFolderException
    {
        // getSlot throws CannotOpenSlotFolderException when no folder has this id, so the null
        // check below only covers a slot that reports no folder.
        MementoSlot slot = getSlot(slotId);
        RepositorySlot repSlot = (RepositorySlot)slot;
        RepositoryFolder slotFolder = repSlot.getSlotFolder();
        if(slotFolder != null)
        {
            try
            {
                // Deletion goes through the parent document rather than asking the folder to
                // delete itself.
                slotFolder.getParentDocument().deleteDocument(slotFolder);
            }
            catch(final IOException ex)
            {
                throw new CannotRemoveSlotException(repSlot, slotFolder, ex);
            }
        }
        //else ignore
    }

    public SlotIterator getSlots(final Properties properties, boolean preload)
        throws CannotAccessSlotException
    {
        List<MementoSlot> slots = _getAllSlots();
        List pslots = new ArrayList();

        //filter
        for(int i=0; i<slots.size(); i++)
        {
            MementoSlot slot = slots.get(i);
            
            // A slot is kept only when every filter entry matches, so an empty filter keeps all
            // slots.
            boolean matches = true; //optimistically

            //check properties
            Iterator iter = properties.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                Object propName = entry.getKey();
                Object propValue = entry.getValue();
                // An entry matches when the slot's value is the same object as the filter value or
                // equal to it. E.g. filter {type=a} keeps a slot with type=a and drops slots with
                // type=b or with no type.
                if(slot.getProperties().get(propName) != propValue
                   && (propValue == null || !propValue.equals(slot.getProperties().get(propName)))) {
                    matches = false;
                    break;
                }
            }

            if(matches) {
                pslots.add(slot);
            }
        }

        // The filtered list is built eagerly, so the returned iterator walks a snapshot and does
        // not see folders added later.
        return new DelegatingSlotIterator(pslots.iterator());
    }

    /** @inheritDoc */
    public SlotIterator getAllSlots(boolean preload)
        throws CannotFetchSlotFolderException
    {
        return new DelegatingSlotIterator(_getAllSlots().iterator());
    }

    public List<MementoSlot> _getAllSlots()
        throws CannotFetchSlotFolderException
    {
        // Each matching folder becomes a RepositorySlot whose id is its name minus the suffix. The
        // first IOException aborts the whole listing.
        List slots = new ArrayList();
        // The regex keeps only folders whose names end in ".slot", the same suffix that
        // getSlotFolderName appends.
        FolderIterator iter = new FolderIterator(root, new NameFilter(".*\\.slot", true), false);
        while(iter.hasNext())
        {
            RepositoryFolder slotFolder = (RepositoryFolder)iter.getNext();
            try
            {
                slots.add(new RepositorySlot(getSlotIdFromFolderName(slotFolder.getName()), slotFolder));
            }
            catch(final IOException ex)
            {
                throw new CannotFetchSlotFolderException(slotFolder, ex);
            }
        }
        return slots;
    }
    
    public MementoSlot getSlot(final String slotId)
        throws CannotOpenSlotFolderException
        , CannotFetchSlotFolderException
    {
        RepositoryFolder slotFolder;
        try
        {
            // A lookup IOException and a missing folder both surface as
            // CannotOpenSlotFolderException. An IOException while building the slot from a found
            // folder becomes CannotFetchSlotFolderException.
            slotFolder = (RepositoryFolder)root.getDocument(getSlotFolderName(slotId));
        }
        catch(final IOException ex)
        {
            throw new CannotOpenSlotFolderException(slotId, ex);
        }
        try
        {
            if(slotFolder== null)
            {
                // Thrown inside the try but not an IOException, so it passes straight out, with a
                // null cause.
                throw new CannotOpenSlotFolderException(slotId, null);
            }
            return new RepositorySlot(getSlotIdFromFolderName(slotFolder.getName()), slotFolder);
        }
        catch(final IOException ex)
        {
            throw new CannotFetchSlotFolderException(slotId, slotFolder, ex);
        }
    }

    public boolean exists(final String slotId)
        throws CannotOpenSlotFolderException
    {
        try
        {
            RepositoryFolder slotFolder = (RepositoryFolder)root.getDocument(getSlotFolderName(slotId));
            return slotFolder != null;
        }
        catch(final IOException ex)
        {
            throw new CannotOpenSlotFolderException(slotId, ex);
        }
    }

    public void clear()
        throws CannotRemoveSlotException
    {
        // Deletes matching folders one by one. The first failure throws, and any folders already
        // deleted stay gone.
        FolderIterator iter = new FolderIterator(root, new NameFilter(".*\\.slot", true), false);
        while(iter.hasNext())
        {
            RepositoryFolder slotFolder = (RepositoryFolder)iter.getNext();
            try {
                slotFolder.getParentDocument().deleteDocument(slotFolder);
            }
            catch(final IOException ex)
            {
                throw new CannotRemoveSlotException(slotFolder, ex);
            }
        }
    }

    public long getSlotsCount() throws CannotFetchSlotFolderException {
        // Counts by building a RepositorySlot for every slot folder, so any fetch failure
        // propagates instead of a count.
        return _getAllSlots().size();
    }


    //------------------------------------------------------------------------
    // Exceptions
    //------------------------------------------------------------------------

    public static final class CannotAddSlotException
        extends Trauma
    {
        private static final long serialVersionUID = 1L;
        private CannotAddSlotException(RepositorySlot slot, Throwable cause) {
            super(slot.getId(), cause.getMessage(), cause);
        }
    }

    public static final class CannotRemoveSlotException
        extends Trauma
    {
        private static final long serialVersionUID = 1L;
        private CannotRemoveSlotException(RepositoryFolder slotFolder, Throwable cause) {
            // Recovers the id from the folder name and passes the folder path as the message.
            super(getSlotIdFromFolderName(slotFolder.getName()), slotFolder.getPath(), cause);
        }
        public CannotRemoveSlotException(RepositorySlot slot, RepositoryFolder slotFolder, Throwable cause) {
            super(slot.getId(), slotFolder.getPath(), cause);
        }
    }

    public static final class CannotFetchSlotFolderException
        extends Trauma
    {
        private static final long serialVersionUID = 1L;
        private CannotFetchSlotFolderException(String slotId, RepositoryFolder slotFolder, Throwable cause) {
            super(slotId, slotFolder.getPath(), cause);
        }
        public CannotFetchSlotFolderException(RepositoryFolder slotFolder, Throwable cause) {
            super(getSlotIdFromFolderName(slotFolder.getName()), slotFolder.getPath(), cause);
        }
    }


    public static final class CannotOpenSlotFolderException
        extends Trauma
    {
        private static final long serialVersionUID = 1L;
        private CannotOpenSlotFolderException(String slotId, Throwable cause) {
            // With a null cause, the message part of the Trauma text reads "null".
            super(slotId, cause != null ? cause.getMessage() : null, cause);
        }
    }

    public abstract static class Trauma
        extends CannotAccessSlotException
    {
        private static final long serialVersionUID = 1L;
        private final String slotId;
        protected Trauma(String slotId, String message, Throwable cause) {
            // For example, id "orders" with message "x" gives "Problem with slot: id=orders
            // message:x".
            super(slotId, "Problem with slot: id=" + slotId + " message:" + message, cause);
            this.slotId = slotId;
        }
        public String getSlotId() {
            return slotId;
        }
    }


}
