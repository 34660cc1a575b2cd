/*
 * Entities are kept per registered class in a map keyed by what getId returns through reflection;
 * persist replaces an entity with the same id, and any call for an unregistered class throws.
 */
package com.pb.spectrum.api.persistence;

import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Spectrum server's persistence: keeps the entities of the registered classes in memory, each under
 * the id that its getId() gives.
 */
public class EntityManager
{
    private final Map<Class<?>, Map<Object, Object>> entities = new ConcurrentHashMap<>();

    public void registerEntity(Class<?> entityClass)
    {
        entities.putIfAbsent(entityClass, new ConcurrentHashMap<>());
    }

    public void persist(Object entity)
    {
        Object id;
        try
        {
            id = entity.getClass().getMethod("getId").invoke(entity);
        }
        catch (ReflectiveOperationException ex)
        {
            throw new IllegalArgumentException("Not an entity: " + entity.getClass().getName(), ex);
        }
        if (id == null)
        {
            throw new IllegalArgumentException("Entity has no id: " + entity.getClass().getName());
        }
        getEntities(entity.getClass()).put(id, entity);
    }

    public <T> T find(Class<T> entityClass, Object id)
    {
        return entityClass.cast(getEntities(entityClass).get(id));
    }

    public void remove(Class<?> entityClass, Object id)
    {
        getEntities(entityClass).remove(id);
    }

    public StatementBuilder createStatementBuilder()
    {
        return new StatementBuilder();
    }

    @SuppressWarnings("unchecked")
    public <T> Query<T> createQuery(Select select)
    {
        return new Query<>((Collection<T>) getEntities(select.getEntityClass()).values());
    }

    private Map<Object, Object> getEntities(Class<?> entityClass)
    {
        Map<Object, Object> stored = entities.get(entityClass);
        if (stored == null)
        {
            throw new IllegalArgumentException("Entity class is not registered: " + entityClass.getName());
        }
        return stored;
    }
}
