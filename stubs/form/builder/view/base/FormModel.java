package form.builder.view.base;

public class FormModel {
    public Object getValue(String name) {
        return null;
    }

    public void setValue(String name, Object value) {
    }
}
