// Stands in for the form-builder library's form controller: takes the sections to show.
package form.builder.view.base;

import form.builder.view.base.elements.FormSection;

public interface FormController {
    void addSection(FormSection section);
}
