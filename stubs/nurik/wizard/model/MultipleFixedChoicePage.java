// Stand-in for the nurik WizardPager copy (nurik.wizard.model, not served): page with any number of picks.
package nurik.wizard.model;

public class MultipleFixedChoicePage extends Page {
    public MultipleFixedChoicePage(ModelCallbacks callbacks, int titleRes, int descRes, String key) {
        super(callbacks, titleRes, descRes, key);
    }

    public MultipleFixedChoicePage setChoices(Choice... choices) {
        this.choices = choices;
        return this;
    }

    @Override
    public boolean isMultiple() {
        return true;
    }
}
