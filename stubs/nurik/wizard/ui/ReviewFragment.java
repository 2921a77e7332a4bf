// Stand-in for the nurik WizardPager copy (nurik.wizard.ui, not served): lists the model's current page
// sequence with what is picked on each (views built in code); a tap goes back to that page.
package nurik.wizard.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import nurik.wizard.model.AbstractWizardModel;
import nurik.wizard.model.Choice;
import nurik.wizard.model.ModelCallbacks;
import nurik.wizard.model.Page;

public class ReviewFragment extends Fragment {
    public interface Callbacks {
        AbstractWizardModel onGetModel();

        void onEditScreenAfterReview(String key);
    }

    private Callbacks callbacks;
    private AbstractWizardModel model;
    private LinearLayout lista;

    private final ModelCallbacks odświeżacz = new ModelCallbacks() {
        @Override
        public void onPageDataChanged(Page page) {
            wypełnij();
        }

        @Override
        public void onPageTreeChanged() {
            wypełnij();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        callbacks = (Callbacks) context;
        model = callbacks.onGetModel();
        model.registerListener(odświeżacz);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        model.unregisterListener(odświeżacz);
        callbacks = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        lista = new LinearLayout(getActivity());
        lista.setOrientation(LinearLayout.VERTICAL);
        wypełnij();
        ScrollView przewijak = new ScrollView(getActivity());
        przewijak.addView(lista);
        return przewijak;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        lista = null;
    }

    /**
     * Each row here comes straight from the page's picked labels. WizardPager's review list is
     * built from the review items every page supplies, sorted by their weight.
     */
    private void wypełnij() {
        if (lista == null || getActivity() == null) return;
        Context c = getActivity();
        int pad = (int) (16 * c.getResources().getDisplayMetrics().density);
        lista.removeAllViews();
        for (final Page page : model.getCurrentPageSequence()) {
            ArrayList<String> etykiety = new ArrayList<>();
            for (Choice choice : page.getChoices()) {
                if (page.contains(choice.getValue())) etykiety.add(c.getString(choice.getLabelRes()));
            }
            LinearLayout wiersz = new LinearLayout(c);
            wiersz.setOrientation(LinearLayout.VERTICAL);
            wiersz.setPadding(pad, pad / 2, pad, pad / 2);
            TextView tytuł = new TextView(c);
            tytuł.setTextAppearance(c, android.R.style.TextAppearance_Small);
            tytuł.setText(page.getTitleRes());
            wiersz.addView(tytuł);
            TextView wartość = new TextView(c);
            wartość.setTextAppearance(c, android.R.style.TextAppearance_Medium);
            wartość.setText(TextUtils.join(", ", etykiety));
            wiersz.addView(wartość);
            wiersz.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callbacks.onEditScreenAfterReview(page.getKey());
                }
            });
            lista.addView(wiersz);
        }
    }
}
