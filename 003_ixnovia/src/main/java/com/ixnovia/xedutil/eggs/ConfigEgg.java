package com.ixnovia.xedutil.eggs;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A class representing an idea of a config bean - of given descriptor, with some of properties
 * designated as mandatory (and correspondingly unfrozen, see {@link ConfigBeanProperty} for discussion
 * of frozen and unfrozen properties). A concept of config egg
 * is designed for the situations where config bean is to populated, often by the user, is optional, and
 * some of properties are to be verified upon population.
 *
 */
public final class ConfigEgg implements Serializable {
    /**
     * Eggs are Serializable, so the bean, descriptor and mandatory names all travel with the egg.
     */
    private static final long serialVersionUID = 1L;

    private final ConfigBean bean;
    private final ConfigBeanDescriptor descriptor;
    /**
     * Mandatory names are not checked against the descriptor. Unknown names are kept, and
     * duplicates collapse in the set.
     */
    private final Set mandatory = new HashSet();

    // Prop/Egg creation

    /**
     * Usually a Factory, which can create a bean with ann InitialValuesMap if specified descriptor, creates the egg.
     * The id is used to create a new mapping id for the bean (c.f. {@link ConfigBeanFactory}).
     */
    public ConfigEgg(ConfigBeanDescriptor descriptor, @Deprecated String id) {
        // The id is passed on to the factory when the bean is created; it may be null.
        this(descriptor, id,Collections.EMPTY_SET);
    }

    public ConfigEgg(ConfigBeanDescriptor descriptor, @Deprecated String id,String[] mandatory) {
        this(descriptor, id,Arrays.asList(mandatory));
    }

    public ConfigEgg(ConfigBeanDescriptor descriptor, @Deprecated String id,Collection mandatory) {
        this(descriptor, id,mandatory, new ConfigBeanFactory().createBean(descriptor,id));
    }
    public ConfigEgg(ConfigBeanDescriptor descriptor, @Deprecated String id,Collection mandatory,ConfigBean bean) {
        this.descriptor = descriptor;
        // The given bean is used as is. It is not checked against the descriptor.
        this.bean = bean; 
        this.mandatory.addAll(mandatory);
    }

    public ConfigEgg(ConfigBeanDescriptor descriptor) {
        this(descriptor, new String[0]);
    }

    public ConfigEgg(ConfigBeanDescriptor descriptor, String[] mandatory) {
        this(descriptor, null, mandatory);
    }

    public ConfigEgg(ConfigBeanDescriptor descriptor,Collection mandatory) {
        this(descriptor, null, mandatory);
    }

    public ConfigEgg(ConfigBeanDescriptor descriptor, boolean allMandatory) {
        // With allMandatory, every property in the descriptor is listed as mandatory.
        this(descriptor, null, allMandatory ? prepareAllMandatory(descriptor) : new String[0]);
    }
    public ConfigEgg(ConfigBeanDescriptor descriptor,String id, boolean allMandatory) {
        this(descriptor, id, allMandatory ?prepareAllMandatory(descriptor) : new String[0]);
    }
    private static String[] prepareAllMandatory(ConfigBeanDescriptor descriptor) {
        ConfigBeanProperty props[] = descriptor.getPropertyInfos();
        String mand[]=new String[props.length];
        for(int i=0;i<props.length;i++) {
            ConfigBeanProperty prop=props[i];
            mand[i]=prop.getName();
        }
        return mand;
    }

    /**
     * This egg starts with no mandatory properties.
     */
    public ConfigEgg(ConfigBean bean) {
        this.descriptor = bean.getDescriptor();
        this.bean = bean;
    }

    public ConfigEgg(ConfigBean bean,boolean allMandatory) {
        this.descriptor = bean.getDescriptor();
        this.bean = bean;
        if (allMandatory) {
            addAllMandatory();
        }
    }

    public void addMandatory(String mandatoryPropertyName) {
        mandatory.add(mandatoryPropertyName);
    }

    public void removeMandatory(String mandatoryPropertyName) {
        mandatory.remove(mandatoryPropertyName);
    }

    public void removeAllMandatory() {
        mandatory.clear();
    }

