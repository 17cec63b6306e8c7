/*
 * Command-line monitor that reads metrics and tables from DMS spies. main parses the options into
 * static fields, then turns either the explicit -a addresses or the OPMN host and port found under
 * the -o home into the spy address property, and builds the query string once. It then loops up to
 * s_count times; each pass rediscovers the addresses and either dumps raw spy output, sends a
 * reset, prints tables grouped by name, or prints metrics parsed from PDML documents grouped by
 * host and process. An address that fails in a pass is removed from the shared address book. All
 * text output goes through the buffered s_out, which is flushed before raw bytes are written to
 * System.out.
 */
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.core.ojdl.FileLogWriter;
import oracle.dms.address.AddressBook;
import oracle.dms.address.AddressEntry;
import oracle.dms.collector.Collector;
import oracle.dms.collector.DMSConnector;
import oracle.dms.collector.TableSpy;
import oracle.dms.http.HttpRequest;
import oracle.dms.instrument.Level;
import oracle.dms.instrument.Logger;
import oracle.dms.query.Table;
import oracle.dms.query.Viewer;
import oracle.dms.reporter.Reporter;
import oracle.dms.util.DMSNLSupport;
import oracle.dms.util.DMSProperties;
import oracle.dms.util.DMSUtil;
import oracle.dms.util.XmlUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// Command line monitor that lists, displays, dumps or resets DMS metrics
// and tables.
public class flexmon
{
    //-----------------------------------------------------------------------
    //  MEMBER VARIABLES
    //-----------------------------------------------------------------------

    private static final String     RAW_QUERY   =
        ("format=raw&units=true&description=true&value=true");
    /**
     * Used by getPdml for every metric fetch, regardless of any tokens given on the command line.
     */
    private static final String     PDML_QUERY  =
        ("format=pdml&units=true&description=true&value=true");
    /**
     * Base of the reset query; prepareQueryString appends one name= or table= pair per token.
     */
    private static final String     RESET_QUERY = ("operation=reset");

    /**
     * Separator in printed metric paths such as /host/process/noun/metric.
     */
    private static final char       DEFAULT_DELIMITER = '/';

    // Command line options.
    private static int              s_interval          = 5000;
    /**
     * Short.MAX_VALUE means "run until stopped" while no -c was given; -dump lowers it to 1 only
     * if it still holds this value.
     */
    private static short            s_count             = Short.MAX_VALUE;
    private static boolean          s_doListing         = false;
    /**
     * Every -a value, joined with commas.
     */
    private static String           s_spyAddrs          = null;
    private static boolean          s_doGrab            = false;
    private static boolean          s_doReset           = false;
    private static boolean          s_doHelp            = false;
    private static boolean          s_verbose           = false;
    /**
     * Used only when no -a was given, to find the OPMN port.
     */
    private static String           s_oracleHome        = null;
    private static String           s_logfile           = null;

    // Metric, table or query arguments given on the command line.
    private static ArrayList        s_tokenVect         = new ArrayList();

    // Used for logging.
    private static Logger s_logger      = null;
    /**
     * Non-null only if -w was given and the Collector supplied a writer; it is flushed after each
     * pass and at exit.
     */
    private static FileLogWriter s_logWriter = null;

    private static boolean          s_doTable           = false;
    private static AddressBook s_addressBook = null;
    /**
     * The char form is printed around names, while the String form below is used for the endsWith
     * test in metric matching.
     */
    private static char             s_delimiter         = DEFAULT_DELIMITER;
    private static String           s_delimiterString   = "" + DEFAULT_DELIMITER;
    private static DocumentBuilderFactory
                                    s_parserFactory = null;
    /**
     * Built once by prepareQueryString before the loop and sent by grabSpy for both dump and
     * reset.
     */
    private static String           s_query             = null;


    //-----------------------------------------------------------------------
    //  CLASS INITIALIZATION
    //
    // Note: flexmon uses its own delimiter for the displayed names.
    //-----------------------------------------------------------------------

