// Stand-in for the nurik WizardPager copy (nurik.wizard.model, not served): model change listener.
package nurik.wizard.model;

public interface ModelCallbacks {
    void onPageDataChanged(Page page);

    void onPageTreeChanged();
}