    public void addAllMandatory() {
        ConfigBeanProperty props[] = getDescriptor().getPropertyInfos();
        for (ConfigBeanProperty prop : props) {
            mandatory.add(prop.getName());
        }
    }

    public ConfigBean getBean() {
        return bean;
    }

    public ConfigBeanDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public String toString() {
        return bean.toString();
    }

    public String[] getMandatoryProperties() {
        return (String[]) mandatory.toArray(new String[mandatory.size()]);
    }

    public static ConfigEgg createEmpty() {
        // An empty egg has no properties, so shouldBeSentToClient always returns false for it.
        return new ConfigEgg(new ConfigBeanDescriptor(new ConfigBeanProperty[0],""));
    }

    public static ConfigEgg createEmpty(String id) {
        return new ConfigEgg(new ConfigBeanDescriptor(new ConfigBeanProperty[0],id));
    }

    /**
     * Lets this egg's bean adopt the provided bean.
     * c.f. {@link ConfigBean#adopt(ConfigBean)}
     * 
     * @param oldBean The bean to be adopted
     */
    public void adopt(ConfigBean oldBean) {
        bean.adopt(oldBean);
    }

    /**
     * Determines whether the egg should be sent to the client side.
     *
     * @return boolean Should push to client?
     */
    public boolean shouldBeSentToClient() {
        // A populated bean is never sent, whatever its mandatory set.
        if(isPopulated()) {
            return false;
        }
        ConfigBeanProperty props[] = bean.getDescriptor().getPropertyInfos();
        int frozenCount=0;
        for (int i = 0; i < props.length; i++) {
            ConfigBeanProperty prop = props[i];
            if (prop.isFrozen(bean)) {
                frozenCount++;
            }
        }
        // All properties of the bean are already frozen. Nothing to set.
        if(frozenCount==props.length) {return false;}
        // Works on a copy, so the egg's own mandatory set is not changed by subtracting the
        // non-mandatory names.
        Set m=new HashSet(mandatory);
        NonMandatoryPropertiesMeta nonMand=NonMandatoryPropertiesMeta.get(bean,false);
        if(nonMand!=null) {
            Set<String> nset=nonMand.getSet();
            for(String nm:nset) {
                m.remove(nm);
            }
        }
        // The egg is sent only if some mandatory name remains that is not marked non-mandatory on
        // the bean.
        if(!m.isEmpty()) {
            return true;
        }

        // All mandatories have been removed. Nothing left to set.
        return false;
    }

    // a hidden extension
    private static final BooleanConfigBeanProperty populated =
            new BooleanConfigBeanProperty("populated");

    /**
     * This method is hided under egg mask; is is really a test for hidden extension marked as 'populated'
     * on a bean (which is not visible in egg's descriptor). 
     */
    public boolean isPopulated(){
        return isPopulated(bean);
    }

    /**
     * This method is hided under egg mask; is is really a test for hidden extension marked as 'populated'
     * on a bean
     */
    public static boolean isPopulated(ConfigBean bean){
        ConfigBean extBean = (ConfigBean) bean.getExtension(ConfigBean.class.getName(),ConfigEgg.class.getName());
        // A bean that was never marked counts as not populated.
        if(extBean == null)return false;
        return populated.getBooleanValue(extBean);
    }

    /**
     * Marks bean as populated - allows to determine it.
     */
    public void setPopulated(){
        setPopulated(bean);
    }

    /**
     * Marks bean as populated - allows to determine it.
     */
    public static void setPopulated(ConfigBean bean){
        // A new one-property extension bean is built on each call and replaces any earlier marker,
        // under the egg class name as instance name.
        BooleanConfigBeanProperty populated = new BooleanConfigBeanProperty("populated");
        ConfigBeanDescriptor desc=new ConfigBeanDescriptor(new ConfigBeanProperty[]{populated},ConfigEgg.class.getName());
        ConfigBean extBean=new ConfigBean(desc);
        populated.setBooleanValue(extBean,true);
        bean.extend(ConfigBean.class.getName(),ConfigEgg.class.getName(),extBean);
    }


}
