/*
 * Keeps named Banals that all share one pool of named objects, which each Banal uses as its
 * sessions map for resolving object references. Adding a Banal puts its object into the pool and
 * lets every earlier Banal bind its pending references. Each Banal's change events are passed on
 * to the context's own listeners. Banal reads the autopopulation and loading flags while
 * populating and handling changes.
 */
package com.ixnovia.xedutil.eggs;

import com.ixnovia.xedutil.eggs.analyze.BasicAnnotatedPropertyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class BanalContext {
    
    private final Map<String,Banal> banals = new HashMap<String,Banal>();
    private final List<Banal.Listener> listeners = new ArrayList<Banal.Listener>();
    private final Map<String,Object> pool = new HashMap<String, Object>();
    
    private boolean autopopulation = true;
    private boolean loading = false;
    private BasicAnnotatedPropertyManager aman;
    
    public <T> List<Banal<T>> createBanals(Class<T> banalClass, String name){
        return null;
    }

    public <T> Banal<T> createBanal(T banalized, String name){
        // Passes the context's property manager, which Banal replaces with its default when it is
        // null.
        Banal<T> banal = new Banal<T>(this, banalized, name, pool, aman);
        addBanal(banal);
        banal.addListener(new Banal.Listener(){
            public void onChange(Banal banal, ConfigBeanProperty property) {
                fireChange(banal, property);
            }
        });
        return banal;
    }

    public boolean isAutopopulation() {
        return autopopulation;
    }

    /**
     * Returns the previous value so a caller can restore it afterwards.
     */
    public boolean setAutopopulation(boolean flag) {
        boolean oldValue = autopopulation;
        this.autopopulation = flag;
        return oldValue;
    }
    
    public boolean isLoading() {
        return loading;
    }

    public boolean setLoading(boolean flag) {
        boolean oldValue = loading;
        this.loading = flag;
        return oldValue;
    }
    
    private void fireChange(Banal banal, ConfigBeanProperty prop){
        for (Banal.Listener listener : listeners) {
            listener.onChange(banal, prop);
        }
    }
    
    public void addListener(Banal.Listener l){
        listeners.add(l);
    }

    public void removeListener(Banal.Listener l){
        listeners.remove(l);
    }
    
    public Banal loadBanal(Object banalized, Element element) throws InvalidPropertyValueException {
        // This constructor passes no manager, so a loaded Banal uses Banal's default manager
        // rather than aman.
        Banal banal = new Banal(this, banalized, element.getAttribute("___name"), pool);
        // Loading before addBanal means names in the element not yet in the pool get prebound.
        // This Banal's own pending names wait for a later addBanal, since bind is not called on it
        // here.
        banal.load(element);
        addBanal(banal);
        banal.addListener(new Banal.Listener(){
            public void onChange(Banal banal, ConfigBeanProperty property) {
                fireChange(banal, property);
            }
        });
        return banal;
    }
    
    public Set<String> getBanalNames(){
        // Unmodifiable view that still reflects later additions.
        return Collections.unmodifiableSet(banals.keySet());
    }
    
    public Banal getBanal(String name){
        return banals.get(name);
    }
    
    private void addBanal(Banal newBanal) {
        // The object goes into the pool before the loop so earlier Banals can bind to it; the new
        // Banal is stored last, so its own bind does not run here. An existing name is overwritten
        // in both maps.
        pool.put(newBanal.getName(), newBanal.getBanalysed());
        for (Banal banal : banals.values()) {
            banal.bind();
        }
        banals.put(newBanal.getName(), newBanal);
    }

    /**
     * Defaults to autopopulation on and no property manager.
     */
    public BanalContext(){
        this(true);
    }

    public BanalContext(boolean autopopulation){
        this.autopopulation = autopopulation;
    }
    
    public BanalContext(BasicAnnotatedPropertyManager aman){
        this(true, aman);
    }
    
    public BanalContext(boolean autopopulation, BasicAnnotatedPropertyManager aman){
        this.autopopulation = autopopulation;
        this.aman = aman;
    }

    public void addObject(String name, Object object){
        // Unlike addBanal, this does not run bind, so pending references to this name resolve only
        // at the next addBanal.
        pool.put(name, object);
    }
    
    public Object getObject(String name){
        return pool.get(name);
    }
    
    public void removeObject(String name){
        pool.remove(name);
    }

    /**
     * Find banal according to the object banalyzed by it.
     */
    public Banal findBanal(Object banalysed) {
        // Matches by identity, not equals, scanning all Banals; returns null when none matches.
        for (Banal banal : banals.values()) {
            if(banal.getBanalysed() == banalysed){
                return banal;
            }
        }
        return null;
    }

}
