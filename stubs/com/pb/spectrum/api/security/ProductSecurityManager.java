package com.pb.spectrum.api.security;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Spectrum server's security manager: records the controlled entity types and entities, and names
 * the user that the setting spectrum.user gives (the OS user by default). It enforces nothing: the host applies the
 * security rules, and it is not rebuilt.
 */
public class ProductSecurityManager
{
    private final Map<String, List<ProductSecurityPermission>> controlledEntityTypes = new ConcurrentHashMap<>();
    private final Set<String> controlledEntities = ConcurrentHashMap.newKeySet();

    public void registerControlledEntityType(String entityType, ProductSecurityPermission[] permissions)
    {
        controlledEntityTypes.put(entityType, Arrays.asList(permissions));
    }

    public void createControlledEntity(String entityType, String entityName)
    {
        controlledEntities.add(entityType + ":" + entityName);
    }

    public void deleteControlledEntity(String entityType, String entityName)
    {
        controlledEntities.remove(entityType + ":" + entityName);
    }

    public String getCurrentLoggedInUsername()
    {
        return System.getProperty("spectrum.user", System.getProperty("user.name"));
    }

    public Map<String, List<ProductSecurityPermission>> getControlledEntityTypes()
    {
        return controlledEntityTypes;
    }

    public Set<String> getControlledEntities()
    {
        return controlledEntities;
    }
}
