/*
 * Exercises the configuration-bean layer end to end. It builds beans from annotated fields and
 * hand-made descriptors with listeners and freezing. It stores and loads beans through DOM
 * elements and binds live objects in a context that resolves references. It also checks localized
 * labels from a resource bundle and date conversion from strings. The nested classes are fixtures
 * for the bean builder.
 */
package com.ixnovia.xedutil.eggs;

import static org.junit.Assert.*;

import com.ixnovia.ext.Extension;
import com.ixnovia.xedutil.eggs.analyze.BasicAnnotatedPropertyManager;
import com.ixnovia.xedutil.eggs.analyze.ConfigBeanBuilder;
import com.ixnovia.xedutil.eggs.analyze.NativeConvertor;
import com.ixnovia.xedutil.eggs.analyze.Populator;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EggsTest {

    /**
     * As the localization test shows, host's name label sits under 'host.name' and the conn
     * descriptor's description under 'conn.description'; port has no entry.
     */
    public static class Labels extends ListResourceBundle {
        protected Object[][] getContents() {
            return new Object[][] {{"host.name", "Host name"}, {"conn.description", "A connection"}};
        }
    }

    /**
     * Field defaults feed the bean made from a fresh instance: tags read back as 'a;b' and color
     * stays a Color.
     */
    @Extension(name = "conn", bundleName = "com.ixnovia.xedutil.eggs.EggsTest$Labels")
    public static class Conn {
        @Property(name = "host") public String host = "localhost";
        @Property(name = "port") public int port = 80;
        @Property(name = "tags") public List<String> tags = new ArrayList<String>(Arrays.asList("a", "b"));
        @Property(name = "type") public Class<?> type = String.class;
        @Property(name = "color") public Color color = Color.RED;
        @Property(name = "since") @DateConfigBeanProperty.Extension public Date since = new Date(1000);
    }

    @Extension(name = "server")
    public static class Server {
        @Property(name = "port") public int port = 1;
    }

    /**
     * Holds a Server-typed property, used to test references between bound objects.
     */
    @Extension(name = "client")
    public static class Client {
        @Property(name = "server") public Server server;
    }

    /**
     * Has an annotated getter but no setter; the last test expects the builder to refuse it.
     */
    @Extension(name = "bad")
    public static class ReadOnly {
        @Property(name = "size") public int getSize() { return 1; }
    }

    private static final BasicAnnotatedPropertyManager MAN = new BasicAnnotatedPropertyManager(NativeConvertor.NO_CONVERSION, null);

    /**
     * Each call builds a new document with an empty 'beans' root and returns that root, since
     * appendChild returns the node it adds.
     */
    private static Element element() throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        return (Element) doc.appendChild(doc.createElement("beans"));
    }

    @Test
    public void annotatedClassGivesBeanAndBeanPopulatesObject() throws Exception {
        ConfigBean bean = new ConfigBeanBuilder(MAN).createConfigBean(new Conn(), "c1");
        assertEquals("localhost", bean.getValue("host"));
        // A list value is read back as one ';'-joined string, while a Color comes back unchanged.
        assertEquals("a;b", bean.getValue("tags"));
        assertEquals(Color.RED, bean.getValue("color"));
        bean.setValue("port", 8080);
        bean.setValue("tags", "x;y");
        bean.setValue("type", Integer.class);
        Conn target = new Conn();
        // Copies the bean's values onto a fresh Conn, turning 'x;y' back into a two-element list.
        new Populator(MAN).populateBean(target, bean, new HashMap(), false, false);
        assertEquals(8080, target.port);
        assertEquals(Arrays.asList("x", "y"), target.tags);
        assertEquals(Integer.class, target.type);
    }

    @Test
    public void handMadeBeanFreezesNotifiesAndGoesThroughDom() throws Exception {
        ScalarConfigBeanProperty name = new ScalarConfigBeanProperty("name", "x", ScalarConfigBeanProperty.STRING);
        ScalarConfigBeanProperty type = new ScalarConfigBeanProperty("type", null, ScalarConfigBeanProperty.CLASS);
        ConfigBeanDescriptor descr = new ConfigBeanDescriptor(new ConfigBeanProperty[] {name, type}, "d");
        ConfigBean bean = new ConfigBeanFactory().createBean(descr, "b");
        final List<String> events = new ArrayList<String>();
        // Records both value changes and freeze changes, so the order of all events is checked in
        // one list.
        bean.addPropertyChangeListener(new PropertyChangeListenerImpl() {
            public void afterPropertyChanged(ConfigBean b, ConfigBeanProperty p, Object oldValue, Object newValue) {
                events.add(p.getName() + "=" + newValue);
            }

            public void propertyFrozenStatusSet(ConfigBean b, ConfigBeanProperty p, boolean frozen) {
                events.add(p.getName() + (frozen ? " frozen" : " thawed"));
            }
        });
        bean.setValue("name", "y");
        // Setting through the property object notifies the same listener as setting through the
        // bean.
        type.setValue(bean, Integer.class);
        name.freeze(bean);
        try {
            bean.setValue("name", "z");
            fail();
        } catch (FrozenPropertyException e) {
        }
        // The rejected write adds no event; the Class value prints through Class.toString.
        assertEquals(Arrays.asList("name=y", "type=class java.lang.Integer", "name frozen"), events);

        // Round trip: the stored element keeps both values and the frozen flag.
        Element e = ConfigBeanUtils.storeBean(bean, element());
        ConfigBean back = ConfigBeanUtils.loadBean(descr, e);
        assertEquals("y", back.getValue("name"));
        assertEquals(Integer.class, back.getValue("type"));
        assertTrue(name.isFrozen(back));
        assertTrue(back.isValid());
    }

    @Test
    public void badStoredValueIsLoggedAndOldValueKept() throws Exception {
        ScalarConfigBeanProperty port = new ScalarConfigBeanProperty("port", 80, ScalarConfigBeanProperty.INTEGER);
        ConfigBean bean = new ConfigBeanFactory().createBean(new ConfigBeanDescriptor(new ConfigBeanProperty[] {port}, "d"), "b");
        Element e = element();
        e.setAttribute("port", "abc");
        // The unparseable 'abc' does not reach the test as an exception; the bean keeps its
        // default of 80.
        ConfigBeanUtils.loadBean(bean, e);
        assertEquals(80, bean.getValue("port"));
    }

    @Test
    public void liveBindingResolvesReferencesAndStoresChanges() throws Exception {
        Element root = element();
        BanalContext ctx = new BanalContext();
        BanalStoreManager store = new BanalStoreManager(root);
        ctx.addListener(store);
        Server server = new Server();
        Client client = new Client();
        // Setting through the bound bean writes straight into the object's field and, through the
        // store listener, into an attribute of that bean's element.
        ctx.createBanal(server, "srv").setValue("port", 8080);
        ctx.createBanal(client, "cli").setValue("server", server);
        assertEquals(8080, server.port);
        assertSame(server, client.server);
        assertEquals("8080", store.findBeanElement("srv").getAttribute("port"));
        // A reference to another bound object is stored as that object's id, 'srv'.
        assertEquals("srv", store.findBeanElement("cli").getAttribute("server"));

        // the client comes first, so its reference waits until the server joins
        BanalContext ctx2 = new BanalContext();
        Client client2 = new Client();
        ctx2.createBanal(client2, "cli");
        // A new manager on the same root reads what the first one wrote.
        new BanalStoreManager(root).load(ctx2);
        assertNull(client2.server);
        Server server2 = new Server();
        ctx2.createBanal(server2, "srv");
        assertSame(server2, client2.server);
    }

    @Test
    public void localizesFromCallersBundleAndCachedValues() {
        ConfigBeanDescriptor d = new ConfigBeanBuilder(MAN).createDescriptor(Conn.class, Conn.class.getAnnotation(Extension.class));
        ConfigBeanProperty host = d.getPropertyInfo("host");
        assertEquals("Host name", ConfigBeanUtils.getLocalizedName(host, Locale.ENGLISH, "?"));
        assertEquals("A connection", ConfigBeanUtils.getLocalizedDescription(d, Locale.ENGLISH, "?"));
        // Port has no bundle entry, so the supplied default '?' is returned.
        assertEquals("?", ConfigBeanUtils.getLocalizedName(d.getPropertyInfo("port"), Locale.ENGLISH, "?"));
        // A value set by hand for a locale is returned afterwards for that locale without any
        // bundle entry.
        ConfigBeanUtils.setLocalizedFeature(host, Locale.GERMAN, "name", "Rechner");
        assertEquals("Rechner", ConfigBeanUtils.getLocalizedName(host, Locale.GERMAN, "?"));
    }

    @Test
    public void conversionRulesAndErrors() throws Exception {
        DateConfigBeanProperty since = new DateConfigBeanProperty.Factory().createProperty("since", null, null, Date.class);
        // A bare number is read as milliseconds since the epoch.
        assertEquals(new Date(5), since.fromString("5"));
        // ISO text in zone Z, one day after the epoch: 24 × 3600 × 1000 = 86400000 ms.
        assertEquals(86400000L, ((Date) since.fromString("1970-01-02T00:00:00Z")).getTime());
        try {
            since.fromString("no date");
            fail();
        } catch (CannotConvertFromStringException e) {
        }
        try {
            // The builder wraps the failed reflective lookup in a RuntimeException.
            new ConfigBeanBuilder(MAN).createDescriptor(ReadOnly.class, ReadOnly.class.getAnnotation(Extension.class));
            fail("an explicit getter without setter is rejected");
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof NoSuchMethodException);
        }
    }
}
