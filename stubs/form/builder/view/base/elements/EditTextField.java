package form.builder.view.base.elements;

import android.content.Context;

public class EditTextField {
    public EditTextField(Context context, String name, String label) {
    }

    public void setMultiLine(boolean multiLine) {
    }
}
