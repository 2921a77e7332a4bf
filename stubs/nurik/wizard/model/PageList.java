// Stand-in for the nurik WizardPager copy (nurik.wizard.model, not served): the model's pages in order.
package nurik.wizard.model;

import java.util.ArrayList;
import java.util.Arrays;

public class PageList extends ArrayList<Page> {
    public PageList(Page... pages) {
        super(Arrays.asList(pages));
    }
}
