// Stand-in for the nurik WizardPager copy (nurik.wizard.ui, not served): the activity hands pages to their fragments.
package nurik.wizard.ui;

import nurik.wizard.model.Page;

public interface PageFragmentCallbacks {
    Page onGetPage(String key);
}
