package form.builder.view.base.elements;

import android.content.Context;

public class FormSection {
    public FormSection(Context context, String title) {
    }

    public void addElement(EditTextField field) {
    }
}
