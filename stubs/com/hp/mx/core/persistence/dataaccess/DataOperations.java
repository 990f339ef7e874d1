package com.hp.mx.core.persistence.dataaccess;

import com.hp.mx.core.persistence.databean.DataBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the management server's persistence layer: one in-memory store for the
 * whole process, shared by every DataOperations as one database would be. Beans are kept
 * per CIM class (compared ignoring case) and read back as the stored objects themselves,
 * so later changes to them stay. A rollback drops the beans its transaction stored.
 */
public class DataOperations
{
    /** Width of every attribute column. */
    private static final int MAX_ATTRIBUTE_LENGTH = 255;

    /** The stored beans, by lower-case CIM class name. */
    private static final Map<String, List<DataBean>> store = new LinkedHashMap<>();
    /** Every stored bean, compared by identity. */
    private static final Set<DataBean> stored = Collections.newSetFromMap(new IdentityHashMap<>());
    /** The provider of identities for every DataOperations; without one, a counter serves. */
    private static IdentityProvider idProvider = null;
    private static long nNextId = 1;

    /** Beans stored since beginTransaction; null when no transaction is open. */
    private List<DataBean> lInserted = null;

    public DataOperations()
    {
    }

    /**
     * The flag of the server's constructor makes no difference to the in-memory store.
     */
    public DataOperations(boolean flag) throws DataAccessException
    {
    }

    /**
     * Sets the provider of identities for every DataOperations of the process.
     */
    public void setIdProvider(IdentityProvider provider)
    {
        synchronized (store)
        {
            idProvider = provider;
        }
    }

    /**
     * There is nothing to connect to in memory.
     */
    public void setConnectionProvider(Object provider)
    {
    }

    public void beginTransaction() throws DataAccessException
    {
        lInserted = new ArrayList<>();
    }

    public void commitTransaction() throws DataAccessException
    {
        lInserted = null;
    }

    /**
     * Drops the beans stored since beginTransaction.
     */
    public void rollbackTransaction() throws DataAccessException
    {
        if (lInserted == null)
            return;
        synchronized (store)
        {
            for (DataBean bean : lInserted)
            {
                if (stored.remove(bean))
                    store.get(key(bean)).remove(bean);
            }
        }
        lInserted = null;
    }

    /**
     * Closes this DataOperations; a transaction still open is rolled back, as a database
     * does when its connection closes.
     */
    public void close() throws DataAccessException
    {
        rollbackTransaction();
    }

    public Collection read(DataBean finder) throws DataAccessException
    {
        return read(finder, false);
    }

    /**
     * @param finder a bean of the class to read, with the attributes to match set
     * @param flag the flag of the server's read; it makes no difference in memory
     * @return the stored beans of the finder's class whose attributes equal every attribute
     *         set on the finder (a bean attribute: the same bean)
     */
    public Collection read(DataBean finder, boolean flag) throws DataAccessException
    {
        List<DataBean> result = new ArrayList<>();
        synchronized (store)
        {
            List<DataBean> l = store.get(key(finder));
            if (l != null)
                for (DataBean bean : l)
                    if (bean.matches(finder))
                        result.add(bean);
        }
        return result;
    }

    /**
     * Stores the bean if it is not stored yet.
     * @return the stored bean, carrying its identity under generatedKeyField()
     */
    public DataBean insertOrUpdate(DataBean bean) throws DataAccessException
    {
        store(bean);
        return bean;
    }

    /**
     * Stores the bean if it is not stored yet.
     * @return its identity
     */
    public Long insert(DataBean bean) throws DataAccessException
    {
        return store(bean);
    }

    /**
     * Stores the bean if it is not stored yet; a stored bean holds its changes already.
     */
    public void saveOrUpdate(DataBean bean) throws DataAccessException
    {
        store(bean);
    }

    /**
     * @return the width of the attribute's column: the same for every attribute
     */
    public int getMaxLengthOfAttribute(DataBean bean, String attributeName)
    {
        return MAX_ATTRIBUTE_LENGTH;
    }

    /**
     * For tests: the stored beans of a CIM class (compared ignoring case), the objects themselves.
     */
    public static List getStoredBeans(String cimClass)
    {
        synchronized (store)
        {
            List<DataBean> l = store.get(cimClass.toLowerCase());
            return l == null ? new ArrayList<DataBean>() : new ArrayList<DataBean>(l);
        }
    }

    /**
     * For tests: empties the store.
     */
    public static void clearStore()
    {
        synchronized (store)
        {
            store.clear();
            stored.clear();
        }
    }

    private Long store(DataBean bean) throws DataAccessException
    {
        synchronized (store)
        {
            if (!stored.contains(bean))
            {
                Long id = idProvider != null ? idProvider.identity(bean) : Long.valueOf(nNextId++);
                bean.setAttribute(bean.generatedKeyField(), id);
                store.computeIfAbsent(key(bean), k -> new ArrayList<>()).add(bean);
                stored.add(bean);
                if (lInserted != null)
                    lInserted.add(bean);
            }
            return (Long) bean.getAttribute(bean.generatedKeyField());
        }
    }

    private static String key(DataBean bean)
    {
        return bean.getCimClass().toLowerCase();
    }
}
