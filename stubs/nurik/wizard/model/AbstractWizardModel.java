// Stand-in for the nurik WizardPager copy (nurik.wizard.model, not served): the pages of a wizard, their
// listeners, and save()/load() of every page's data Bundle under its key.
package nurik.wizard.model;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractWizardModel implements ModelCallbacks {
    private final List<ModelCallbacks> listeners = new ArrayList<>();
    private final PageList rootPageList;

    public AbstractWizardModel(Context context) {
        rootPageList = onNewRootPageList();
    }

    protected abstract PageList onNewRootPageList();

    @Override
    public void onPageDataChanged(Page page) {
        for (ModelCallbacks l : new ArrayList<>(listeners)) l.onPageDataChanged(page);
    }

    @Override
    public void onPageTreeChanged() {
        for (ModelCallbacks l : new ArrayList<>(listeners)) l.onPageTreeChanged();
    }

    public void registerListener(ModelCallbacks listener) {
        listeners.add(listener);
    }

    public void unregisterListener(ModelCallbacks listener) {
        listeners.remove(listener);
    }

    public Page findByKey(String key) {
        for (Page page : rootPageList) if (page.getKey().equals(key)) return page;
        return null;
    }

    /**
     * Here the sequence is a copy of the root pages. WizardPager flattens the page tree instead,
     * so each branch page also adds the pages of its current choice.
     */
    public List<Page> getCurrentPageSequence() {
        return new ArrayList<>(rootPageList);
    }

    public Bundle save() {
        Bundle bundle = new Bundle();
        for (Page page : rootPageList) bundle.putBundle(page.getKey(), page.getData());
        return bundle;
    }

    public void load(Bundle saved) {
        if (saved == null) return;
        for (String key : saved.keySet()) {
            Page page = findByKey(key);
            if (page != null) page.resetData(saved.getBundle(key));
        }
    }
}
