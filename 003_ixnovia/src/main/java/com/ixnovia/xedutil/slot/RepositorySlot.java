/*
 * Keeps a slot in a repository folder as two serialized documents: metadata.ser with the
 * properties and memento.ser with the stored object. A slot built from an id or properties has no
 * folder until initializeSlotFolder writes its metadata, and loadObject and storeObject throw
 * IOException until then. A slot built from an existing folder reads its properties back. Local
 * files are read and written under file locks.
 */
package com.ixnovia.xedutil.slot;

import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.impl.local.LocalRepositoryDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Properties;
import java.util.Random;

public class RepositorySlot implements MementoSlot {
	/**
	 * Ids are slot followed by a random int, which may be negative, as in slot-42; uniqueness is
	 * not checked here.
	 */
	static String generateId() {
		String s;
		// Synchronizes on the shared Random so concurrent callers draw values one at a time.
		synchronized(rnd) {
			final int rndInt = rnd.nextInt();
			s = "slot" + rndInt;
		}
		return s;
	}
	private final String id;
	private final Properties props;

	private static final Random rnd = new Random();

	private RepositoryFolder slotFolder;
	
	RepositorySlot(String id, Properties props) {
		this.id = id;
		this.props = props;
	}

	RepositorySlot(Properties props) {
		this(generateId(), props);
	}
	
	RepositorySlot(String id, RepositoryFolder slotFolder) throws IOException {
		this.id = id;
		this.slotFolder = slotFolder;
		final RepositoryDocument metaPropsDoc = slotFolder.getDocument("metadata.ser");
		// A folder without metadata.ser yields a slot with no properties rather than an error.
		if (metaPropsDoc==null) {
			// create empty properties
			props = new Properties();
		} else {
			props = (Properties)deserializeObject(metaPropsDoc);
		}
	}
	
	public Properties getProperties() {
		// Returns a copy so callers cannot change the slot's own properties.
		final Properties copy = new Properties();
		copy.putAll(props);
		return copy;
	}

	public RepositoryFolder getSlotFolder() {
		return slotFolder;
	}
	
	void initializeSlotFolder(RepositoryFolder slotFolder) throws IOException {
		this.slotFolder = slotFolder;
		final RepositoryDocument metaPropsDoc = slotFolder.createDocument("metadata.ser", true);
		serializeObject(props, metaPropsDoc);
	}

	static void serializeObject(Serializable obj, final RepositoryDocument doc) throws IOException {
		if (doc instanceof LocalRepositoryDocument) {
			final LocalRepositoryDocument ldoc = (LocalRepositoryDocument)doc;
			final File f = ldoc.getFile();
			// Opening the stream truncates the file before the lock is taken.
			FileOutputStream fos = new FileOutputStream(f);
			FileChannel channel = null;
			FileLock lock = null;
			try {
				channel = fos.getChannel();
				// Exclusive lock over the whole file, held while the object is serialized into
				// memory and written.
				lock = channel.lock(0, Long.MAX_VALUE, false);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(bos);
				oos.writeObject(obj);
				oos.close();
				ByteBuffer buf = ByteBuffer.wrap(bos.toByteArray());
				channel.write(buf);
			} finally {
				// The lock is released before the channel is closed, and the channel is closed
				// even if release fails.
				try {
					if (lock!=null)
						lock.release();
				} finally {
					if (channel!=null)
						channel.close();
				}
			}
		} else {
			final OutputStream os = doc.getOutputStream();
			final ObjectOutputStream oos = new ObjectOutputStream(os);
			oos.writeObject(obj);
			oos.close();
		}
	}
	
	static Serializable deserializeObject(RepositoryDocument doc) throws IOException {
		final InputStream is;
		if (doc instanceof LocalRepositoryDocument) {
			final LocalRepositoryDocument ldoc = (LocalRepositoryDocument)doc;
			final File f = ldoc.getFile();
			FileInputStream fis = new FileInputStream(f);
			FileChannel channel = null;
			FileLock lock = null;
			try {
				channel = fis.getChannel();
				// Shared lock, so several readers may hold it together while a writer's exclusive
				// lock excludes them.
				lock = channel.lock(0, Long.MAX_VALUE, true);
				// The whole file is read into one buffer sized to the channel, so the object is
				// decoded from memory after the lock is released.
				ByteBuffer buf = ByteBuffer.allocate((int)channel.size());
				channel.read(buf);
				is = new ByteArrayInputStream(buf.array());
			} finally {
				try {
					if (lock!=null)
						lock.release();
				} finally {
					if (channel!=null)
						channel.close();
				}
			}
		} else {
			is = doc.getInputStream();
		}
		final ObjectInputStream oos = new ObjectInputStream(is);
		try {
			return (Serializable)oos.readObject();
		} catch (ClassNotFoundException e) {
			// A missing class is rethrown unchecked, since the method declares only IOException.
			throw new RuntimeException(e);
		}
	}

	public String getId() {
		return id;
	}

	/** Loads object from backing store according to id */
	public Serializable loadObject() throws IOException {
		if (slotFolder==null) {
			throw new IOException("Folder for the slot: "+id+" is not available.");
		}
		final RepositoryDocument memDoc = slotFolder.getDocument("memento.ser");
		if (memDoc==null) {
			throw new IOException("No object stored for the slot: "+id+".");
		}
		return deserializeObject(memDoc);
	}

	public void storeObject(Serializable object) throws IOException {
		if (slotFolder==null) {
			throw new IOException("Folder for the slot: "+id+" is not available.");
		}
		final RepositoryDocument memDoc = slotFolder.createDocument("memento.ser", true);
		serializeObject(object, memDoc);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		// Only ids are compared, so slots with different folders or properties are equal when
		// their ids match.
		if (obj instanceof RepositorySlot) {
			final RepositorySlot rslot = (RepositorySlot)obj;
			return rslot.id.equals(id);
		}
		return false;
	}

}
