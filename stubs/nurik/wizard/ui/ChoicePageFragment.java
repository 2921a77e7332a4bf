// Stand-in for the nurik WizardPager copy (nurik.wizard.ui, not served): shows a page's title, description
// and choices (radio buttons or check boxes, built in code), stores what is picked and tells the model.
package nurik.wizard.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import nurik.wizard.model.Choice;
import nurik.wizard.model.Page;

/**
 * Here one class serves both page kinds and builds its views in code. WizardPager has separate
 * single- and multiple-choice list fragments that inflate a layout.
 */
public class ChoicePageFragment extends Fragment {
    private static final String ARG_KEY = "key";

    private Page page;

    public static ChoicePageFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);
        ChoicePageFragment fragment = new ChoicePageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        page = ((PageFragmentCallbacks) context).onGetPage(getArguments().getString(ARG_KEY));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context c = getActivity();
        int pad = (int) (16 * c.getResources().getDisplayMetrics().density);
        LinearLayout lista = new LinearLayout(c);
        lista.setOrientation(LinearLayout.VERTICAL);
        lista.setPadding(pad, pad, pad, pad);

        TextView tytuł = new TextView(c);
        tytuł.setTextAppearance(c, android.R.style.TextAppearance_Large);
        tytuł.setText(page.getTitleRes());
        lista.addView(tytuł);
        TextView opis = new TextView(c);
        opis.setText(page.getDescRes());
        opis.setPadding(0, pad / 2, 0, pad / 2);
        lista.addView(opis);

        ArrayList<String> wybrane = page.getSelected();
        if (page.isMultiple()) {
            for (final Choice choice : page.getChoices()) {
                CheckBox box = new CheckBox(c);
                box.setText(choice.getLabelRes());
                box.setChecked(wybrane.contains(choice.getValue()));
                box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton b, boolean checked) {
                        ArrayList<String> teraz = new ArrayList<>();
                        for (Choice ch : page.getChoices()) {
                            if (ch == choice ? checked : page.contains(ch.getValue())) teraz.add(ch.getValue());
                        }
                        page.setSelected(teraz);
                    }
                });
                lista.addView(box);
            }
        } else {
            RadioGroup grupa = new RadioGroup(c);
            for (final Choice choice : page.getChoices()) {
                RadioButton przycisk = new RadioButton(c);
                przycisk.setId(View.generateViewId());
                przycisk.setText(choice.getLabelRes());
                grupa.addView(przycisk);
                if (wybrane.contains(choice.getValue())) grupa.check(przycisk.getId());
                przycisk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton b, boolean checked) {
                        if (!checked) return;
                        ArrayList<String> teraz = new ArrayList<>();
                        teraz.add(choice.getValue());
                        page.setSelected(teraz);
                    }
                });
            }
            lista.addView(grupa);
        }

        ScrollView przewijak = new ScrollView(c);
        przewijak.addView(lista);
        return przewijak;
    }
}
