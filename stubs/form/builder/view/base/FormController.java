package form.builder.view.base;

import form.builder.view.base.elements.FormSection;

public class FormController {
    public void addSection(FormSection section) {
    }
}
