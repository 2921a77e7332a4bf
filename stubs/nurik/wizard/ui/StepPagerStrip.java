// Stand-in for the nurik WizardPager copy (nurik.wizard.ui, not served): a row of one tab per page, the
// current one highlighted; a tap on a tab tells the listener its position.
package nurik.wizard.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class StepPagerStrip extends View {
    public interface OnPageSelectedListener {
        void onPageStripSelected(int position);
    }

    private int pageCount;
    private int currentPage;
    private OnPageSelectedListener listener;
    private final Paint farba = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp;

    public StepPagerStrip(Context context) {
        this(context, null);
    }

    public StepPagerStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = context.getResources().getDisplayMetrics().density;
    }

    public void setOnPageSelectedListener(OnPageSelectedListener listener) {
        this.listener = listener;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int count) {
        pageCount = count;
        invalidate();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int page) {
        currentPage = page;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = (int) (8 * dp) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    private float szerokośćZakładki() {
        return (float) (getWidth() - getPaddingLeft() - getPaddingRight()) / pageCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pageCount <= 0) return;
        float w = szerokośćZakładki();
        float odstęp = 2 * dp;
        for (int i = 0; i < pageCount; i++) {
            farba.setColor(i < currentPage ? 0xFF4E7D9B : i == currentPage ? 0xFF33B5E5 : 0x33FFFFFF);
            float x = getPaddingLeft() + i * w;
            canvas.drawRect(x, getPaddingTop(), x + w - odstęp, getHeight() - getPaddingBottom(), farba);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pageCount <= 0 || event.getActionMasked() != MotionEvent.ACTION_DOWN) return super.onTouchEvent(event);
        int i = (int) ((event.getX() - getPaddingLeft()) / szerokośćZakładki());
        if (listener != null) listener.onPageStripSelected(Math.max(0, Math.min(pageCount - 1, i)));
        return true;
    }
}
