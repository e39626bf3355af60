/*
 * Base for field entries parsed from XML. It adds a name, a description and the fid, required,
 * system and locked flags to FormField, and defines how a field is submitted by default.
 * getParamsName picks the multipart key, and getMapParams sends the current value under that key
 * as text/plain. Through @Convert, reading goes through FieldsConverter, which creates the
 * subclass that matches the type attribute.
 */
package com.teldelor.demo.models.register.forms;

import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

@Root
@Convert(FieldsConverter.class)
public class FormFieldWrap extends FormField {

    private static final String VISITOR_INFO = "visitor_info";

    /**
     * Field name, serialized through the name accessors
     */
    String name;
    /**
     * The Boolean flags start at false, so their boolean getters have a value to unbox when the
     * attribute is absent.
     */
    @Attribute(name = "fid", required = false)
    Boolean fid = false;
    /**
     * Description of current field
     */
    @Attribute(name = "description", required = false)
    String description;
    @Attribute(name = "required", required = false)
    Boolean required = false;
    @Attribute(name = "system", required = false)
    Boolean system = false;
    @Attribute(name = "locked", required = false)
    Boolean locked = false;

    FormFieldWrap() {
    }

    /**
     * The name attribute is bound through this getter and setter pair rather than the field, so
     * subclass overrides of setName, such as the one in FormFieldSelect, run during parsing.
     */
    @Attribute(name = "name", required = false)
    public String getName() {
        return name;
    }

    @Attribute(name = "name", required = false)
    public void setName(String name) {
        this.name = name;
    }

    public boolean getFid() {
        return fid;
    }

    public void setFid(Boolean fid) {
        this.fid = fid;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public boolean getSystem() {
        return system;
    }

    public void setSystem(Boolean system) {
        this.system = system;
    }

    public boolean getLocked() {
        return locked;
    }

    public void setLocked(Boolean locked) {
        this.locked = locked;
    }

    public String getParamsName() {
        // For a field named "email", a system field gives the key email and any other field gives
        // visitor_info[email].
        return getSystem() ? getName() : VISITOR_INFO + "[" + getName() + "]";
    }

    @Override
    public Map<String, RequestBody> getMapParams() {
        Map<String, RequestBody> map = new HashMap<>();
        // getValue turns null into an empty string, so a field with no input still sends an empty
        // part.
        map.put(getParamsName(), getRequestBody(getValue()));
        return map;
    }
}
