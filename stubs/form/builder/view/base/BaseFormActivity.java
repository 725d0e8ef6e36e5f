package form.builder.view.base;

import android.app.Activity;

public abstract class BaseFormActivity extends Activity {
    protected abstract void setupForm();

    public FormModel getModel() {
        return null;
    }

    public FormController getFormController() {
        return null;
    }
}