    static
    {
        // One factory shared by all parses; getPdml creates a fresh builder from it for each
        // document.
        s_parserFactory = DocumentBuilderFactory.newInstance();
        s_parserFactory.setValidating(false);
        s_parserFactory.setIgnoringComments(true);
        s_parserFactory.setNamespaceAware(false);

        // Do not resolve external entities or DTDs in received documents.
        try
        {
            // The three calls share one try block, so a parser that rejects one feature leaves the
            // later ones unset and the factory keeps its defaults for them.
            s_parserFactory.setFeature(
                "http://xml.org/sax/features/external-general-entities", false);
            s_parserFactory.setFeature(
                "http://xml.org/sax/features/external-parameter-entities", false);
            s_parserFactory.setFeature(
                "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        catch (Exception e)
        {
            // The parser does not support these features.
        }
    }



    //-----------------------------------------------------------------------
    //  MAIN CONTROL SEQUENCE
    //-----------------------------------------------------------------------

    public static void main(String[] args)
    {
        // usage exits the JVM, so the return is reached only if exit fails.
        if (args.length < 1)
        {
            usage(1);
            return;
        }

        // Parse command line and create list of options.
        parseCommandLine(args);
        // The -h branch has already printed usage and exited with status 0 inside
        // parseCommandLine.
        if (s_doHelp == true)
            return;
        // An action or a name is required; for example, "-i 10" alone is rejected.
        if (s_doListing == false && s_doTable == false && s_doGrab == false &&
            s_doReset == false && s_tokenVect.size() == 0)
        {
            usage(1);
            return;
        }
        // A listing takes no names, so "-l foo" is rejected.
        if (s_doListing == true && s_tokenVect.size() != 0)
        {
            usage(1);
            return;
        }

        // Explicit addresses take precedence: when both -a and -o are given, the oracle home is
        // ignored.
        if (s_spyAddrs != null)
        {
            // Collector properties are set in DMSProperties.
            DMSProperties.setProperty(
                "oracle.dms.spy.addresses", s_spyAddrs);
        }
        else if (s_oracleHome != null)
        {
            // Set OracleHome first so the AddressBook can find the OPMN port.
            DMSProperties.setProperty(
                "oracle.ons.oraclehome", s_oracleHome);
            // The oracle home property was set just above so this lookup can use it; a port of
            // zero or less is treated as not found.
            int opmnPort = AddressBook.getOpmnRequestPort();
            if (opmnPort <= 0)
            {
                error("FLEX_NO_OPMN_PORT", new Object[] {s_oracleHome});
                System.exit(1);
                return;
            }
            String opmnHost = AddressBook.getOpmnHost();
            if (opmnHost == null || opmnHost.length() == 0)
                opmnHost = DMSUtil.getLocalHostname();

            DMSProperties.setProperty(
                "oracle.dms.spy.addresses",
                "opmn://" + opmnHost + ':' + opmnPort);
        }
        else
        {
            // Neither -a nor -o was given, so there is nothing to query.
            error("FLEX_NO_ADDRESSES");
            System.exit(1);
            return;
        }

        // Check if we should initialize the Collector.
        if (s_logfile != null && s_logfile.length() > 0)
        {
            // The logfile property is set before Collector.getLogWriter is called, so that call
            // can see it.
            DMSProperties.setProperty(
                "oracle.dms.collector.logfile", s_logfile);

            // Assign to static objects instead of local objects so we can
            // reference them from error methods. Only enable debug logging
            // if the Collector LogWriter was inited.
            s_logger = Logger.create(DMSUtil.genCompNounPath(
                "logger/logger"), DMSNLSupport.getString("COL_logger", "Collector logger"));
            // DEBUG is set only when a writer exists; otherwise the logger stays at its own level,
            // but s_logger is still non-null and enables the stack traces in the catch blocks.
            s_logWriter = Collector.getLogWriter();
            if (s_logWriter != null)
                s_logger.setLogLevel(Level.DEBUG);
        }

        // Shared by every pass; grabSpies, getPdmls and printTables remove the addresses that fail
        // from it.
        s_addressBook = Collector.getAddressBook();
        // Must run after parseCommandLine, since it reads s_tokenVect and the mode flags.
        prepareQueryString();

        //--------------------------------------------------------------------
        //  DUMP, QUERY, OR RESET
        //--------------------------------------------------------------------

        while (s_count-- > 0)
        {
            // The start time is later subtracted from the interval, so the wait covers only the
            // time this pass did not use.
            long schedulerStart = System.currentTimeMillis();

            // Create a list of address entries based on the given addresses.
            s_addressBook.discoverAddresses(true);
            // Addresses are rediscovered on each pass, so those removed after a failure can
            // return; finding none ends the loop.
            AddressEntry[] addrs = s_addressBook.getAddresses();
            if (addrs == null || addrs.length == 0)
            {
                error("FLEX_NO_ADDRESSES");
                break;
            }
            else if (s_logger != null)
            {
                // The address list is echoed only when -w logging is active.
                System.err.println(
                    "flexmon: spy addresses " + Arrays.asList(addrs));
                s_logger.log(Level.TRACE,
                    "flexmon: spy addresses " + Arrays.asList(addrs));
            }

            // Each pass begins with a blank line, a timestamp and another blank line.
            s_out.print('\n');
            s_out.println(new Date(schedulerStart));
            s_out.print('\n');

            // Precedence is dump, then reset, then table, then metrics; reset and any listing run
            // a single pass whatever -c says.
            if (s_doGrab == true)
            {
                grabSpies(addrs);
            }
            else if (s_doReset == true)
            {
                resetSpies(addrs);
                break;
            }
            else if (s_doTable == true)
            {
                if (s_doListing == true)
                {
                    printTables(addrs, true);
                    break;
                }
                printTables(addrs, false);
            }
            else
            {
                if (s_doListing == true)
                {
                    printMetrics(addrs, true);
                    break;
                }
                printMetrics(addrs, false);
            }

            // cleanup runs after every pass, before the wait.
            s_out.flush();
            s_addressBook.cleanup();
            if (s_logWriter != null)
                s_logWriter.flush();

            // Schedule next execution.
            long timeToSleep = s_interval -
                (System.currentTimeMillis() - schedulerStart);
            // With an interval of 5000 ms and a pass of 1200 ms, the wait is 3800 ms. A pass that
            // overran gets no wait, and none follows the last pass because s_count is already 0.
            if (timeToSleep > 0 && s_count > 0)
            {
                try
                {
                    // flexmonClass is resolved lazily and its monitor serves as a timed sleep;
                    // wait requires holding that monitor.
                    synchronized(flexmonClass != null ?
                        flexmonClass : (flexmonClass = classOf("flexmon")))
                    {
                        flexmonClass.wait(timeToSleep);
                    }
                }
                catch (InterruptedException ie)
                {
                    // An interruption prints the exception and ends with status 1.
                    System.err.println(ie);
                    System.exit(1);
                }
            }
        }

        s_out.flush();
        if (s_logWriter != null)
            s_logWriter.flush();
        return;
    }



    //-----------------------------------------------------------------------
    //  UTILITY METHODS
    //-----------------------------------------------------------------------

    private static void parseCommandLine(String[] args)
    {
        // Options are matched by prefix in the order tested, so "-dump" reaches the -du branch and
        // "-delimitor" the -de branch, while any other argument starting with "-r" means reset.
        try
        {
            // Arguments that match no option, such as "format=xml" or a metric path, become
            // tokens.
            for (int i = 0; i < args.length; i++)
            {
                // Options are recognized by their prefix.
                if (args[i].startsWith("-l"))
                    s_doListing = true;
                else if (args[i].startsWith("-t"))
                    s_doTable = true;
                else if (args[i].startsWith("-h"))
                {
                    s_doHelp = true;
                    usage(0);
                    return;
                }
                else if (args[i].startsWith("-c"))
                {
                    // The value is taken from the next argument. A missing argument raises
                    // ArrayIndexOutOfBoundsException and a non-number or a value above 32767
                    // raises NumberFormatException; both end in usage(1).
                    s_count = Short.parseShort(args[++i]);
                    if (s_count <= 0)
                    {
                        usage(1);
                        return;
                    }
                }
                else if (args[i].startsWith("-i"))
                {
                    // Seconds are converted to milliseconds, so "10" gives 10000. A huge value
                    // such as 3000000 overflows to -1294967296 and is rejected by the check below.
                    s_interval = Integer.parseInt(args[++i]) * 1000;
                    if (s_interval <= 0)
                    {
                        usage(1);
                        return;
                    }
                }
                else if (args[i].startsWith("-du"))
                {
                    // A -c given earlier with any value except 32767 survives; a later -c
                    // overrides the 1 set here.
                    s_doGrab = true;
                    if (s_count == Short.MAX_VALUE)
                        s_count = 1;
                }
                else if (args[i].startsWith("-r"))
                    s_doReset = true;
                else if (args[i].startsWith("-v"))
                    s_verbose = true;
                else if (args[i].startsWith("-de"))
                {
                    // Only the first character is used, so "::" gives ':'; an empty value keeps
                    // the previous delimiter.
                    String tmp = args[++i];
                    if (tmp != null && tmp.length() > 0)
                    {
                        s_delimiter = tmp.charAt(0);
                        s_delimiterString = "" + s_delimiter;
                    }
                }
                else if (args[i].startsWith("-o"))
                {
                    s_oracleHome = args[++i];
                }
                else if (args[i].startsWith("-a"))
                {
                    // Repeated options accumulate, so "-a h1 -a h2" gives "h1,h2".
                    if (s_spyAddrs == null)
                        s_spyAddrs = args[++i];
                    else
                        s_spyAddrs += "," + args[++i];
                }
                else if (args[i].startsWith("-w"))
                {
                    s_logfile = args[++i];
                }
                else
                {
                    // Duplicate tokens are dropped; first-seen order is kept.
                    if (!s_tokenVect.contains(args[i]))
                        s_tokenVect.add(args[i]);
                }
            }
        }
        catch (NumberFormatException nfe)
        {
            // usage exits, so a bad option never reaches main's checks.
            usage(1);
        }
        catch (ArrayIndexOutOfBoundsException aioobe)
        {
            usage(1);
        }
        return;
    }


    //-----------------------------------------------------------------------
    //  TABLE UTILITY METHODS
    //-----------------------------------------------------------------------

    // Display tables in sets, where each set contains tables of the
    // same name.
    private static void printTables(AddressEntry[] addrs,
        boolean doListing)
    {
        // Stays null when no names were given, so each address is asked for all of its tables.
        String[] tables = null;

        // Sort the user-specified table names.
        int numTables = s_tokenVect.size();
        if (numTables > 0)
        {
            tables = new String[numTables];
            s_tokenVect.toArray(tables);
            // Only this copy is sorted; s_tokenVect keeps the command-line order for the not-found
            // report.
            Arrays.sort(tables);
        }

        // Create a map of tables to allow grouping by table across addresses.
        TreeMap tableMap = new TreeMap();

        for (int i = 0; i < addrs.length; i++)
        {
            TableSpy tablespy = null;
            try
            {
                // Create a TableSpy for this address.
                tablespy = new TableSpy(
                    addrs[i], tables, true, !doListing);
            }
            catch (Exception e)
            {
                // An address whose TableSpy cannot be created is reported, removed from the book
                // for later passes, and skipped.
                System.err.println(addrs[i].toString(false) + ": " + e.toString());
                if (s_logger != null)
                {
                    e.printStackTrace();
                    s_logger.log(Level.NOTIFICATION,
                        "flexmon: caught ", e);
                }
                s_addressBook.removeAddress(addrs[i]);
                continue;
            }

            Viewer viewer = tablespy.getViewer();
            String[] tableArray = tables;
            // Without requested names, each address contributes its own full list of table names.
            if (tableArray == null || tableArray.length == 0)
                tableArray = viewer.getTableNames();
            Table[] tabList = viewer.getTables(
                tableArray, true, true);

            // Group the tables by table name so we can iterate across all
            // tables of a single name.
            if (tabList != null)
            {
                // Null entries are skipped. The TreeMap keys sort the output by table name, and
                // each list keeps address order.
                for (int x = 0; x < tabList.length; x++)
                {
                    if (tabList[x] == null)
                        continue;
                    String tableName = tabList[x].getName();
                    ArrayList tableSet =
                        (ArrayList)tableMap.get(tableName);
                    if (tableSet == null)
                    {
                        tableSet = new ArrayList();
                        tableMap.put(tableName, tableSet);
                    }

                    tableSet.add(tabList[x]);
                }
            }

            // The spy is closed once its tables are collected; the Table objects are printed and
            // closed afterwards.
            tablespy.close();
        }

        // Loop over the various sets that correspond to tables of
        // the same name. When listing, only the names are printed.
        for (Iterator i = tableMap.entrySet().iterator(); i.hasNext() ;)
        {
            Map.Entry entry = (Map.Entry)i.next();
            String tableName = (String)entry.getKey();
            ArrayList tableSet = (ArrayList)entry.getValue();

            // A listing prints each distinct table name once, however many addresses have it.
            if (doListing == true)
                s_out.println(tableName);
            else
            {
                // One header per name, followed by the rows from every address that has that
                // table.
                Table.printTableName(tableName, s_out);
                for (Iterator k = tableSet.iterator(); k.hasNext() ;)
                {
                    Table table =
                        (Table)k.next();

                    table.printTableRows(s_out);
                    table.close();
                }
            }
        }

        // Report any user-provided tables that were not found.
        for (Iterator i = s_tokenVect.iterator(); i.hasNext() ;)
        {
            String table = (String)i.next();
            // A requested name counts as missing only if no responding address returned a table of
            // that name.
            if (tableMap.containsKey(table) == false)
            {
                // This is not found in any table set.
                error("FLEX_INVALID_TABLE", new Object[] {table});
            }
        }

        DMSUtil.clearMapSets(tableMap);
    }



    //-----------------------------------------------------------------------
    //  DMS UTILITY METHODS
    //-----------------------------------------------------------------------

    private static void prepareQueryString()
    {
        // Dump sends only the first token. Without "format=" the raw options are appended, so
        // "name=x" becomes "name=x&format=raw&…", while "a=1&" needs no extra '&'.
        if (s_doGrab == true)
        {
            if (s_tokenVect.size() > 0)
            {
                // Ignore any additional arguments.
                s_query = (String)s_tokenVect.get(0);
                if (s_query.indexOf("format=") == -1)
                    s_query += ((s_query.length() > 0 && !s_query.endsWith("&")) ?
                        "&" : "") + RAW_QUERY;
            }
            else
            {
                s_query = RAW_QUERY;
            }
        }
        else if (s_doReset == true)
        {
            // Each token is URL-encoded as UTF-8, so with -t the token "ohs server" adds
            // "&table=ohs+server".
            s_query = RESET_QUERY;
            String qualifier = (s_doTable == true) ? "table=" : "name=";
            if (s_tokenVect.size() > 0)
            {
                for (Iterator it = s_tokenVect.iterator();
                    it.hasNext();)
                {
                    s_query += '&' + qualifier + java.net.URLEncoder.encode((String)it.next(), java.nio.charset.StandardCharsets.UTF_8);
                }
            }
        }
        else if (s_doTable == true)
        {
        }
    }


    // Dumps the output of each spy to System.out, removing the addresses
    // that could not be read.
    private static void grabSpies(AddressEntry[] addrs)
    {
        // A spy that fails is removed from the address book, so the next pass asks only the spies
        // that answered until rediscovery restores them.
        for (int i = 0; i < addrs.length; i++)
        {
            if (grabSpy(addrs[i], System.out) == false)
                s_addressBook.removeAddress(addrs[i]);
        }
    }


    // Grab spy just dumps its output to the specified OutputStream.
    private static boolean grabSpy(AddressEntry addr,
        OutputStream os)
    {
        // Echoes "address?query" on s_out before the spy's bytes.
        s_out.print(addr.toString(false));
        s_out.print('?');
        s_out.println(s_query);

        DMSConnector connector =
            DMSConnector.getConnector(addr, s_query);
        try
        {
            InputStream is = connector.connect();

            // The body is read using the connector's content length; a null buffer writes nothing
            // but still counts as success.
            byte[] buf = HttpRequest.read(is, connector.getContentLength());
            if (buf != null)
            {
                // s_out buffers over System.out, so it must be flushed first or the echo line
                // could land after the raw bytes.
                s_out.flush();
                os.write(buf);
                os.flush();
            }
        }
        catch (Exception e)
        {
            // Any failure in connecting, reading or writing is printed and logged if logging is
            // on, then reported as false.
            System.err.println(addr.toString(false) + ": " + e.toString());
            if (s_logger != null)
            {
                e.printStackTrace();
                s_logger.log(Level.NOTIFICATION,
                    "flexmon: caught ", e);
            }
            return (false);
        }
        finally
        {
            // The connector is closed on both the success and the failure path.
            connector.close();
        }

        return (true);
    }


    // Sends the reset query to each spy. The output is shown only if a
    // spy failed or in verbose mode.
    private static void resetSpies(AddressEntry[] addrs)
    {
        // Collects the raw replies of all spies; the echo lines still go straight to s_out.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        boolean success = true;
        for (int i = 0; i < addrs.length; i++)
            success &= grabSpy(addrs[i], baos);
        // Replies are shown only when some spy failed or -v was given.
        if (success == false || s_verbose == true)
        {
            try
            {
                baos.writeTo(System.out);
                System.out.flush();
            }
            catch (IOException ioe)
            {
                if (s_logger != null)
                {
                    ioe.printStackTrace();
                    s_logger.log(Level.NOTIFICATION,
                        "flexmon: caught ", ioe);
                }
            }
        }
    }


    //-----------------------------------------------------------------------
    //  PDML UTILITY METHODS
    //-----------------------------------------------------------------------

    // Display metrics grouped by host and process. A metric requested
    // by name must specify the host, the process and all of its ancestor
    // nouns as well.
    private static void printMetrics(AddressEntry[] addrs,
        boolean listing)
    {
        // Get the valid metric trees for each address: host names mapped
        // to maps of process names and their statistics elements.
        TreeMap statsMap = new TreeMap();
        // Fills a TreeMap keyed by host, so output is sorted by host name and then by process key.
        getPdmls(addrs, statsMap);

        // Loop over each host.
        for (Iterator i = statsMap.entrySet().iterator(); i.hasNext() ;)
        {
            Map.Entry entry = (Map.Entry)i.next();
            String hostName = (String)entry.getKey();
            TreeMap procMap = (TreeMap)entry.getValue();

            if (listing == true)
            {
                // A listing prints "/host/" before that host's processes, with the slash replaced
                // by the chosen delimiter.
                s_out.print(s_delimiter);
                s_out.print(hostName);
                s_out.println(s_delimiter);
            }

            // Parse the metrics for each process.
            for (Iterator j = procMap.entrySet().iterator(); j.hasNext() ;)
            {
                Map.Entry pair1 = (Map.Entry)j.next();
                String procName = (String)pair1.getKey();
                Element statsElmt = (Element)pair1.getValue();

                // Prepend the host/process names to each of the metrics.
                String prefix = s_delimiter + hostName + s_delimiter +
                    procName;
                // For host "h1" and process "p", a listing prints "/h1/p/".
                if (listing == true)
                {
                    s_out.print(prefix);
                    s_out.println(s_delimiter);
                }

                // Walk the DOM tree. All we care about is printing any
                // metric found at the current level or its children.
                NodeList nodes = statsElmt.getChildNodes();
                int nodeCount = nodes.getLength();
                // Only element children are visited; text and whitespace nodes are skipped.
                for (int k = 0; k < nodeCount; k++)
                {
                    Node node = nodes.item(k);
                    if (node instanceof Element)
                        printMetrics(prefix, (Element)node, listing);
                }
            }
        }
    }


    // The name of the caller needs to be available from the bottom
    // up so we can connect it with the user-supplied metric name.
    private static void printMetrics(String caller, Element elmt,
        boolean listing)
    {
        String name = elmt.getTagName();
        String elmtName = elmt.getAttribute("name");
        // An element without a name attribute is skipped together with its whole subtree.
        if (elmtName == null || elmtName.length() == 0)
            return;

        String qualifiedName = caller + s_delimiter + elmtName;
        // Nouns recurse with their path extended; tags other than noun and metric are ignored.
        if ("noun".equals(name) == true)
        {
            // If doing a listing, print the name.
            if (listing == true)
            {
                s_out.print(qualifiedName);
                s_out.println(s_delimiter);
            }

            // Walk the DOM tree. All we care about is printing any
            // metric found at the current level or its children.
            NodeList nodes = elmt.getChildNodes();
            int nodeCount = nodes.getLength();
            for (int k = 0; k < nodeCount; k++)
            {
                Node node = nodes.item(k);
                if (node instanceof Element)
                    printMetrics(qualifiedName, (Element)node, listing);
            }
        }
        else if ("metric".equals(name) == true)
        {
            if (listing == true)
            {
                s_out.println(qualifiedName);
            }
            else
            {
                // Compare the metric name as qualified by the PDML structure
                // to the list of requested metrics.
                for (Iterator it = s_tokenVect.iterator(); it.hasNext() ;)
                {
                    String testcase = (String)it.next();
                    // A token matches if it equals the full path, or if it ends with the delimiter
                    // and prefixes the path. So "/h1/p/n/" matches every metric under n, while
                    // "/h1/p/n" matches only a metric with exactly that path.
                    if (testcase.equals(qualifiedName) == false &&
                        (testcase.endsWith(s_delimiterString) == false ||
                        qualifiedName.startsWith(testcase) == false))
                        continue;

                    String value = null;
                    // Output is "path<TAB>value<TAB>units", for example "/h1/p/n/m\t42\tms"; an
                    // empty value still leaves its tab, and empty units add nothing.
                    String units = elmt.getAttribute("units");
                    Element valueElmt = XmlUtil.getChildByName(
                        elmt, "value");
                    if (valueElmt != null)
                        value = XmlUtil.getText(valueElmt);
                    s_out.print(qualifiedName);
                    s_out.print('\t');
                    if (value != null && value.length() > 0)
                        s_out.print(value);
                    if (units != null && units.length() > 0)
                    {
                        s_out.print('\t');
                        s_out.print(units);
                    }
                    s_out.println("");
                    // Returning after the first matching token prints a metric once, even when
                    // several tokens match it.
                    return;
                }
            }
        }

        return;
    }


    // Parse the PDML for each address into the map. The keys of the map are
    // host names, and the values are TreeMaps with process names as keys
    // and the statistics elements as values. Addresses that could not be
    // read are removed.
    private static void getPdmls(AddressEntry[] addrs,
        Map map)
    {
        // A failed address is removed from the book so later passes skip it until rediscovery
        // restores it.
        for (int i = 0; i < addrs.length; i++)
        {
            if (getPdml(addrs[i], map) == false)
                s_addressBook.removeAddress(addrs[i]);
        }
    }


    private static boolean getPdml(AddressEntry addr,
        Map map)
    {
        // Always sends the fixed PDML query, never the dump query.
        DMSConnector connector =
            DMSConnector.getConnector(addr, PDML_QUERY);
        try
        {
            InputStream is = connector.connect();

            // Create a new DocumentBuilder for each document.
            javax.xml.parsers.DocumentBuilder parser  =
                s_parserFactory.newDocumentBuilder();
            org.w3c.dom.Document   document = parser.parse(is);
            Element elmt     = document.getDocumentElement();

            // Get the PDML variables.
            int pid = Integer.parseInt(
                elmt.getAttribute("id"));
            String procName = elmt.getAttribute("name");

            // The host name may be an alternate specification such as
            // "localhost", so resolve it to identify the host.
            String hostName = elmt.getAttribute("host");
            // An unresolvable host throws UnknownHostException, which is handled like any other
            // failure.
            InetAddress[] inetAddrs = InetAddress.getAllByName(hostName);

            // Get, but don't yet parse, the statistics tree.
            Element statsElmt = XmlUtil.getChildByName(
                elmt, "statistics");
            int versionNumberCompat = DMSUtil.compareVersion(
                    elmt.getAttribute("version"),
                Reporter.VERSION_NUMS);
            // Any check that fails rejects the whole document, and the address is then removed by
            // getPdmls.
            if (versionNumberCompat < 0 || pid <= 0 || procName == null ||
                procName.length() == 0 || hostName == null ||
                hostName.length() == 0 || statsElmt == null ||
                inetAddrs == null)
            {
                // Reject documents of an older version or with missing
                // attributes.
                System.err.println(addr.toString(false) + ": " +
                    DMSNLSupport.getString(
                        "FLEX_INVLID_PDML_DOC"));
                return (false);
            }

            // Check if we already have this host as a key. This must be
            // after the pdml compatibility check, or we store nonsense PDML.
            String testcase = DMSUtil.getProcessName(procName,
                pid, addr.getGroup());
            boolean ihaveahost = false;
            // Hosts are compared by resolved address, so "localhost" and the machine's real name
            // share one entry. The first matching key wins, and a repeated process key replaces
            // the earlier statistics.
            for (Iterator i = map.entrySet().iterator(); i.hasNext() ;)
            {
                Map.Entry pair0 = (Map.Entry)i.next();
                String hostName2 = (String)pair0.getKey();

                if (DMSUtil.isSameHost(inetAddrs, hostName2) == true)
                {
                    ihaveahost = true;
                    TreeMap procMap = (TreeMap)pair0.getValue();
                    procMap.put(testcase, statsElmt);
                    break;
                }
            }
            if (ihaveahost == false)
            {
                TreeMap procMap2 = new TreeMap();
                procMap2.put(testcase, statsElmt);
                // A new host is stored under the name as the document spells it.
                map.put(hostName, procMap2);
            }
        }
        catch (Exception e)
        {
            System.err.println(addr.toString(false) + ": " + e.toString());
            if (s_logger != null)
            {
                e.printStackTrace();
                s_logger.log(Level.NOTIFICATION,
                    "flexmon: caught ", e);
            }
            return (false);
        }
        finally
        {
            connector.close();
        }

        return (true);
    }



    //-----------------------------------------------------------------------
    //  USER INTERFACE
    //-----------------------------------------------------------------------

    private static void error(String msgKey)
    {
        // Prints the localized error prefix, then the message for the key on the same line.
        System.err.print(DMSNLSupport.getString("FLEX_ERROR"));
        System.err.println(DMSNLSupport.getString(msgKey));
    }


    private static void error(String msgKey, Object[] params)
    {
        System.err.print(DMSNLSupport.getString("FLEX_ERROR"));
        System.err.println(DMSNLSupport.getMessage(msgKey, params));
    }


    /**
     * Buffered writer over System.out, using UTF-8 when the platform supports it and the default
     * encoding otherwise; it must be flushed explicitly before exit.
     */
    private static final PrintWriter s_out;
    static
    {
        PrintWriter pw = null;
        try
        {
            pw = new PrintWriter(new BufferedWriter(
                new OutputStreamWriter(System.out, "UTF-8")));
        }
        catch (UnsupportedEncodingException e)
        {
            pw = new PrintWriter(new BufferedWriter(
                new OutputStreamWriter(System.out)));
        }
        s_out = pw;
    }

    // Prints the usage and exits with the given status.
    private static void usage(int status)
    {
        // Usage text goes to standard output even on error paths.
        s_out.println("Usage: java -jar dms.jar -list [-table] [-delimitor <delimitor>]" +
            "\n                         [-oracleHome <oraclehome> |" +
            "\n                         -address <[opmn://]host[:port][path],...>]" +
            "\n       java -jar dms.jar [-interval <secs>] [-count <num>]" +
            "\n                         [-delimitor <delimitor>]" +
            "\n                         [-oracleHome <oraclehome> |" +
            "\n                          -address <[opmn://]host[:port][path],...>]" +
            "\n                         <metric> <metric> ..." +
            "\n       java -jar dms.jar -table [-interval <secs>] [-count <num>]" +
            "\n                        [-oracleHome <oraclehome> |" +
            "\n                         -address <[opmn://]host[:port][path],...>]" +
            "\n                        [<table> <table> ...]" +
            "\n       java -jar dms.jar -reset [-table] [-verbo] <metric|table> ..." +
            "\n       java -jar dms.jar -dump [-interval <secs>] [-count <num>]" +
            "\n                        [-oracleHome <oraclehome> |" +
            "\n                         -address <[opmn://]host[:port][path],...>]" +
            "\n                        [format=xml|<query>]");

        s_out.flush();
        // Exits with the given status in every case, so any statement after a call to usage is
        // normally never reached.
        System.exit(status);
        return;
    }
    /**
     * Filled lazily by main and used only as the monitor for the wait between passes.
     */
    static Class flexmonClass;

    /**
     * A ClassNotFoundException is rethrown as NoClassDefFoundError carrying the same message.
     */
    static Class classOf(String x0)
    {
        try
        {
            return Class.forName(x0);
        }
        catch (ClassNotFoundException x1)
        {
            throw new NoClassDefFoundError(x1.getMessage());
        }
    }
}
