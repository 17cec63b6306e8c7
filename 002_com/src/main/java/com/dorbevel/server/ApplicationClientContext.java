/*
 * Builds the naming environment for a client or component: createContext collects environment
 * entries, mail sessions, resource references, resource environment references and EJB references
 * into one name-to-object map and wraps it in a J2EEContext backed by the given child context. The
 * steps run in a fixed order because mail-session references are resolved by reading sessions
 * already placed in the map, and a later put replaces an earlier one with the same name. Locations
 * are resolved by JNDI lookups on the child context, by the ResourceFinder, or by an
 * ApplicationResourceFinder's EJB home references; RemoteException and NamingException become
 * InstantiationException.
 */
package com.dorbevel.server;

import com.dorbevel.naming.SubFilterContext;
import com.dorbevel.server.administration.ApplicationResourceFinder;
import com.dorbevel.server.administration.ResourceFinder;
import com.dorbevel.server.deployment.EnvironmentEntry;
import com.dorbevel.server.deployment.MailSessionInfo;
import com.dorbevel.server.deployment.ResourceEnvironmentReference;
import com.dorbevel.server.deployment.ResourceReference;
import com.dorbevel.server.ejb.DelayedHomeBinding;
import com.dorbevel.server.ejb.deployment.EJBReference;
import com.dorbevel.sql.OrionCMTDataSource;
import com.dorbevel.sql.UnshareableConnectionsDataSource;
import com.oracle.naming.J2EEContext;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBHome;
import javax.mail.Session;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class ApplicationClientContext extends SubFilterContext
{
  // The following checks for -DlookupOnDemand=true
  // When set, ejb-refs with a location are bound as the reference itself
  // instead of being looked up when the context is created.
  private static boolean delayedLookup =
      (System.getProperty("lookupOnDemand", "false")).equalsIgnoreCase("true");


  public ApplicationClientContext(Context parent,
                                  Context parentsChild)
    throws InvalidNameException
  {
    super(parent, parentsChild);
  }

  public static DelayedHomeBinding createDelayedHomeBinding(EJBReference ref, Context root)
  {
    // Uses only the reference's name, location and local flag, resolving against root; the
    // remaining arguments are passed as null.
    return new DelayedHomeBinding(null,
                                  null,
                                  ref.getName(),
                                  ref.getLocation(),
                                  null,
                                  root,
                                  ref.isLocal());
  }

  public static J2EEContext createContext(String ename,
                                          ResourceFinder finder,
                                          Context child,
                                          List environmentEntries,
                                          List resourceReferences,
                                          List resourceEnvReferences,
                                          List ejbReferences)
    throws InstantiationException
  {
    // Same as the eight-argument form with no mail sessions, so no sessions are bound before the
    // references are resolved.
    return createContext(ename, finder, child, environmentEntries, resourceReferences, resourceEnvReferences, ejbReferences, null);

  }


  public static J2EEContext createContext(String ename,
                                          ResourceFinder finder,
                                          Context child,
                                          List environmentEntries,
                                          List resourceReferences,
                                          List resourceEnvReferences,
                                          List ejbReferences,
                                          List mailSessions)
    throws InstantiationException
  {
    // create a table for environment lookups
    try
    {
      // Every step writes into this one map with names as keys, so a later step that binds the
      // same name overwrites the earlier binding.
      Map bindings = new HashMap();

      // create all environment entries
      EnvironmentEntry.initializeEnvironmentEntries(bindings, environmentEntries);


      // Mail sessions must be bound before resource references, since javax.mail.Session
      // references read them back from this map by location.
      if ( mailSessions != null )
      {
          addMailSessionEntries(bindings, mailSessions);
      }

      // resolve all resource references
      addResourceEntries(child, finder, bindings, resourceReferences);

      // all resource env references
      addResourceEnvironmentEntries(child, finder, bindings, resourceEnvReferences);

      // and finally lookup all ejb references
      addEJBReferenceEntries(child, finder, bindings, ejbReferences);

      // now return a torn-off context with this java name space
      return new J2EEContext(ename, bindings, child);
    }
    catch (RemoteException e)
    {
      // Only the remote failure is wrapped here; InstantiationException thrown by the helpers
      // passes through unchanged.
      throw new InstantiationException("Error communicating with server: "
                                       + e.getMessage());
    }
  }

  private static void addEJBReferenceEntries(Context child,
                                             ResourceFinder finder,
                                             Map bindings,
                                             List ejbReferences)
    throws InstantiationException, RemoteException
  {
    // An empty list adds nothing.
    Iterator it = ejbReferences.iterator();
    while (it.hasNext())
    {
      EJBReference ref = (EJBReference) it.next();

      // first, check what kind of lookup we shall do. If we have
      // an absolute location, we can do a delayed lookup if configured and
      // otherwise do an up-front lookup
      if (ref.getLocation() != null)
      {
        try
        {
          // An ApplicationResourceFinder supplies the binding itself, bypassing both the lookup
          // and the lookupOnDemand setting.
          if ((finder instanceof ApplicationResourceFinder))
          {
            bindings.put(ref.getName(),
                         ((ApplicationResourceFinder) finder).getEJBHomeReference(ref));
          }
          else
          {
            Object bind;
            // With lookupOnDemand the EJBReference object itself is bound and no lookup happens
            // now, so a missing home is not detected at this point.
            if (!delayedLookup)
              bind = child.lookup(ref.getLocation());
            else
              bind = ref;

            bindings.put(ref.getName(), bind);
          }
        }
        catch (NameNotFoundException e)
        {
          // NameNotFoundException is a NamingException, so this more specific handler must come
          // first to give the location-specific message.
          throw new InstantiationException("No EJBHome found at " +
                                           ref.getLocation() +
                                           " as specified by ejb-ref " + ref.getName());
        }
        catch (NamingException e)
        {
          throw new InstantiationException("Error looking up EJBHome: " + e.getMessage());
        }
      }
      else
      {
        if ((finder instanceof ApplicationResourceFinder))
        {
          bindings.put(ref.getName(),
                       ((ApplicationResourceFinder) finder).getEJBHomeReference(ref));
          continue;
        }

        try
        {
          // Without a location the finder resolves the home from the reference's name, home and
          // remote interface names, type, link and local flag; a null result means it could not,
          // and an IllegalArgumentException from it is rewrapped with its message.
          EJBHome home = finder.getEJBHome(ref.getName(),
                                  ref.getHomeName(),
                                  ref.getRemoteName(),
                                  ref.getType(),
                                  ref.getLink(),
                                  ref.isLocal()
                                  );
          if (home == null)
            throw new InstantiationException("No location specified for ejb-ref " +
                                         ref.getName());

          bindings.put(ref.getName(), home);
        }
        catch (IllegalArgumentException e)
        {
          throw new InstantiationException(e.getMessage());
        }
      }
    }
  }

  private static void addResourceEnvironmentEntries(Context child,
                                                    ResourceFinder finder,
                                                    Map bindings,
                                                    List resourceEnvReferences)
    throws InstantiationException, RemoteException
  {
    try
    {

      // Each reference is resolved by the first matching rule: explicit value, mail session, URL,
      // then a JNDI lookup.
      Iterator it = resourceEnvReferences.iterator();
      while (it.hasNext())
      {
        ResourceEnvironmentReference ref = (ResourceEnvironmentReference)
                                           it.next();
        Object val = null;
        // see if we can shortcut all this...
        if (ref.getValue() != null) {
          val = ref.getValue();
        } else {
          // Mail Session request
          String type = ref.getType();
          if ( type.equals("javax.mail.Session"))
          {
              // try to locate location
              String location = ref.getLocation();
              // The session is found by location or, failing that, by the reference's own name,
              // e.g. a null location and name "mail/Mail" reads the map key "mail/Mail", which
              // addMailSessionEntries may have filled.
              if ( location == null )
                location = ref.getName();

              if ( location != null)
              {
                  val = bindings.get(location);
              }
              if ( val == null)
              {
                  throw new InstantiationException("No Mail Session configured "+
                                                   "for the resource env " +
                                                   ref.getName());
              }
          }
          else if ( type.equals("java.net.URL")) {
            // try to locate location
            String location = ref.getLocation();
            if (location == null)
              throw new InstantiationException("No location set for URL " +
                                               "resource " +
                                               ref.getName());

            try
            {
              // The location string itself becomes the URL; no naming lookup is made.
              val = new java.net.URL(location);
            }
            catch (java.net.MalformedURLException e)
            {
              throw new InstantiationException("Invalid URL specified " +
                                               "for resource " + ref.getName()
                                               + ": " + e.getMessage());
            }
          }
          else if (val == null) {
            String loc = ref.getLocation();

            // A blank location such as "  " counts as missing and falls back to the finder's
            // location for this name and type.
            if (loc == null || loc.trim().equals(""))
            {
              loc = finder.getLocation(ref.getName(), type);
              if (loc == null) {
                throw new InstantiationException("No location specified" +
                                                 " for resource-env-ref " +
                                                 ref.getName());
              }
            }

            val = child.lookup(loc);
            if (val == null) {
              throw new InstantiationException("No javax.sql.DataSource " +
                                               "found at "
                                               + loc);
            }
          }
        }
        bindings.put(ref.getName(), val);
      } // end while
    }
    catch (NamingException e)
    {
      // Lookup failures become InstantiationException; the InstantiationExceptions thrown inside
      // the loop are not NamingExceptions and pass through as they are.
      throw new InstantiationException("Error creating context: " +
                                       e.getMessage());
    }
  }

  private static void addResourceEntries(Context child,
                                         ResourceFinder finder,
                                         Map bindings,
                                         List resourceReferences)
    throws InstantiationException, RemoteException
  {
    // Unlike resource-env references, a resource reference whose location cannot be found or
    // looked up is skipped, leaving its name unbound, and context creation goes on.
    Iterator it = resourceReferences.iterator();
    while (it.hasNext())
    {
      ResourceReference ref = (ResourceReference) it.next();
      Object val = null;

      // see if we can shortcut all this...
      if (ref.getValue() != null) {
          val = ref.getValue();
      } else {
          // Mail Session request
          String type = ref.getType();

          if ( type.equals("javax.mail.Session"))
          {
              // try to locate location
              String location = ref.getLocation();
              if ( location == null )
                location = ref.getName();

              if ( location != null)
              {
                  val = bindings.get(location);
              }

              if ( val == null)
              {
                  throw new InstantiationException("No Mail Session configured "+
                                                   "for the resource " +
                                                   ref.getName());
              }


          } else if ( type.equals("java.net.URL")) {
              // try to locate location
              String location = ref.getLocation();
              if ( location == null)
                throw new InstantiationException("No location set for URL " +
                                                 "resource "+  ref.getName());
              try
              {
                  val = new java.net.URL(location);
              } catch ( java.net.MalformedURLException e)
              {
                throw new InstantiationException("Invalid URL specified " +
                                                 "for resource " + ref.getName() +
                                                 ": " + e.getMessage() );
              }
          }


          else if (val == null)
          {
            String loc = null;

            try
            {
              // try to locate location
              loc = ref.getLocation();

              if (loc == null || loc.trim().equals(""))
              {
                // check well-known references
                if (val == null)
                   loc = finder.getLocation(ref.getName(), type);

                // else, we can not locate it.
                if (loc == null) {
                	// The skip message prints only when ApplicationServer.DEBUG is set; otherwise
                	// the reference is dropped without output.
                	if (com.dorbevel.server.ApplicationServer.DEBUG)
					System.out.println("No location specified for resource-ref " + ref.getName() + " allowing context creation to continue anyway");
                    continue;
                }
              }

              // at this point, we should have loc != null, so do a lookup for it
              if (val == null)
                val = child.lookup(loc);
			} catch (NamingException e) {
            	if (com.dorbevel.server.ApplicationServer.DEBUG) {
					System.out.println("Resource reference not found - allowing context creation to continue anyway");
					e.printStackTrace();
				}
               continue;
            }

            // A non-shareable reference to an OrionCMTDataSource gets a wrapping
            // UnshareableConnectionsDataSource bound in its place; shareable references and other
            // types are bound as looked up.
            if (!ref.isShareable() && (val instanceof com.dorbevel.sql.OrionCMTDataSource))
            {
            	val = new UnshareableConnectionsDataSource((com.dorbevel.sql.OrionCMTDataSource) val);
            	if (com.dorbevel.server.ApplicationServer.DEBUG)
            		System.out.println("Resource sharing scope is not shareable for datasource" + val);
            }

            // Reached only after a lookup; a null result stops context creation instead of being
            // skipped.
            if (val == null) {
              throw new InstantiationException("No javax.sql.DataSource " +
                                               "found at " + loc);
            }
          }
      }
      // Explicit values, mail sessions and URLs all reach here too; the binding replaces any
      // earlier entry with the same name.
      bindings.put(ref.getName(), val);
    }
  }

   /**
    * Binds each configured javax.mail.Session under its location rather than a name; two sessions
    * with the same location leave only the last, and a null location stops context creation.
    */
   private static void addMailSessionEntries( Map bindings, List mailSessions) throws InstantiationException
   {
      Iterator msIter = mailSessions.iterator();
      while (msIter.hasNext()) {
          MailSessionInfo mailSession = (MailSessionInfo) msIter.next();

          // we can not apply names -- oc4j mail sessions must always
          // bind to the location folder
          String location = mailSession.getLocation();
          if ( location == null )
          {
              throw new InstantiationException("No location set for javax.mail.Session resource");
          }

          Session ms = mailSession.getSession();

          bindings.put(location,  ms);
      }
   }
}
