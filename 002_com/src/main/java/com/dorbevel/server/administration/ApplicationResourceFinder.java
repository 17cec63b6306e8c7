/*
 * Resolves component references against one application: ejb-refs against its EJB container, and
 * resource references against its default data source and default mail session. findHome is the
 * shared lookup. An ejb-link picks a bean by name, optionally qualified by a jar path; without a
 * link, beans are matched by their interfaces, and more than one match is an error.
 * getEJBHomeReference wraps the result in a DelayedHomeBinding together with the application's
 * naming context.
 */
package com.dorbevel.server.administration;

import com.dorbevel.server.Application;
import com.dorbevel.server.DataSourceConfig;
import com.dorbevel.server.deployment.MailSessionInfo;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.DelayedHomeBinding;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.EJBReference;

import java.util.Collection;

import javax.ejb.EJBHome;

/**
 * Resolves references against an application: ejb-refs to the beans of the application (by
 * ejb-link or by interfaces), resource references to its default data source and mail session.
 */
public class ApplicationResourceFinder implements ResourceFinder
{
  private final Application application;

  public ApplicationResourceFinder(Application application)
  {
    this.application = application;
  }

  private AbstractEJBHome findHome(String name, String homeName, String remoteName, String link, boolean local)
  {
    EJBContainer container = application.getEJBContainer();
    // An application without an EJB container resolves no ejb-refs.
    if (container == null) return null;
    if (link != null)
    {
      // A link has the form "jar#bean" or just a bean name. For example,
      // "../ejbs/orders.jar#Order" gives jar "orders.jar" and bean "Order".
      int index = link.indexOf('#');
      if (index < 0) return container.getHomeInstance(link, local, false);
      String jar = link.substring(0, index);
      // lastIndexOf returns -1 when there is no '/', so adding 1 keeps the whole jar name.
      return container.getHome(jar.substring(jar.lastIndexOf('/') + 1), link.substring(index + 1), local);
    }
    // Local references are matched on the local-home and local interface positions, remote ones on
    // the home and remote positions.
    Collection beans = local ? container.getBeansByInterface(null, null, homeName, remoteName, true)
                             : container.getBeansByInterface(homeName, remoteName, null, null, true);
    // More than one matching bean throws rather than picking one.
    if (beans.size() > 1) throw new IllegalArgumentException("ejb-ref " + name + " is ambiguous, several beans implement " + homeName);
    // When no bean implements the interfaces, the result is null.
    return beans.isEmpty() ? null : container.getHomeInstance(((BeanDescriptor) beans.iterator().next()).getName(), local, false);
  }

  public EJBHome getEJBHome(String name, String homeName, String remoteName, String type, String link, boolean local)
  {
    Object home = findHome(name, homeName, remoteName, link, local);
    // A home that is not an EJBHome, such as a local home, yields null here.
    return home instanceof EJBHome ? (EJBHome) home : null;
  }

  /** The binding of an ejb-ref: its home, or a lookup of its location when first used. */
  public Object getEJBHomeReference(EJBReference ref)
  {
    // When the reference names a location, no search is made and the home passed on is null.
    AbstractEJBHome home = ref.getLocation() != null ? null : findHome(ref.getName(), ref.getHomeName(), ref.getRemoteName(), ref.getLink(), ref.isLocal());
    return new DelayedHomeBinding(home, null, ref.getName(), ref.getLocation(), null, application.getContext(), ref.isLocal());
  }

  public String getLocation(String name, String type)
  {
    // The type must match the interface name exactly; any other type gets no default location.
    if ("javax.sql.DataSource".equals(type))
    {
      DataSourceConfig config = application.getDefaultUserDataSourceConfig();
      return config == null ? null : config.getLocation();
    }
    if ("javax.mail.Session".equals(type))
    {
      MailSessionInfo session = application.getConfig().getDefaultMailSession(true);
      return session == null ? null : session.getLocation();
    }
    return null;
  }
}
