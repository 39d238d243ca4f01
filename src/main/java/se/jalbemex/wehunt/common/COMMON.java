package se.jalbemex.wehunt.common;

/**
 * Key string under which a dog profile entity id is stored.
 */
public interface COMMON
{
    /**
     * Dog profile entity id key
     */
    String DOG_PROFILE_ENTITY_Id_KEY = "dogProfileEntityId";
}
