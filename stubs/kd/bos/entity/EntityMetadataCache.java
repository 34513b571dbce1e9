// Stand-in for the ERP platform's metadata cache: every entity name gives a type of that name.
package kd.bos.entity;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(entityName);
    }
}
