package com.ixnovia.xedutil.eggs.analyze;

import com.ixnovia.xedutil.eggs.BeanProperty;
import com.ixnovia.xedutil.eggs.BooleanConfigBeanProperty;
import com.ixnovia.xedutil.eggs.ChameleonProperty;
import com.ixnovia.xedutil.eggs.ConfigBeanProperty;
import com.ixnovia.xedutil.eggs.ConfigBeanPropertyFactory;
import com.ixnovia.xedutil.eggs.ConfigBeanPropertyFactoryRegister;
import com.ixnovia.xedutil.eggs.DefaultPropertyAnnotation;
import com.ixnovia.xedutil.eggs.ExtendingProperty;
import com.ixnovia.xedutil.eggs.JavaEnumConfigBeanProperty;
import com.ixnovia.xedutil.eggs.Property;
import com.ixnovia.xedutil.eggs.ScalarConfigBeanProperty;
import com.ixnovia.xedutil.eggs.SimpleProperty;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Creates configuration properties for java bean properties.
 * <p>It creates basic primitive, String and collection types.
 * It also creates types registered in <code>ConfigBeanPropertyFactoryRegister</code>.</p>
 * <p>
 * For the rest of types ie. java objects the object property factory is used.
 * </p>
 *
 */
public class BasicAnnotatedPropertyManager {
    /**
     * Key under which the convertor installed for a bean property is cached in that property's
     * meta properties.
     */
    private static final String CONVERTOR_PROPERTY_NAME = "java-to-5key-convertor";
    /**
     * Default delimiter is ';'.
     */
    public static final char DEFAULT_DELIMITER = ';';

    /**
     * Arrays have no map entry because each component type is a distinct class; they are matched
     * by isArray instead.
     */
    private final AbstractCollectionConfigBeanPropertyFactory.ArrayFactory arrayPropertyFactory 
        = new AbstractCollectionConfigBeanPropertyFactory.ArrayFactory();
    
    /**
     * Keys are exact classes, so a subclass or an unregistered implementation of a registered type
     * gets no match.
     */
    private Map<Class, FKeyConfigBeanPropertyFactory> primitiveTypeToFactory = new HashMap<Class, FKeyConfigBeanPropertyFactory>();
    private Map<Class, AbstractCollectionConfigBeanPropertyFactory> collectionToFactory
        = new HashMap<Class, AbstractCollectionConfigBeanPropertyFactory>();
    
    protected final ConfigBeanPropertyFactoryRegister register;
    
    private FKeyConfigBeanPropertyFactory objectPropertyFactory;
    
    /**
     * The 'o2n converter' is mandatory for creation of object property.
     * Factory object should be implemented for newly created object.
     * Anyway for default implementation a generic approach can be used. 
     */
    private final NativeConvertor object2nameConvertor;
    
    /**
     * Loaded once per class load and shared by every manager built with the two-argument
     * constructor.
     */
    private static final ConfigBeanPropertyFactoryRegister REGISTER = ConfigBeanPropertyFactoryRegister.load();

    /**
     * A constructor with a customized configuration beans factory register.
     * @param configBeanPropertyFactoryRegister addidtional property factories.
     * @param object2nameConvertor o2n convertor.
     * @param objectFactory the factory for object properties.
     */
    public BasicAnnotatedPropertyManager(ConfigBeanPropertyFactoryRegister configBeanPropertyFactoryRegister,
            NativeConvertor object2nameConvertor,
            FKeyConfigBeanPropertyFactory objectFactory) {
        this.register = configBeanPropertyFactoryRegister;
        // Both init methods run before the fields below are set, so an override must not rely on
        // object2nameConvertor or objectPropertyFactory.
        initColectionFactories();
        initPrimitiveFactories();
        this.object2nameConvertor = object2nameConvertor;
        // Without an object factory, object properties fall back to the String scalar factory;
        // this needs initPrimitiveFactories to have registered String.class first.
        this.objectPropertyFactory = objectFactory == null ? primitiveTypeToFactory.get(String.class) : objectFactory;
    }
    
