// Stand-in for the nurik WizardPager copy (nurik.wizard.model, not served): a choice page whose picked
// values live in its data Bundle; completed when something is picked.
package nurik.wizard.model;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

import nurik.wizard.ui.ChoicePageFragment;

public abstract class Page {
    private static final String WYBRANE = "_";

    protected final ModelCallbacks callbacks;
    private final int titleRes;
    private final int descRes;
    private final String key;
    private final Bundle data = new Bundle();
    private boolean required;
    protected Choice[] choices = new Choice[0];

    protected Page(ModelCallbacks callbacks, int titleRes, int descRes, String key) {
        this.callbacks = callbacks;
        this.titleRes = titleRes;
        this.descRes = descRes;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getDescRes() {
        return descRes;
    }

    public Choice[] getChoices() {
        return choices;
    }

    public Bundle getData() {
        return data;
    }

    public boolean isRequired() {
        return required;
    }

    public Page setRequired(boolean required) {
        this.required = required;
        return this;
    }

    public abstract boolean isMultiple();

    public ArrayList<String> getSelected() {
        // Single-choice pages also keep a string list under this key. WizardPager stores a
        // single-choice page's one pick as a plain string.
        ArrayList<String> wybrane = data.getStringArrayList(WYBRANE);
        return wybrane != null ? wybrane : new ArrayList<String>();
    }

    public void setSelected(ArrayList<String> values) {
        data.putStringArrayList(WYBRANE, values);
        notifyDataChanged();
    }

    public boolean isCompleted() {
        return !getSelected().isEmpty();
    }

    public boolean contains(String value) {
        return getSelected().contains(value);
    }

    public Fragment createFragment() {
        return ChoicePageFragment.create(key);
    }

    public void notifyDataChanged() {
        callbacks.onPageDataChanged(this);
    }

    /**
     * This copies the saved values into the page's own Bundle, and null just clears it.
     * WizardPager makes the given Bundle the page's data.
     */
    void resetData(Bundle saved) {
        data.clear();
        if (saved != null) data.putAll(saved);
        notifyDataChanged();
    }
}
