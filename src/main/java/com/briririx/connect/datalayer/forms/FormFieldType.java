package com.briririx.connect.datalayer.forms;

import com.briririx.connect.datalayer.forms.fielddatatypes.DateDataType;
import com.briririx.connect.datalayer.forms.fielddatatypes.DoubleDataType;
import com.briririx.connect.datalayer.forms.fielddatatypes.ImageDataType;
import com.briririx.connect.datalayer.forms.fielddatatypes.StringDataType;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Describes how a field's data is validated, named and written to XML. Shared instances are looked
 * up by name.
 */
public abstract class FormFieldType implements Serializable
{
    private static final long serialVersionUID = 1L;

    public abstract boolean validate(FormField field, Object data);
    public abstract String getName();

    public abstract String toXml(FormField field, Object value);

    public FormField createField(FieldDescriptor fieldDescriptor)
    {
        // Types that need their own field class override this.
        return new DefaultFormField(fieldDescriptor, 0);
    }

    /**
     * Some field types do not encode and decode well for storage in XML so we give them
     * the ability to change the data they are stored in.
     *
     * @param field The field that this data belongs to.
     * @param data The data to convert for use in the field.
     *
     * @return The converted instance.
     */
    public Serializable convertData(FormField field, Serializable data)
    {
        return data;
    }

    /**
     * This will return true if you need to convert the data.
     *
     * @param data The data to check to see if you need to convert it.
     *
     * @return true if the data needs to be converted and false otherwise.
     */
    public boolean convertRequiredForData(Object data)
    {
        // The default is false, so getData never calls convertData for a type that does not
        // override this method.
        return false;
    }

    public static HashMap<String, FormFieldType> typeRegistry;
    /**
     * Synchronized so the registry is created and filled only once. The four built-in types are
     * added on first lookup, and an unknown name returns null.
     */
    public synchronized static FormFieldType getType(String name)
    {
        if(typeRegistry == null)
        {
            typeRegistry = new HashMap<String, FormFieldType>();
            typeRegistry.put(StringDataType.getType().getName(), StringDataType.getType());
            typeRegistry.put(DateDataType.getType().getName(), DateDataType.getType());
            typeRegistry.put(ImageDataType.getType().getName(), ImageDataType.getType());
            typeRegistry.put(DoubleDataType.getType().getName(), DoubleDataType.getType());
        }
        
        return typeRegistry.get(name);
    }
    
    public synchronized static void registerType(FormFieldType type)
    {
        // Creates the registry with the built-in types if no lookup has happened yet.
        getType(type.getName());
        // Registering a type under a name that already exists replaces the earlier type.
        FormFieldType.typeRegistry.put(type.getName(), type);
    }
}
