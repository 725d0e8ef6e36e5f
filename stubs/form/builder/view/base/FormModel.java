// Stands in for the form-builder library's model: the form's values by field name.
package form.builder.view.base;

import java.util.HashMap;

public class FormModel {
    private final HashMap<String, Object> values = new HashMap<String, Object>();

    public Object getValue(String name) {
        return values.get(name);
    }

    public void setValue(String name, Object value) {
        values.put(name, value);
    }
}
