// Stands in for the form-builder library (form.builder.view.base): an Activity that runs
// setupForm() and shows the added sections in a scrolling column.
package form.builder.view.base;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import form.builder.view.base.elements.FormSection;

public abstract class BaseFormActivity extends Activity {
    private final FormModel model = new FormModel();
    private LinearLayout form;

    protected abstract void setupForm();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        setContentView(scroll);
        setupForm();
    }

    public FormModel getModel() {
        return model;
    }

    public FormController getFormController() {
        return new FormController() {
            @Override
            public void addSection(FormSection section) {
                section.show(model);
                form.addView(section);
            }
        };
    }
}
