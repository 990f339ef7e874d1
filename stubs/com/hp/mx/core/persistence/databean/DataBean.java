package com.hp.mx.core.persistence.databean;

import com.hp.mx.core.persistence.dataaccess.DataAccessException;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for the management server's persisted CIM object: a bean of a named CIM class
 * holding named attributes (Strings, or beans for an association's roles; names compared
 * ignoring case) and the sets of beans associated to it, one set per (association, class,
 * role). A bean equals only itself, so it can sit in sets while its attributes change.
 */
public class DataBean
{
    /** The attribute that holds the identity the store gives a bean. */
    private static final String KEY_FIELD = "LUID";

    private final String sCimClass;
    private final Map<String, Object> attributes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Set<Object>> associations = new LinkedHashMap<>();
    /** The association set a bean made by createAssociation goes in; null for other beans. */
    private String sAssocKey = null;

    public DataBean(String cimClass)
    {
        sCimClass = cimClass;
    }

    /**
     * @return the CIM class name of this bean
     */
    public String getCimClass()
    {
        return sCimClass;
    }

    /**
     * Sets the attribute; a null value unsets it.
     */
    public void setAttribute(String name, Object value)
    {
        if (value == null)
            attributes.remove(name);
        else
            attributes.put(name, value);
    }

    /**
     * @return the attribute's value, or null when it is not set
     */
    public Object getAttribute(String name)
    {
        return attributes.get(name);
    }

    /**
     * @return the name of the attribute that holds the identity the store gives this bean
     */
    public String generatedKeyField()
    {
        return KEY_FIELD;
    }

    /**
     * Used by the store to read: true when this bean is of the finder's class (ignoring case)
     * and every attribute set on the finder has an equal value here (a bean: the same bean).
     */
    public boolean matches(DataBean finder)
    {
        if (!sCimClass.equalsIgnoreCase(finder.sCimClass))
            return false;
        for (Map.Entry<String, Object> e : finder.attributes.entrySet())
            if (!e.getValue().equals(attributes.get(e.getKey())))
                return false;
        return true;
    }

    /**
     * @return the live set of beans associated through that association to that class in
     *         that role, created empty on first ask
     */
    public Set getAssociations(String assoc, String cls, String role)
    {
        return associations.computeIfAbsent(key(assoc, cls, role), k -> new LinkedHashSet<>());
    }

    /**
     * Empties the set of beans associated through that association to that class in that role.
     */
    public void clearAssociations(String assoc, String cls, String role) throws DataAccessException
    {
        Set<Object> s = associations.get(key(assoc, cls, role));
        if (s != null)
            s.clear();
    }

    /**
     * @return a new association bean of class assoc; addAssociation puts it in the set of
     *         (assoc, cls, role)
     */
    public DataBean createAssociation(String assoc, String cls, String role)
    {
        DataBean bean = new DataBean(assoc);
        bean.sAssocKey = key(assoc, cls, role);
        return bean;
    }

    /**
     * Adds an association bean to this bean's associations: in the set it was created for,
     * or, when made by the factory, in the set of its own class (its class, null, null).
     */
    public void addAssociation(DataBean assocBean)
    {
        String k = assocBean.sAssocKey != null ? assocBean.sAssocKey : key(assocBean.sCimClass, null, null);
        associations.computeIfAbsent(k, x -> new LinkedHashSet<>()).add(assocBean);
    }

    /**
     * @return the beans of that type in any of this bean's association sets, and the far
     *         ends of that type of the association beans there (their role attributes other
     *         than this bean)
     */
    protected Set getAssociated(Class<?> type)
    {
        Set<Object> found = new LinkedHashSet<>();
        for (Set<Object> s : associations.values())
        {
            for (Object o : s)
            {
                if (type.isInstance(o))
                    found.add(o);
                else
                    for (Object end : ((DataBean) o).attributes.values())
                        if (end != this && type.isInstance(end))
                            found.add(end);
            }
        }
        return found;
    }

    /**
     * @return the attribute as a number, or null when it is not set
     */
    protected Integer getInteger(String name)
    {
        Object v = getAttribute(name);
        return v == null ? null : Integer.valueOf(v.toString().trim());
    }

    /**
     * @return the attribute as a short (a uint16 above 32767 wraps), or -1 when it is not set
     */
    protected short getShort(String name)
    {
        Object v = getAttribute(name);
        return v == null ? -1 : (short) Integer.parseInt(v.toString().trim());
    }

    /**
     * @return the comma-separated attribute as shorts (a uint16 above 32767 wraps), or null
     *         when it is not set
     */
    protected Short[] getShortArray(String name)
    {
        Object v = getAttribute(name);
        if (v == null)
            return null;
        String s = v.toString().trim();
        String[] as = s.length() == 0 ? new String[0] : s.split(",");
        Short[] result = new Short[as.length];
        for (int i = 0; i < as.length; i++)
            result[i] = Short.valueOf((short) Integer.parseInt(as[i].trim()));
        return result;
    }

    private static String key(String assoc, String cls, String role)
    {
        return (assoc + "/" + cls + "/" + role).toLowerCase();
    }
}
