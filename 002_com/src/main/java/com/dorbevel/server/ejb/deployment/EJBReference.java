/*
 * Holds one EJB reference read from an ejb-ref or ejb-local-ref element, or an ejb-entity-ref in
 * the subclass. The constructor passes each child element through parseNode and then validates the
 * required values. The local flag decides which tag names are accepted and written: local-home and
 * local fill the same home and remote fields that home and remote fill for remote references.
 * writeXML writes the standard element, while writeOrionXML and parseOrionXML handle only the name
 * and location mapping. Several setters fire property change events, and compareTo orders
 * references for sorting.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EJBReference
  extends AbstractDescribable
  implements XMLizable,Comparable,Cloneable
{
  /**
   * Comment and ID nodes are skipped. The checks then run in this order: home, name, home equal to
   * remote, type, empty link. A missing ejb-link is accepted, but an empty one throws.
   */
  public EJBReference(Node node,boolean local)
    throws java.lang.InstantiationException
  {
    this.local=local;

    NodeList nl=node.getChildNodes();

    for(int i=0;i<nl.getLength();i++)
    {
      Node refNode=nl.item(i);

      String name=refNode.getNodeName();

      if(!XMLUtils.isCommentOrID(name))
        parseNode(name,refNode);
    }


    if(home==null)
    {
      throw new InvalidEJBAssemblyException("home tag is missing from ejb-ref tag",null);
    }

    if(getName()==null)
    {
      throw new InvalidEJBAssemblyException("ejb-ref tag is missing ejb-ref-name tag",null);
    }

    // home is non-null at this point, and home.equals(null) is false, so a reference without a
    // remote or local tag passes this check.
    if(home.equals(remote))
    {
      throw new InvalidEJBAssemblyException("ejb-ref tag '"+getName()+"' had equal home and remote tag values (is impossible)",null);
    }
    
    if(type==null)
    {
      throw new InvalidEJBAssemblyException("ejb-ref-type tag is missing from ejb-ref tag '"+getName()+"'",null);

    }

    if(link!=null)
    {
      if(link.equals(""))
        throw new InvalidEJBAssemblyException("ejb-link defined with missing (empty) value for ejb-ref '"+getName()+"'",null);
    }


  }

  /**
   * Each recognised tag overwrites its field, so a repeated tag keeps its last value. Any unknown
   * tag throws, and subclasses override this method to accept extra tags.
   */
  protected void parseNode(String name,Node refNode)
    throws java.lang.InstantiationException
  {
    if(name.equals("description"))
    {
      setDescription(XMLUtils.getStringValue(refNode));
    }
    else if(name.equals("ejb-ref-name"))
      setName(XMLUtils.getStringValue(refNode));
    else if(name.equals("ejb-ref-type"))
    {
      String typeName=XMLUtils.getStringValue(refNode);

      // Only the exact strings Entity and Session are accepted; the stored value is interned.
      if((typeName.equals("Entity"))||(typeName.equals("Session")))
        type=typeName.intern();
      else
        throw new InvalidEJBAssemblyException("Illegal ejb-ref-type value, ("+typeName+") legal values are Entity and Session",null);

    }
    else if(name.equals("home"))
    {
      // A remote reference may use home and remote, and a local reference may use only local-home
      // and local; both pairs fill the same two fields.
      if(local)
        throw new InvalidEJBAssemblyException("'home' is not a valid subtag for an ejb-local-ref, use 'local-home' instead",null);
      home=XMLUtils.getStringValue(refNode);
    }
    else if(name.equals("remote"))
    {
      if(local)
        throw new InvalidEJBAssemblyException("'remote' is not a valid subtag for an ejb-local-ref, use 'local' instead",null);
      remote=XMLUtils.getStringValue(refNode);
    }
    else if(name.equals("local-home"))
    {
      if(!local)
        throw new InvalidEJBAssemblyException("'local-home' is not a valid subtag for an ejb-ref, use 'home' instead or switch to using an ejb-local-ref if you want a local reference",null);

      home=XMLUtils.getStringValue(refNode);
    }
    else if(name.equals("local"))
    {
      if(!local)
        throw new InvalidEJBAssemblyException("'local' is not a valid subtag for an ejb-ref, use 'remote' instead or switch to using an ejb-local-ref if you want a local reference",null);

      remote=XMLUtils.getStringValue(refNode);
    }
    else if(name.equals("ejb-link"))
    {
      link=XMLUtils.getStringValue(refNode);
    }
    else
    {
      throw new InvalidEJBAssemblyException("Unknown ejb-reference subtag: "+name,null);

    }

  }

  /**
   * Fires remoteName with the old and new values.
   */
  public void setRemoteName(String remote)
  {
    String oldRemote=this.remote;
    this.remote=remote;
    firePropertyChangeEvent("remoteName",oldRemote,remote);
  }

  public void setHomeName(String home)
  {
    String oldHome=this.home;
    this.home=home;
    firePropertyChangeEvent("homeName",oldHome,home);
  }

  public String getLink()
  {
    return link;
  }

  /**
   * This event always reports null as the old value.
   */
  public void setType(String type)
  {
    this.type=type;

    firePropertyChangeEvent("type",null,type);
  }

  public void setEJBLink(String link)
  {
    String oldLink=this.link;
    this.link=link;

    firePropertyChangeEvent("link",oldLink,link);
  }

  /**
   * Writes a self-closing ejb-ref-mapping element and leaves out the name or location attribute
   * when it is null.
   */
  public void writeOrionXML(PrintWriter pw,String indent)
  {
    pw.print(indent+"<ejb-ref-mapping");

    if(getName()!=null)
      pw.print(" name=\""+XMLUtils.encode(getName())+"\"");
    if(location!=null)
      pw.print(" location=\""+XMLUtils.encode(location)+"\"");

    pw.println(" />");

  }

  public void parseOrionXML(Node node)
    throws java.lang.InstantiationException
  {
    location=XMLUtils.getNodeAttribute(node,"location");
  }

  /**
   * An entity reference always uses ejb-entity-ref, whatever its local flag. It writes
   * remote-ejb-name in place of ejb-ref-name. The type value is written without encoding, and the
   * local flag picks the home and remote tag names.
   */
  public void writeXML(PrintWriter pw,String indent)
  {
    if(this instanceof EJBEntityReference)
    {
      pw.println(indent+"<ejb-entity-ref>");
    }
    else if(local)
    {
      pw.println(indent+"<ejb-local-ref>");
    }
    else
      pw.println(indent+"<ejb-ref>");

    if(getDescription()!=null)
    {
      pw.println(indent+"\t<description>"+XMLUtils.encode(getDescription())+"</description>");

    }

    if(this instanceof EJBEntityReference)
    {
      EJBEntityReference er=(EJBEntityReference)this;

      if(er.getRemoteEJBName()!=null)
        pw.println(indent+"\t<remote-ejb-name>"+XMLUtils.encode(er.getRemoteEJBName())+"</remote-ejb-name>");

    }

    if((getName()!=null) && (!(this instanceof EJBEntityReference)))
      pw.println(indent+"\t<ejb-ref-name>"+XMLUtils.encode(getName())+"</ejb-ref-name>");

    pw.println(indent+"\t<ejb-ref-type>"+type+"</ejb-ref-type>");

    if(home!=null)
      pw.println(indent+(local?"\t<local-home>":"\t<home>")+XMLUtils.encode(home)+(local?"</local-home>":"</home>"));
    if(remote!=null)
      pw.println(indent+(local?"\t<local>":"\t<remote>")+XMLUtils.encode(remote)+(local?"</local>":"</remote>"));
    if(link!=null)
      pw.println(indent+"\t<ejb-link>"+XMLUtils.encode(link)+"</ejb-link>");

    if(this instanceof EJBEntityReference)
    {
      pw.println(indent+"</ejb-entity-ref>");
    }
    else if(local)
    {
      pw.println(indent+"</ejb-local-ref>");
    }
    else
      pw.println(indent+"</ejb-ref>");


  }

  public String getLocation()
  {
    return location;
  }


  /**
   * When the link contains '#', the location becomes the text before '#' followed by '_' and the
   * value. For example, link "app.jar#Account" with value "Foo" gives "app.jar_Foo". Otherwise,
   * including when there is no link, the value is stored as given.
   */
  public void setLocation(String value)
  {
    int ps=-1;

    if(link != null)
      ps = link.indexOf('#');

    if(ps==-1)
      this.location=value;
    else
    {
      this.location=link.substring(0,ps)+'_'+value;
    }

  }

  public String getRemoteName()
  {
    return remote;
  }

  public String getHomeName()
  {
    return home;
  }

  public String getEJBLink()
  {
    return link;
  }

  public String getType()
  {
    return type;
  }

  public boolean isLocal()
  {
    return local;
  }

  public void setLocal(boolean value)
  {
    local=value;
  }


  protected String home,remote,type,link,location;
  protected boolean local;

  /**
   * Builds a reference without XML and without validation; home, remote, type, link and location
   * stay null until set.
   */
  public EJBReference(String name, boolean local)
  {
    this.local = local;
    setName(name);
  }

  /**
   * Remote references sort before local ones, then by name. For example, a remote "b" sorts before
   * a local "a". An object that is not an EJBReference compares as less.
   */
  public int compareTo(Object o)
  {
      if(!(o instanceof EJBReference))
          return -1;

      EJBReference other = (EJBReference)o;

      if( other.local && !local ) return -1;
      if( !other.local && local ) return 1;

      return getName().compareTo(other.getName());
  }

    /**
     * Copies the name, local flag, home, remote, type, link and location into a new EJBReference.
     */
    public Object clone()
    {
        EJBReference r = new EJBReference(getName(),isLocal());
        r.home = home;
        r.remote = remote;
        r.type = type;
        r.link = link;
        r.location = location;
        return r;
    }
    
    /**
     * Prints remote, home, type and link in that order; null fields print as "null".
     */
    public String toString()
    {
        return new StringBuffer("[ejb-ref: ")
                    .append(remote).append(", ")
                    .append(home).append(", ")
                    .append(type).append(", ")
                    .append(link).append("]")
                    .toString();
    }
    
}