    /**
     * A constructor with customized convertor. 
     * 
     * @param object2nameConvertor o2n convertor.
     * @param objectFactory - the factory for the object properties.
     */
    public BasicAnnotatedPropertyManager(NativeConvertor object2nameConvertor, FKeyConfigBeanPropertyFactory objectFactory) {
        this(REGISTER, object2nameConvertor, objectFactory);
    }
    
    /**
     * Sets the factory used for object properties.
     * @param objectPropertyFactory the objectPropertyFactory to set
     */
    public void setObjectPropertyFactory(FKeyConfigBeanPropertyFactory objectPropertyFactory) {
        this.objectPropertyFactory = objectPropertyFactory;
    }





    /**
     * Initializes factories for collection types. Clients can override this method instalintalize alternative implementations.
     */
    protected void initColectionFactories() {
        collectionToFactory.put(List.class, new AbstractCollectionConfigBeanPropertyFactory.ListFactory());
        collectionToFactory.put(ArrayList.class, new AbstractCollectionConfigBeanPropertyFactory.ListFactory());
        collectionToFactory.put(Set.class, new AbstractCollectionConfigBeanPropertyFactory.SetFactory());
        collectionToFactory.put(HashSet.class, new AbstractCollectionConfigBeanPropertyFactory.SetFactory());
        
    }
    
