// Stand-in for the nurik WizardPager copy (nurik.wizard.model, not served): page with one pick.
package nurik.wizard.model;

public class SingleFixedChoicePage extends Page {
    public SingleFixedChoicePage(ModelCallbacks callbacks, int titleRes, int descRes, String key) {
        super(callbacks, titleRes, descRes, key);
    }

    public SingleFixedChoicePage setChoices(Choice... choices) {
        this.choices = choices;
        return this;
    }

    @Override
    public boolean isMultiple() {
        return false;
    }
}
