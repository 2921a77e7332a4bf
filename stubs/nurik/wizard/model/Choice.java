// Stand-in for the nurik WizardPager copy (nurik.wizard.model, not served): one choice of a page.
package nurik.wizard.model;

public class Choice {
    private final int labelRes;
    private final String value;

    public Choice(int labelRes, String value) {
        this.labelRes = labelRes;
        this.value = value;
    }

    public int getLabelRes() {
        return labelRes;
    }

    public String getValue() {
        return value;
    }
}
