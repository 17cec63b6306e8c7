/*
 * Holds the current values of the named properties declared by a ConfigBeanDescriptor, along with
 * per-name dirty and frozen marks, and notifies listeners around each change. The constructor
 * fills the value map from each declared property's initial value. It then builds one child
 * ConfigBean for every ConfigBeanDescriptor extension and registers it through extend. Public
 * reads and writes go by name through the AccessorMapper to a ConfigBeanProperty, which is handed
 * this bean, while the package-private updateValue, retrieveValue, setFrozen and getFrozen work
 * directly on the shared map and sets. The numbered get and set pairs reach properties by position
 * in the mapper instead of by name.
 */
package com.ixnovia.xedutil.eggs;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class
	ConfigBean
	extends DefaultExtendable
	implements Cloneable
{
		private static final long serialVersionUID = 1L;

		/**
		 * Listener containers are transient, and Java deserialization does not run their field
		 * initializers, so without these two assignments a deserialized bean would hold null
		 * containers and the first add or fire would fail. Registered listeners are therefore
		 * never carried across serialization.
		 */
		private void readObject( ObjectInputStream in )
			throws IOException, ClassNotFoundException
			{
				// Restores the non-transient state first: id, the value map, the dirty and frozen
				// sets, the mapper and both flags.
				in.defaultReadObject();
				listeners = new ArrayList();
				singlePropListeners = new HashMap();
			}

	/**
	 * May be null, since the one-argument constructor passes null; child beans built for
	 * extensions get their extension name as id.
	 */
	private String id;


	/**
	 * Keyed by property name and filled with every declared property, so a key exists even when
	 * its initial value is null; later written by updateValue and copyProperties.
	 */
	private final Map<String,Object> properties = new HashMap();
	/**
	 * Names whose value changed since the last cleanProperty call for that name; only updateValue
	 * adds to it and only cleanProperty removes from it.
	 */
	private final Set<String> dirties = new HashSet();
	/**
	 * Names of frozen properties, changed one at a time through setFrozen and replaced wholesale
	 * by adopt.
	 */
	private final Set frozenProps = new HashSet();
	/**
	 * Resolves names and positions to ConfigBeanProperty objects and keeps the descriptor that
	 * getDescriptor returns.
	 */
	private final AccessorMapper mapper;

	/**
	 * When false, fireBeanChanged, firePropertyChanged and fireFrozenStatus return at once; values
	 * and frozen marks still change, only notification is skipped, and skipped events are not
	 * replayed later.
	 */
	private boolean fireAllowed = true;
	/**
	 * Stored and returned only; no code in this class reads it to block reads or writes.
	 */
	private boolean valid = true;

	/**
	 * Whole-bean listeners, notified for every property; a listener added twice is called twice
	 * per event.
	 */
	private transient ArrayList listeners = new ArrayList();
	/**
	 * Maps a property name to a List of listeners for that property alone; a list is created on
	 * first add and dropped once it empties.
	 */
	private transient Map singlePropListeners = new HashMap();


	public
		ConfigBean( ConfigBeanDescriptor descriptor )
		{ this( descriptor, null ); }

	/**
	 * The descriptor must be non-null because getPropertyInfos and the extension lookups are
	 * called on it directly; values are filled first, then the child beans are built.
	 */
	public
		ConfigBean( ConfigBeanDescriptor descriptor, String id )
		{
			this.id = id;
			mapper = new AccessorMapper(descriptor);
			// The loop preserves the descriptor's array order only for insertion; the map itself
			// is a HashMap, so iteration over properties later follows no declared order.
			for( int i= 0; i<descriptor.getPropertyInfos().length; i++ )
			{
				ConfigBeanProperty configBeanProperty
					= descriptor.getPropertyInfos()[i];
				properties.put(
					configBeanProperty.getName(),
					configBeanProperty.getInitialValue()
					);
			}

			// for each declared ConfigBeanDescriptor, create the
			// ConfigBean that correspond to that beanDescriptor:
			{
				Collection extDesciptors
					= descriptor.getExtensionInstanceNames( ConfigBeanDescriptor.class.getName() );
				Iterator iterator = extDesciptors.iterator();
				while( iterator.hasNext() )
				{
					String extDescName
						= (String)iterator.next();
					ConfigBeanDescriptor extDesc
						= (ConfigBeanDescriptor)descriptor.getExtension( ConfigBeanDescriptor.class.getName(), extDescName );
					// The recursive call builds the child's own properties and its own extensions,
					// so an extension descriptor with further extensions yields a nested tree of
					// beans; extend files each child under this class's name and the extension
					// name.
					ConfigBean extBean
						= new ConfigBean(extDesc,extDescName);
					extend( ConfigBean.class.getName(), extDescName, extBean );
				}
			}
		}



	public String
		getId()
		{ return id; }

	public void
		setId( String id )
		{ this.id = id; }

	public ConfigBeanDescriptor
		getDescriptor()
		{ return mapper.getDescriptor(); }

	public AccessorMapper
		getMapper()
		{ return mapper; }

	public void
		setValid( boolean valid )
		{ this.valid = valid; }

	public boolean
		isValid()
		{ return valid;  }



	/**
	 * Only the map is copied: the value objects are shared, so changing a mutable value through
	 * the returned map changes it inside the bean too, while put or remove on the copy leave the
	 * bean untouched.
	 */
	public Map
		getMap()
			/**
			 * @return an HashMap with the values of the properties, from
			 * property names, as keys, to  values , as values.
			 */
			{ return new HashMap(properties); } // defensive copy


	public boolean
		isFireAllowed()
		{ return fireAllowed; }

	public void
		setFireAllowed( boolean fire )
		{ fireAllowed = fire; }


		/**
		 * Calls freeze on each declared property in descriptor order, handing it this bean; names
		 * held in the value map but absent from the descriptor are not touched.
		 */
		public void
			freezeAll( )
			{
				ConfigBeanProperty[] props
					= getDescriptor().getPropertyInfos();
				for( int i=0; i<props.length; i++ )
				{
					ConfigBeanProperty prop = props[i];
					prop.freeze( this );
				}
			}

		/**
		 * Counterpart of freezeAll, calling unfreeze on every declared property in the same order.
		 */
		public void
			unfreezeAll( )
			{
				ConfigBeanProperty[] props
					= getDescriptor().getPropertyInfos();
				for( int i=0; i<props.length; i++ )
				{
					ConfigBeanProperty prop = props[i];
					prop.unfreeze( this );
				}
			}

	/**
	 * Copies only names held by both beans: names only in the source are ignored and names only
	 * here keep their values, so with a and b here and b and c in the source, only b is
	 * overwritten. Writes go straight to the map, bypassing updateValue, so no listener is called
	 * and no name is marked dirty.
	 */
	public void
		copyProperties( ConfigBean bean )
		throws IllegalArgumentException
		{
			{
				// Replacing the value of an existing key is not a structural change to the
				// HashMap, which is why put is allowed while iterating its keySet.
				for( String propName : properties.keySet() )
						if( bean.properties.containsKey( propName ) )
							properties.put(
								propName,
								bean.properties.get( propName )
								);
			}
		}

		/**
		 * Copies values as copyProperties does, then makes the frozen set match the source's; id,
		 * dirty marks, listeners, flags and child beans stay as they were, and no frozen-status
		 * event is fired.
		 */
		public void
			adopt( ConfigBean bean )
			throws IllegalArgumentException
			{
				copyProperties( bean );
				// must also copy status, such as frozen ones!
				frozenProps.clear();
				// Because of the clear above, a name frozen here but not in the source ends up
				// unfrozen.
				frozenProps.addAll( bean.frozenProps );
			}

		/**
		 * Builds a fresh bean from the same descriptor and id instead of copying fields, so the
		 * clone gets empty listener containers, an empty dirty set, valid and fireAllowed set to
		 * true, and child beans created anew with initial values; only this bean's own values and
		 * frozen marks come across through adopt.
		 */
		public ConfigBean
			clone( )
			{
				ConfigBean cloned
					= new ConfigBean( getDescriptor(), getId() );
				cloned.adopt(this);

				return cloned;
			}



	/**
		<P>	Allows listening to the property changes that affect to the whole bean.
	 */
	public void
		addPropertyChangeListener( PropertyChangeListener listener )
		{ listeners.add( listener ); }

	/**
	 * Removes the first occurrence from the whole-bean list only; per-property registrations of
	 * the same listener stay in place.
	 */
	public void
		removePropertyChangeListener( PropertyChangeListener listener )
		{ listeners.remove( listener ); }

	/**
	 * Drops one registration for the property's name and discards the list once empty, so
	 * singlePropListeners never keeps empty lists; removing a listener that was never added does
	 * nothing.
	 */
	void
		removePropertyChangeListener( PropertyChangeListener listener, final ConfigBeanProperty prop )
		{
			List lst = (List)singlePropListeners.get(prop.getName());
			if( lst == null )
				return;
			lst.remove( listener );
			if( lst.isEmpty() )
				singlePropListeners.remove(prop.getName());
		}

	/**
	 * Registrations are keyed by property name, so two ConfigBeanProperty objects with the same
	 * name share one list.
	 */
	void
		addPropertyChangeListener( PropertyChangeListener listener, final ConfigBeanProperty prop )
		{
			List lst = (List)singlePropListeners.get(prop.getName());
			if( lst == null )
				singlePropListeners.put(
					prop.getName(),
					lst = new ArrayList()
					);
			lst.add( listener );
		}

	/**
	 * Calls beanChanged on whole-bean listeners only; per-property listeners get no bean-level
	 * event. The size is re-read on each pass, so a listener added during dispatch is called in
	 * the same pass.
	 */
	public void
		fireBeanChanged()
		{
			if( !fireAllowed )
				return;

			for( int i=0; i<listeners.size(); i++ )
			{
				PropertyChangeListener listener
					= (PropertyChangeListener)listeners.get(i);
				listener.beanChanged( this );
			}
		}

	/**
	 * Whole-bean listeners are notified before the per-property listeners of propName; before
	 * selects beforePropertyChanged or afterPropertyChanged, and each call gets the
	 * ConfigBeanProperty looked up by name through the mapper.
	 */
	protected void
		firePropertyChanged(
			String propName, Object oldVal, Object newVal, boolean before
		) {
			if( !fireAllowed )
				return;
			for( int i=0; i<listeners.size(); i++ )
			{
				PropertyChangeListener listener
					= (PropertyChangeListener)listeners.get(i);
				if( before )
					listener.beforePropertyChanged(
						this,
						mapper.getBeanProperty(propName),
						oldVal,
						newVal
						);
				else listener.afterPropertyChanged(
						this,
						mapper.getBeanProperty(propName),
						oldVal,
						newVal
						);
			}
			// No per-property registrations for this name, so only the whole-bean pass runs.
			List lst = (List)singlePropListeners.get(propName);
			if( lst == null )
				return;
			for( int i=0; i<lst.size(); i++ )
			{
				PropertyChangeListener listener
					= (PropertyChangeListener)lst.get(i);
				if( before )
					listener.beforePropertyChanged(
						this,
						mapper.getBeanProperty(propName),
						oldVal,
						newVal
						);
				else listener.afterPropertyChanged(
						this,
						mapper.getBeanProperty(propName),
						oldVal,
						newVal
						);
			}
		}

	/**
	 * Same two-pass order as firePropertyChanged, carrying the new frozen state instead of values.
	 */
	protected void
		fireFrozenStatus( String propName, boolean oldValue, boolean isFrozen )
		{
			if( !fireAllowed )
				return;
			// No event when nothing flipped, for example freezing an already frozen property gives
			// oldValue true and isFrozen true.
			if( oldValue == isFrozen )
				return;
			for( int i=0; i<listeners.size(); i++ )
			{
				PropertyChangeListener listener
					= (PropertyChangeListener)listeners.get(i);
				listener.propertyFrozenStatusSet(
					this,
					mapper.getBeanProperty(propName),
					isFrozen
					);
			}
			List lst = (List)singlePropListeners.get(propName);
			if( lst == null )
				return;
			for( int i=0; i<lst.size(); i++ )
			{
				PropertyChangeListener listener
					= (PropertyChangeListener)lst.get(i);
				listener.propertyFrozenStatusSet(
					this,
					mapper.getBeanProperty(propName),
					isFrozen
					);
			}
		}

	/**
	 * Marks the name dirty if the value changed, fires the before event, stores the value, then
	 * fires the after event, so before-listeners still find the old value in the map and
	 * after-listeners find the new one. Both events fire even when the value is unchanged.
	 */
	void
		updateValue( final ConfigBeanProperty property, Object value )
		{
			final String name = property.getName();
			Object oldVal = retrieveValue( property, name );
			// A name is marked only when the references differ and at least one non-null side's
			// equals rejects the other: null to null, or a string to an equal string, leaves no
			// mark; null to a value, or a value to null, adds one. The mark stays until
			// cleanProperty, even if the old value is later put back.
			if(
					oldVal != value
				&& (
						(oldVal != null && !oldVal.equals(value))
					||(value != null && !value.equals(oldVal))
					)
				)
				dirties.add( name );
			firePropertyChanged( name, oldVal, value, true );
			// A name with no entry yet is added here, so the map can hold names beyond the
			// declared properties.
			properties.put( name, value );
			firePropertyChanged( name, oldVal, value, false );
		}

	/**
	 * Clears the dirty mark for one name; a name that is not marked is ignored.
	 */
	void
		cleanProperty( final String name )
		{ dirties.remove( name ); }

	boolean
		isDirty( final String name )
		{ return dirties.contains( name); }

	/**
	 * The property argument is not used; the value comes from the map by name, and a name with no
	 * entry yields null just like a stored null.
	 */
	Object
		retrieveValue( final ConfigBeanProperty property, String name )
		{ return properties.get( name );  }

	void
		setFrozen( final String name, boolean frozen )
		{
			// Captured before the set changes so fireFrozenStatus can suppress the event when the
			// state stays the same.
			boolean oldValue = getFrozen(name);
			if( frozen )
				frozenProps.add(name);
			else frozenProps.remove(name);
			fireFrozenStatus( name, oldValue, frozen );
		}

	boolean
		getFrozen( final String name )
		{ return frozenProps.contains(name); }

	/**
	 * Reads through the property object for the name, not the map, so ConfigBeanProperty decides
	 * how the value is produced.
	 */
	public Object
		getValue( final String name )
		{ return mapper.getBeanProperty(name).getValue(this); }


	public void
		setValue( final String name, final Object value )
		throws InvalidPropertyValueException
		{
			// An unknown name is rejected with UnknownPropertyException before any property code
			// runs; otherwise ConfigBeanProperty performs the write with this bean passed in.
			final ConfigBeanProperty prop = mapper.getBeanProperty( name );
			if( prop == null )
				throw new UnknownPropertyException(name);
			prop.setValue( this, value );
		}

	public String
		toString()
		{
			// A bean without an id prints as "null of" followed by the descriptor name, since
			// string concatenation renders null that way.
			return
				getId()
				+ " of "
				+getDescriptor().getName()
				;
		}

		/**
		 * Starts from the descriptor's hash and XORs in one term per declared property: name hash
		 * plus 37 times value hash, or the name hash alone for a null value. XOR makes the result
		 * independent of property order; child beans and frozen or dirty marks do not enter it.
		 * For example, name hash 10 with value hash 2 contributes 10 + 74 = 84.
		 */
		public long
			getConsistencyHash(  )
			{
				int hash = getDescriptor().hashCode();
				ConfigBeanProperty[] props
					= getDescriptor().getPropertyInfos();

				for( int i=0; i<props.length; i++ )
				{
					ConfigBeanProperty prop = props[i];
					// Read through each property's getValue, the same path the public getValue
					// takes, not from the map directly.
					Object value
						= prop.getValue(this);
					int pHash;
					if( value != null )
						pHash = prop.getName().hashCode()  + 37*value.hashCode();
					else pHash = prop.getName().hashCode();

					hash ^=  pHash;
				}
				// Arithmetic above is int and wraps on overflow; the int is widened to long with
				// sign extension, so the upper 32 bits all copy bit 31.
				return hash;
			}
			
    /**
     * Each setN and getN pair resolves the name at position N through the mapper and then calls
     * setValue or getValue, so behaviour matches a call by that name; what an index past the
     * declared property count does depends on getPropertyName.
     */
    public void set0(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(0),(Object)param); }
    public Object get0() { return getValue(mapper.getPropertyName(0)); }
    
    public void set1(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(1),(Object)param); }
    public Object get1() { return getValue(mapper.getPropertyName(1)); }
    
    public void set2(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(2),(Object)param); }
    public Object get2() { return getValue(mapper.getPropertyName(2)); }
    
    public void set3(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(3),(Object)param); }
    public Object get3() { return getValue(mapper.getPropertyName(3)); }
    
    public void set4(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(4),(Object)param); }
    public Object get4() { return getValue(mapper.getPropertyName(4)); }
    
    public void set5(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(5),(Object)param); }
    public Object get5() { return getValue(mapper.getPropertyName(5)); }
    
    public void set6(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(6),(Object)param); }
    public Object get6() { return getValue(mapper.getPropertyName(6)); }
    
    public void set7(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(7),(Object)param); }
    public Object get7() { return getValue(mapper.getPropertyName(7)); }
    
    public void set8(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(8),(Object)param); }
    public Object get8() { return getValue(mapper.getPropertyName(8)); }
    
    public void set9(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(9),(Object)param); }
    public Object get9() { return getValue(mapper.getPropertyName(9)); }
    
    /**
     * From here the indices reach two digits; the pattern is unchanged, one position per pair.
     */
    public void set10(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(10),(Object)param); }
    public Object get10() { return getValue(mapper.getPropertyName(10)); }
    
    public void set11(Object param) throws InvalidPropertyValueException {setValue(mapper.getPropertyName(11),(Object)param); }
    public Object get11() { return getValue(mapper.getPropertyName(11)); }
    
    public void set12(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(12),(Object)param); }
    public Object get12() { return getValue(mapper.getPropertyName(12)); }
    
    public void set13(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(13),(Object)param); }
    public Object get13() { return getValue(mapper.getPropertyName(13)); }
    
    public void set14(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(14),(Object)param); }
    public Object get14() { return getValue(mapper.getPropertyName(14)); }
    
    public void set15(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(15),(Object)param); }
    public Object get15() { return getValue(mapper.getPropertyName(15)); }
    
    public void set16(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(16),(Object)param); }
    public Object get16() { return getValue(mapper.getPropertyName(16)); }
    
    public void set17(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(17),(Object)param); }
    public Object get17() { return getValue(mapper.getPropertyName(17)); }
    
    public void set18(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(18),(Object)param); }
    public Object get18() { return getValue(mapper.getPropertyName(18)); }
    
    public void set19(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(19),(Object)param); }
    public Object get19() { return getValue(mapper.getPropertyName(19)); }
    
    public void set20(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(20),(Object)param); }
    public Object get20() { return getValue(mapper.getPropertyName(20)); }
    
    public void set21(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(21),(Object)param); }
    public Object get21() { return getValue(mapper.getPropertyName(21)); }
    
    public void set22(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(22),(Object)param); }
    public Object get22() { return getValue(mapper.getPropertyName(22)); }
    
    public void set23(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(23),(Object)param); }
    public Object get23() { return getValue(mapper.getPropertyName(23)); }
    
    public void set24(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(24),(Object)param); }
    public Object get24() { return getValue(mapper.getPropertyName(24)); }
    
    public void set25(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(25),(Object)param); }
    public Object get25() { return getValue(mapper.getPropertyName(25)); }
    
    public void set26(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(26),(Object)param); }
    public Object get26() { return getValue(mapper.getPropertyName(26)); }
    
    public void set27(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(27),(Object)param); }
    public Object get27() { return getValue(mapper.getPropertyName(27)); }
    
    public void set28(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(28),(Object)param); }
    public Object get28() { return getValue(mapper.getPropertyName(28)); }
    
    public void set29(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(29),(Object)param); }
    public Object get29() { return getValue(mapper.getPropertyName(29)); }
    
    public void set30(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(30),(Object)param); }
    public Object get30() { return getValue(mapper.getPropertyName(30)); }
    
    public void set31(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(31),(Object)param); }
    public Object get31() { return getValue(mapper.getPropertyName(31)); }
    
    public void set32(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(32),(Object)param); }
    public Object get32() { return getValue(mapper.getPropertyName(32)); }
    
    public void set33(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(33),(Object)param); }
    public Object get33() { return getValue(mapper.getPropertyName(33)); }
    
    public void set34(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(34),(Object)param); }
    public Object get34() { return getValue(mapper.getPropertyName(34)); }
    
    public void set35(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(35),(Object)param); }
    public Object get35() { return getValue(mapper.getPropertyName(35)); }
    
    public void set36(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(36),(Object)param); }
    public Object get36() { return getValue(mapper.getPropertyName(36)); }
    
    public void set37(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(37),(Object)param); }
    public Object get37() { return getValue(mapper.getPropertyName(37)); }
    
    public void set38(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(38),(Object)param); }
    public Object get38() { return getValue(mapper.getPropertyName(38)); }
    
    public void set39(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(39),(Object)param); }
    public Object get39() { return getValue(mapper.getPropertyName(39)); }
    
    public void set40(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(40),(Object)param); }
    public Object get40() { return getValue(mapper.getPropertyName(40)); }
    
    public void set41(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(41),(Object)param); }
    public Object get41() { return getValue(mapper.getPropertyName(41)); }
    
    public void set42(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(42),(Object)param); }
    public Object get42() { return getValue(mapper.getPropertyName(42)); }
    
    public void set43(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(43),(Object)param); }
    public Object get43() { return getValue(mapper.getPropertyName(43)); }
    
    public void set44(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(44),(Object)param); }
    public Object get44() { return getValue(mapper.getPropertyName(44)); }
    
    public void set45(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(45),(Object)param); }
    public Object get45() { return getValue(mapper.getPropertyName(45)); }
    
    public void set46(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(46),(Object)param); }
    public Object get46() { return getValue(mapper.getPropertyName(46)); }
    
    public void set47(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(47),(Object)param); }
    public Object get47() { return getValue(mapper.getPropertyName(47)); }
    
    public void set48(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(48),(Object)param); }
    public Object get48() { return getValue(mapper.getPropertyName(48)); }
    
    public void set49(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(49),(Object)param); }
    public Object get49() { return getValue(mapper.getPropertyName(49)); }
    
    public void set50(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(50),(Object)param); }
    public Object get50() { return getValue(mapper.getPropertyName(50)); }
    
    public void set51(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(51),(Object)param); }
    public Object get51() { return getValue(mapper.getPropertyName(51)); }
    
    public void set52(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(52),(Object)param); }
    public Object get52() { return getValue(mapper.getPropertyName(52)); }
    
    public void set53(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(53),(Object)param); }
    public Object get53() { return getValue(mapper.getPropertyName(53)); }
    
    public void set54(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(54),(Object)param); }
    public Object get54() { return getValue(mapper.getPropertyName(54)); }
    
    public void set55(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(55),(Object)param); }
    public Object get55() { return getValue(mapper.getPropertyName(55)); }
    
    public void set56(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(56),(Object)param); }
    public Object get56() { return getValue(mapper.getPropertyName(56)); }
    
    public void set57(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(57),(Object)param); }
    public Object get57() { return getValue(mapper.getPropertyName(57)); }
    
    public void set58(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(58),(Object)param); }
    public Object get58() { return getValue(mapper.getPropertyName(58)); }
    
    public void set59(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(59),(Object)param); }
    public Object get59() { return getValue(mapper.getPropertyName(59)); }
    
    public void set60(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(60),(Object)param); }
    public Object get60() { return getValue(mapper.getPropertyName(60)); }
    
    public void set61(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(61),(Object)param); }
    public Object get61() { return getValue(mapper.getPropertyName(61)); }
    
    public void set62(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(62),(Object)param); }
    public Object get62() { return getValue(mapper.getPropertyName(62)); }
    
    public void set63(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(63),(Object)param); }
    public Object get63() { return getValue(mapper.getPropertyName(63)); }
    
    public void set64(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(64),(Object)param); }
    public Object get64() { return getValue(mapper.getPropertyName(64)); }
    
    public void set65(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(65),(Object)param); }
    public Object get65() { return getValue(mapper.getPropertyName(65)); }
    
    public void set66(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(66),(Object)param); }
    public Object get66() { return getValue(mapper.getPropertyName(66)); }
    
    public void set67(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(67),(Object)param); }
    public Object get67() { return getValue(mapper.getPropertyName(67)); }
    
    public void set68(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(68),(Object)param); }
    public Object get68() { return getValue(mapper.getPropertyName(68)); }
    
    public void set69(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(69),(Object)param); }
    public Object get69() { return getValue(mapper.getPropertyName(69)); }
    
    public void set70(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(70),(Object)param); }
    public Object get70() { return getValue(mapper.getPropertyName(70)); }
    
    public void set71(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(71),(Object)param); }
    public Object get71() { return getValue(mapper.getPropertyName(71)); }
    
    public void set72(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(72),(Object)param); }
    public Object get72() { return getValue(mapper.getPropertyName(72)); }
    
    public void set73(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(73),(Object)param); }
    public Object get73() { return getValue(mapper.getPropertyName(73)); }
    
    public void set74(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(74),(Object)param); }
    public Object get74() { return getValue(mapper.getPropertyName(74)); }
    
    public void set75(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(75),(Object)param); }
    public Object get75() { return getValue(mapper.getPropertyName(75)); }
    
    public void set76(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(76),(Object)param); }
    public Object get76() { return getValue(mapper.getPropertyName(76)); }
    
    public void set77(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(77),(Object)param); }
    public Object get77() { return getValue(mapper.getPropertyName(77)); }
    
    public void set78(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(78),(Object)param); }
    public Object get78() { return getValue(mapper.getPropertyName(78)); }
    
    /**
     * Position 79 is the last covered, giving 80 positions from 0 to 79; properties at later
     * positions are reachable only by name.
     */
    public void set79(Object param) throws InvalidPropertyValueException { setValue(mapper.getPropertyName(79),(Object)param); }
    public Object get79() { return getValue(mapper.getPropertyName(79)); }
    

}
