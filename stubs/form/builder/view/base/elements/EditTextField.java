// Stands in for the form-builder library's EditTextField: a label and a text box bound to
// the model value under the field's name.
package form.builder.view.base.elements;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import form.builder.view.base.FormModel;

public class EditTextField extends LinearLayout {
    private final String name;
    private final EditText edit;

    public EditTextField(Context context, String name, String label) {
        super(context);
        this.name = name;
        setOrientation(VERTICAL);
        TextView text = new TextView(context);
        text.setText(label);
        addView(text);
        edit = new EditText(context);
        edit.setSingleLine(true);
        addView(edit);
    }

    public void setMultiLine(boolean multiLine) {
        edit.setSingleLine(!multiLine);
    }

    void show(final FormModel model) {
        Object value = model.getValue(name);
        if (value != null) {
            edit.setText(value.toString());
        }
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                model.setValue(name, s.toString());
            }
        });
    }
}