    /**
     * Initializes factories for basic primitive types and also String type. Clients can override this method instalintalize alternative implementations.
     */
    protected void initPrimitiveFactories() {
        final FKeyConfigBeanPropertyFactory booleanFactory;
        try {
            // Only this constructor throws the reflective exceptions; if it fails, the failure is
            // printed, both boolean types stay unregistered, and boolean properties fall through
            // to the object factory.
            booleanFactory = new FKeyConfigBeanPropertyFactory.SimpleConstructor(BooleanConfigBeanProperty.class,
                    ScalarConfigBeanProperty.BOOLEAN);

            addPrimitiveType(Boolean.class, booleanFactory);
            // Both the wrapper and the primitive class are registered because reflection reports
            // them as distinct types.
            addPrimitiveType(Boolean.TYPE, booleanFactory);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        addPrimitiveType(Byte.class, new FKeyConfigBeanPropertyFactory.Scalar(ScalarConfigBeanProperty.BYTE));
        addPrimitiveType(Byte.TYPE, new FKeyConfigBeanPropertyFactory.Scalar(ScalarConfigBeanProperty.BYTE));
        addPrimitiveType(Character.class, new FKeyConfigBeanPropertyFactory.Scalar(ScalarConfigBeanProperty.CHAR));
        addPrimitiveType(Character.TYPE, new FKeyConfigBeanPropertyFactory.Scalar(ScalarConfigBeanProperty.CHAR));
        addPrimitiveType(Short.class, new FKeyConfigBeanPropertyFactory.Scalar(ScalarConfigBeanProperty.SHORT));
        addPrimitiveType(Short.TYPE, new FKeyConfigBeanPropertyFactory.Scalar(ScalarConfigBeanProperty.SHORT));
        addPrimitiveType(Integer.class, new FKeyConfigBeanPropertyFactory.Scalar(ScalarConfigBeanProperty.INTEGER));
        addPrimitiveType(Integer.TYPE, new FKeyConfigBeanPropertyFactory.Scalar(ScalarConfigBeanProperty.INTEGER));

        addPrimitiveType(Long.class, new FKeyConfigBeanPropertyFactory.Scalar(ScalarConfigBeanProperty.LONG));
        addPrimitiveType(Long.TYPE, new FKeyConfigBeanPropertyFactory.Scalar(ScalarConfigBeanProperty.LONG));
        addPrimitiveType(Float.class, new FKeyConfigBeanPropertyFactory.Scalar(ScalarConfigBeanProperty.FLOAT));
        addPrimitiveType(Float.TYPE, new FKeyConfigBeanPropertyFactory.Scalar(ScalarConfigBeanProperty.FLOAT));
        addPrimitiveType(Double.class, new FKeyConfigBeanPropertyFactory.Scalar(ScalarConfigBeanProperty.DOUBLE));
        addPrimitiveType(Double.TYPE, new FKeyConfigBeanPropertyFactory.Scalar(ScalarConfigBeanProperty.DOUBLE));

        addPrimitiveType(String.class, new FKeyConfigBeanPropertyFactory.Scalar(ScalarConfigBeanProperty.STRING));
        
        // Class-typed properties are kept as scalars rather than treated as objects.
        addPrimitiveType(Class.class, new FKeyConfigBeanPropertyFactory.Scalar(ScalarConfigBeanProperty.CLASS));
    }
    
    /**
     * Registers a factory for a for specific simple class.
     * @param clazz the class for which factory is matched.
     * @param factory the matched factory.
     * @return the old registered factory, or null if the type had no previous registration.
     */
    protected FKeyConfigBeanPropertyFactory addPrimitiveType(Class clazz, FKeyConfigBeanPropertyFactory factory) {
        // Replaces any earlier factory for the same class, so the last registration wins.
        return primitiveTypeToFactory.put(clazz,factory);
    }
    
    /**
     * Creates an enum property.
     * @param enumClass the enum class.
     * @param nativeName the native property name.
     * @return configuration property - enum.
     */
    private JavaEnumConfigBeanProperty createNativeEnumProperty(Class enumClass, String nativeName) {
        return JavaEnumConfigBeanProperty.createJavaEnum(enumClass, nativeName);
    }
    
    /**
     * Gets type enum for registered factory, or returns null.
     * @param type the system class.
     * @return related type enum or null.
     */
    private ScalarConfigBeanProperty.TypeEnum getPrimitiveTypeEnum(Class type) {
        final FKeyConfigBeanPropertyFactory factory = primitiveTypeToFactory.get(type);
        // Null means the type is not a registered scalar; callers then treat it as an enum or an
        // object.
        return factory == null ? null : factory.getTypeEnum();
    }
    
    /**
     * Creates a configuration delimited property from a collection.
     * @param factory the collection factory.
     * @param simpleProperty the java property.
     * @return delimited config property.
     */
    protected ConfigBeanProperty createCollectionProperty(AbstractCollectionConfigBeanPropertyFactory factory, BeanProperty simpleProperty) {
        return factory.create(simpleProperty);
    }
    
    /**
     * Gets a type of extending property for extending annotation.
     * @param extendingAnnotation - whatever extending annotation.
     * @return Class of {@link ConfigBeanPropertyFactory}.
     * @throws IllegalStateException in case that the extending annotation is not marked
     * with {@link ExtendingProperty} annotation.
     */
    private static Class<? extends ConfigBeanPropertyFactory> getConfigBeanPropertyFactoryClass(Annotation extendingAnnotation) {
        // The factory is named by the ExtendingProperty meta-annotation placed on the extending
        // annotation type, not on the property.
        Class<? extends Annotation> extAnn = extendingAnnotation.annotationType();
        ExtendingProperty extendingProperty = extAnn.getAnnotation(ExtendingProperty.class);
        if (extendingProperty != null) {
            return extendingProperty.value();
        }
        throw new IllegalStateException(extAnn.getName()+" property extension is not annotated by "+
                ExtendingProperty.class.getName()+" annotation."); 
    }
    
    /**
     * Creates a delegating property.
     * @param beanProperty the java property
     * @return configuration delegate.
     */
    private ConfigBeanProperty createFromExtendingAnnotation(BeanProperty beanProperty) {
        Property annotation = beanProperty.getAnnotation();
        if (annotation == null) {
            // Properties without an explicit annotation are given the default annotation, so
            // factories never receive null.
            annotation = DefaultPropertyAnnotation.get();
        }
        
        ConfigBeanPropertyFactory factory;
        
        final Annotation extendingAnnotation = beanProperty.getExtendingAnnotation();
        if (extendingAnnotation != null) {
            Class<? extends ConfigBeanPropertyFactory> extendingFactoryClass = getConfigBeanPropertyFactoryClass(extendingAnnotation);
            // An explicit extending annotation wins over any master factory registered for the
            // type.
            factory = register.getFactory(extendingFactoryClass);
        } else {
            List<ConfigBeanPropertyFactory> masters = register.getMasterFactory(beanProperty.getType());
            ConfigBeanProperty result = null;
            // Null here lets createConfigBeanProperty try its built-in type mapping.
            if (masters.isEmpty()) {
                //no registered factory masters this type, so it is ordinary type
                return result;
            }else if (masters.size()!=1) {
                //in case of more factories for such property, just create special wrapper property
                return new ChameleonProperty(beanProperty.getName(), masters, annotation, beanProperty.getType());
            }
            // Exactly one master: it is used directly.
            factory = masters.get(0);
        }
        if (factory == null) {
            // The register may not hold the named factory class; null then falls back to the
            // built-in mapping.
            return null;
        }
        return factory.createProperty(beanProperty.getName(), annotation, extendingAnnotation, beanProperty.getType());
    }
        
    /**
     *
     * @param simpleProperty
     * The very primary and core method exactly in here. For the given java property it
     * creates the right configuration property. In is a member method, because of logic
     * which is delegated to 'createCollectionProperty' and 'createObjectProperty'
     * respectively.
     * @return The related and corresponding (f)configuration property.
     */
    public ConfigBeanProperty createConfigBeanProperty(BeanProperty simpleProperty) {
        final Class type = simpleProperty.getType();
        // Lookup order is: extensions and masters, then exact collection classes, then scalars,
        // then enums, then arrays, then the object factory. Moving a step changes which factory
        // wins for a type matched by more than one.
        final ConfigBeanProperty extendingProperty = createFromExtendingAnnotation(simpleProperty);
        if (extendingProperty != null) {
            return extendingProperty;
        }
        final AbstractCollectionConfigBeanPropertyFactory collectionFactory = collectionToFactory.get(type);
        // Only the exact classes List, ArrayList, Set and HashSet match; another collection type
        // falls through to the object factory.
        if (collectionFactory != null) return createCollectionProperty(collectionFactory, simpleProperty);
        
        final FKeyConfigBeanPropertyFactory factory = primitiveTypeToFactory.get(type);
        if (factory != null) return factory.create(simpleProperty);
        
        final String nativeName = simpleProperty.getName();
        
        if (type.isEnum()) {
            return createNativeEnumProperty(type, nativeName);
        }
        
        if (type.isArray())
            return createCollectionProperty(this.arrayPropertyFactory, simpleProperty);
                
        return createObjectProperty(simpleProperty);
        
    }
    /**
     * Creates an object property by the object property factory.
     * @param simpleProperty the java property.
     * @return the object configuration property.
     */
    private ConfigBeanProperty createObjectProperty(BeanProperty simpleProperty) {
        return this.objectPropertyFactory.create(simpleProperty);
    }
    
    /**
     * @param manipulator the collection manipulator.
     * @param itemClass the component type.
     * @param delimiter the delimiter of values.
     * @return Creates new NativeDelimiterConvertor.
     */
    private NativeConvertor createNativeDelimiterConvertor(NativeDelimiterConvertor.Manipulator manipulator,
                Class itemClass, char delimiter) {
        
        // Enums are checked before the scalar table, since enum classes are never entered there.
        if  (itemClass.isEnum()) 
            return NativeDelimiterConvertor.createNativeEnumDelimiterConvertor(manipulator, itemClass, delimiter);
        
        ScalarConfigBeanProperty.TypeEnum type = getPrimitiveTypeEnum(itemClass);
        if (type != null)
            return NativeDelimiterConvertor.createTypeEnumDelimiterConvertor(manipulator, type, delimiter);

        // The default method returns null, so collections of objects get no convertor and
        // buildBeanDescr skips them.
        return createDelimitedObject2NameConvertor(manipulator, delimiter);
    }
    
    /**
     * Creates new converter for given java property.
     * @param javaBeanProperty the java property.
     * @return f to j convertor.
     */
    protected NativeConvertor installConvertor(BeanProperty javaBeanProperty) {
        final Class type = javaBeanProperty.getType();
        NativeConvertor result;
        // Mirrors the order of createConfigBeanProperty, except that enums are checked before
        // registered collections and extension annotations only matter for non-collection types.
        if (type.isArray()) {
            final Class itemClass = type.getComponentType();
            final NativeDelimiterConvertor.Manipulator manipulator = new NativeDelimiterConvertor.ArrayManipulator(itemClass); 
            result = createNativeDelimiterConvertor(manipulator, itemClass, DEFAULT_DELIMITER);
        } else if (type.isEnum()) {
            result = new NativeEnumConvertor(type);
        } else if (collectionToFactory.get(type) != null) {
            // For a raw List or Set the item class is Object.class, which ends in the object
            // convertor branch.
            final Class itemClass = getComponentType(javaBeanProperty);
            final NativeDelimiterConvertor.Manipulator manipulator = collectionToFactory.get(type).createManipulator(itemClass);
            result = createNativeDelimiterConvertor(manipulator, itemClass, DEFAULT_DELIMITER);
        } else {

            final ScalarConfigBeanProperty.TypeEnum pType = getPrimitiveTypeEnum(type);
            //No mapping needed for simple types
            if (pType != null 
                    || javaBeanProperty.getExtendingAnnotation() != null 
                    || !this.register.getMasterFactory(type).isEmpty()
                    ) {
                result = NativeConvertor.NO_CONVERSION;
            } else {
                //we have an java object and we need to create for this object created beans
                result = getObject2NameConvertor(javaBeanProperty);
            }
        }
        // Cached so that getNativeConvertor computes it only once per property; a null result is
        // cached too, but looks like a miss and is recomputed each time.
        javaBeanProperty.setMetaProperty(CONVERTOR_PROPERTY_NAME, result);
        return result;
    }
    /**
     * Should be overridet. In case of non object properties the property manager  does not need
     * or does not not create convertor for them. This method is not abstract,
     * becouse somewhere somehow someone want to extense existing manager 
     * only with support for simple types.
     * 
     * @param javaBeanProperty - java driven property.
     * @return o2n convertor.
     */
    protected NativeConvertor getObject2NameConvertor(BeanProperty javaBeanProperty) {
        return this.object2nameConvertor;
        
    }
    /**
     * In case of non propper object property manager does not create
     * these objects factory and because of that the manager does not create
     * object properties and as a result it returns <code>null</code>.
     * 
     * @param manipulator - existing manipulator
     * @param delimiter the delimiter of values.
     * @return Thus implemetation returns null. It is not abstract,
     * becouse somewhere somehow someone want to extense existing manager 
     * only with support for simple types.
     */
    protected NativeConvertor createDelimitedObject2NameConvertor(
            NativeDelimiterConvertor.Manipulator manipulator, char delimiter) {
        return null;
    }
    
    /**
     * Gets convertor of native to logical property name.
     * @param simpleProperty the java property.
     * @return field-name to java property's name convertor.
     */
    public NativeConvertor getNativeConvertor(BeanProperty simpleProperty) {
        // The meta property holds the value stored by installConvertor under the same key.
        NativeConvertor result = (NativeConvertor) simpleProperty.getMetaProperty(CONVERTOR_PROPERTY_NAME);
        if (result == null) {
            result = installConvertor(simpleProperty);
        }
        return result;
    }
    /**
     * Returns component type for the given the java property.
     * If the java property has array or parametrized collection type,
     * specific component type is returned. Otherwise Object.class the
     * most general type is used.
     * @param simpleProperty java simpleProperty.
     * @return the component type.
     */
    static protected Class getComponentType(SimpleProperty simpleProperty) {
        final Class type = simpleProperty.getType();
        if (type.isArray()) {
            return type.getComponentType();
        }
        final Type genericType = simpleProperty.getGenericType();
        if (genericType instanceof ParameterizedType) {
            final ParameterizedType pType = (ParameterizedType)genericType;
            
            //now, there can be just one generic argument
            final Type[] argTypes = pType.getActualTypeArguments();
            // With no generic argument or several arguments, the item type falls back to
            // Object.class.
            if (argTypes.length != 1) {
                return Object.class;
            }
            final Type argType = argTypes[0];
            //if not class, there is not yet developed supported type
            if (!(argType instanceof Class)) {
                // Wildcards, type variables and nested parameterized types such as
                // List<List<String>> are rejected with an exception instead of being mapped.
                throw new RuntimeException("Unsuported generic type='"+genericType+"'");
            }
            return (Class)argType;
        }
        return Object.class;
    }
}
