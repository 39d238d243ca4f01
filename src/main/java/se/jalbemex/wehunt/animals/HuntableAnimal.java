/*
 * Wraps an HCObject of type "hunt_animal" that keeps animal id, name, category and note as string
 * properties. Instances are built from an Animal, from JSON, or empty. setCategory turns two
 * language-based category values into the keys "bird" and "mammal", and the JSON constructor
 * passes the loaded category through it, so older stored data is converted when it is read.
 */
package se.jalbemex.wehunt.animals;

import com.briririx.connect.v2.HCObject;

import org.json.JSONObject;

/**
 * 
 * Model class representing a huntable animal.
 */
public class HuntableAnimal extends HCObject {

    private static final long serialVersionUID = 1L;
    /**
     * Object type given to the HCObject constructor for new, empty instances.
     */
    public static final String HUNTABLE_ANIMAL_OBJECT_TYPE = "hunt_animal";

    // data properties
    public static final String ANIMAL_ID_KEY = "animal_id";
    /**
     * Read by getAnimalId only when animal_id is absent; setAnimalId writes only animal_id.
     */
    public static final String ANIMAL_ID_ALT_KEY = "animalId";
    public static final String NAME_KEY = "name";
    public static final String CATEGORY_KEY = "category";
    public static final String NOTE_KEY = "note";

    public static HuntableAnimal createFromAnimal(Animal animal) {
        HuntableAnimal huntableAnimal = new HuntableAnimal();
        // Id, name and category are copied from the Animal; the note is not.
        huntableAnimal.setAnimalId(animal.getAnimalId());
        huntableAnimal.setName(animal.getName());
        huntableAnimal.setCategory(animal.getCategory());
        return huntableAnimal;
    }

    public HuntableAnimal(JSONObject json) {
        super(json);
        setCategory(getCategory());
    }

    public HuntableAnimal() {
        super(HUNTABLE_ANIMAL_OBJECT_TYPE);
    }

    public String getAnimalId() {
        final String v = getPropertyAsString(HuntableAnimal.ANIMAL_ID_KEY);
        // JSON that carries only "animalId" still yields its id through this fallback.
        return v == null ? getPropertyAsString(HuntableAnimal.ANIMAL_ID_ALT_KEY) : v;
    }

    public String getCategory() {
        return getPropertyAsString(CATEGORY_KEY);
    }

    public String getName() {
        return getPropertyAsString(NAME_KEY);
    }

    public String getNote() {
        return getPropertyAsString(NOTE_KEY);
    }

    public void setAnimalId(String animalId) {
        setProperty(ANIMAL_ID_KEY, animalId);
    }

    public void setCategory(String category) {
        // Any other value, including null, is stored as given.
        if ("Fågel".equals(category)) {
            // Old category based on language, update to new category based on key
            setProperty(CATEGORY_KEY, "bird");
        } else if ("Däggdjur".equals(category)) {
            // Old category based on language, update to new category based on key
            setProperty(CATEGORY_KEY, "mammal");
        } else {
            setProperty(CATEGORY_KEY, category);
        }
    }

    public void setName(String name) {
        setProperty(NAME_KEY, name);
    }

    public void setNote(String note) {
        setProperty(NOTE_KEY, note);
    }

    @Override
    public String toString() {
        // With no name this returns an empty string, so a list would show a blank entry.
        if (getName() != null) {
            return getName();
        }
        return "";
    }
}
