// Stands in for the form-builder library's FormSection: a titled group of fields.
package form.builder.view.base.elements;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import form.builder.view.base.FormModel;

public class FormSection extends LinearLayout {
    public FormSection(Context context, String title) {
        super(context);
        setOrientation(VERTICAL);
        TextView text = new TextView(context);
        text.setText(title);
        addView(text);
    }

    public void addElement(EditTextField field) {
        addView(field);
    }

    public void show(FormModel model) {
        for (int i = 1; i < getChildCount(); i++) {
            ((EditTextField) getChildAt(i)).show(model);
        }
    }
}
