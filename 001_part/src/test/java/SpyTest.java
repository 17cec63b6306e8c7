import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.dms.console.DMSConsole;
import oracle.dms.instrument.NounIntf;
import oracle.dms.instrument.PhaseEventIntf;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpyTest
{
    static Spy s_spy = new Spy();
    static PhaseEventIntf s_run;

    /** Metrics recorded the way the server records them, through the console it loads by name. */
    @BeforeClass
    public static void setUp() throws Exception
    {
        DMSConsole c = (DMSConsole)Class.forName("oracle.dms.instrument.DMSConsole").getDeclaredConstructor().newInstance();
        c.init("OC4J");
        NounIntf tm = c.getNounFactory().create(c.getNounFactory().create("/oc4j"), "Task Manager [1]", "oc4j_taskManager");
        c.getStateFactory().create(tm, "granularity", "milli-seconds", "granularity", 1000L);
        s_run = c.getPhaseEventFactory().create(c.getNounFactory().create(tm, "TASK[1]", "oc4j_task"), "run()", "run()");
        s_run.stop(s_run.start());
        c.getEventFactory().create(c.getNounFactory().create("/oc4j/other"), "hits", "hits").occurred();
        s_spy.init((ServletConfig)Proxy.newProxyInstance(SpyTest.class.getClassLoader(), new Class[] {ServletConfig.class}, (p, m, a) -> null));
    }

    /** The Spy's answer to a GET with the parameters (name, value, name, value...). */
    static String get(String... params) throws Exception
    {
        Map<String, String[]> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2)
            map.merge(params[i], new String[] {params[i + 1]}, (a, b) -> new String[] {a[0], b[0]});
        StringWriter out = new StringWriter();
        Object req = Proxy.newProxyInstance(SpyTest.class.getClassLoader(), new Class[] {HttpServletRequest.class}, (p, m, a) -> {
            switch (m.getName())
            {
                case "getMethod": return "GET";
                case "getParameterValues": return map.get(a[0]);
                case "getParameter": return map.containsKey(a[0]) ? map.get(a[0])[0] : null;
                case "getParameterNames": return Collections.enumeration(map.keySet());
                case "getDateHeader": return -1L;
                default: return null;
            }
        });
        Object res = Proxy.newProxyInstance(SpyTest.class.getClassLoader(), new Class[] {HttpServletResponse.class},
            (p, m, a) -> m.getName().equals("getWriter") ? new PrintWriter(out) : null);
        s_spy.service((HttpServletRequest)req, (HttpServletResponse)res);
        return out.toString();
    }

    @Test
    public void rawAndPdmlFilteredByName() throws Exception
    {
        String raw = get("format", "raw", "name", "/oc4j/Task Manager [1]", "units", "true");
        assertTrue(raw, raw.contains("/oc4j/Task Manager [1] [type=oc4j_taskManager]\n    granularity.value:\t1000\tmilli-seconds\n"));
        assertTrue(raw, raw.contains("/oc4j/Task Manager [1]/TASK[1] [type=oc4j_task]\n    run().time:"));
        assertFalse(raw, raw.contains("hits"));

        org.w3c.dom.Element pdml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(get("format", "pdml", "name", "/oc4j/other/hits.count").getBytes("UTF-8"))).getDocumentElement();
        assertTrue(Integer.parseInt(pdml.getAttribute("id")) > 0);
        assertEquals("OC4J", pdml.getAttribute("name"));
        InetAddress.getAllByName(pdml.getAttribute("host"));
        assertEquals("1", pdml.getElementsByTagName("value").item(0).getTextContent());
        assertEquals(1, pdml.getElementsByTagName("metric").getLength());
    }

    @Test
    public void xmlTablesAndReset() throws Exception
    {
        String xml = get("format", "xml", "table", "oc4j_task");
        assertTrue(xml, xml.contains("<table name=\"oc4j_task\">\n<row><column name=\"Name\">/oc4j/Task Manager [1]/TASK[1]</column>"));
        assertFalse(xml, xml.contains("oc4j_taskManager"));

        assertEquals("reset 1 sensors\n", get("operation", "reset", "name", "/oc4j/Task Manager [1]/TASK[1]/run()"));
        assertTrue(get("name", "/oc4j/Task Manager [1]/TASK[1]/run().completed").contains("run().completed:\t0\n"));
        assertTrue(get("name", "/oc4j/other").contains("hits.count:\t1\n"));
    }
}
