/*
 * Exercises three slot managers through the same steps: a Derby in-memory database, a repository
 * in a fresh temp folder, and a composite of both. Each slot is created from properties,
 * registered, then given a stored memento. The steps are listing by property filter, loading,
 * removing and counting, plus the failures each manager raises. The shared helpers build
 * properties, drain iterators into id lists, and create managers.
 */
package com.ixnovia.xedutil.slot;

import static org.junit.Assert.*;

import com.ixnovia.repository.impl.local.LocalRepositoryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class SlotsTest {

    static {
        // Runs when the class loads, before any test opens Derby, so Derby's log file goes under
        // target.
        System.setProperty("derby.stream.error.file", "target/derby.log");
    }

    /**
     * Takes key, value pairs: props("OWNER", "ann") gives one entry, and an odd count fails at
     * kv[i + 1].
     */
    private static Properties props(String... kv) {
        Properties p = new Properties();
        for (int i = 0; i < kv.length; i += 2) {
            p.setProperty(kv[i], kv[i + 1]);
        }
        return p;
    }

    /**
     * Keeps the iterator's order and closes it after draining.
     */
    private static List<String> ids(SlotIterator it) {
        List<String> ids = new ArrayList<String>();
        while (it.hasNext()) {
            ids.add(it.next().getId());
        }
        it.close();
        return ids;
    }

    /**
     * Storing comes after addSlot; the repository test shows that storing into a slot not yet
     * added throws IOException.
     */
    private static MementoSlot add(MementoSlotManager man, Properties p, String memento) throws Exception {
        MementoSlot slot = man.createSlot(p);
        man.addSlot(slot);
        slot.storeObject(memento);
        return slot;
    }

    private static DbSlotManager derby(String table) throws Exception {
        List<String> idx = Arrays.asList("OWNER");
        // The same index list, OWNER, goes to the table creator and to the manager.
        Connection conn = new DerbySlotStructCreator().initialize("slots", table, null, "jdbc:derby:memory:", null, null, null, idx);
        return new DbSlotManager(conn, table, idx, new DerbySlotCreator());
    }

    private static RepositorySlotManager repository() throws IOException {
        // Every call gets a new temporary folder.
        return new RepositorySlotManager(new LocalRepositoryFolder(Files.createTempDirectory("slots").toFile()));
    }

    @Test
    public void databaseSlotsKeepMementos() throws Exception {
        DbSlotManager man = derby("SLOTS");
        String a = add(man, props("OWNER", "ann"), "memo A").getId();
        String b = add(man, props("OWNER", "bob"), "memo B").getId();
        assertEquals(Arrays.asList(b), ids(man.getSlots(props("OWNER", "bob"), false)));
        // Empty properties match every slot; with true the ids come in creation order, a then b.
        assertEquals(Arrays.asList(a, b), ids(man.getSlots(new Properties(), true)));
        MementoSlot slot = man.getSlot(a);
        assertEquals("ann", slot.getProperties().getProperty("OWNER"));
        assertEquals("memo A", slot.loadObject());
        man.removeSlot(a);
        assertFalse(man.exists(a));
        assertEquals(1, man.getSlotsCount());
        try {
            // Building with the explicit id "7" or adding that slot must throw
            // UnsupportedOperationException; reaching fail() fails the test.
            man.addSlot(man.createSlot("7", props("OWNER", "x")));
            fail();
        } catch (UnsupportedOperationException e) {
        }
    }

    @Test
    public void repositorySlotsKeepMementos() throws Exception {
        RepositorySlotManager man = repository();
        MementoSlot a = add(man, props("owner", "ann"), "memo A");
        add(man, props("owner", "bob"), "memo B");
        assertEquals(Arrays.asList(a.getId()), ids(man.getSlots(props("owner", "ann"), false)));
        assertEquals("memo A", man.getSlot(a.getId()).loadObject());
        // The memento is saved as memento.ser inside the folder "<id>.slot" under the root.
        assertTrue(new File(man.getRoot().getPath(), a.getId() + ".slot/memento.ser").isFile());
        man.removeSlot(a.getId());
        assertFalse(man.exists(a.getId()));
        assertEquals(1, man.getSlotsCount());
        try {
            man.getSlot("missing");
            fail();
        } catch (RepositorySlotManager.CannotOpenSlotFolderException e) {
        }
        try {
            man.createSlot(props()).storeObject("not added");
            fail();
        } catch (IOException e) {
        }
        man.clear();
        assertEquals(0, man.getSlotsCount());
    }

    @Test
    public void compositeJoinsRepositoryAndDatabase() throws Exception {
        DbSlotManager db = derby("OLDSLOTS");
        String old = add(db, props("OWNER", "ann"), "old").getId();
        CompositeSlotManager man = new CompositeSlotManager(repository(), db);
        String fresh = add(man, props("OWNER", "ann"), "new").getId();
        // The slot added through the composite comes before the database slot in the listing.
        assertEquals(Arrays.asList(fresh, old), ids(man.getSlots(props("OWNER", "ann"), false)));
        assertEquals("old", man.getSlot(old).loadObject());
        assertEquals("new", man.getSlot(fresh).loadObject());
        assertEquals(2, man.getSlotsCount());
        man.removeSlot(old);
        // Removing a database slot through the composite leaves it in place, so it still exists.
        assertTrue(man.exists(old));
    }
}
