/*
 * Places children row by row in a grid whose column count follows the measured width. Positions
 * are reassigned only when the column count or child count changed since the last measure.
 */
package sg.elvinix.inventoryposnative;

import android.content.Context;
import android.widget.GridLayout;

final class CompactPaymentGrid extends GridLayout {
    private final int maxColumns;
    private final int minCellWidth;
    private int measuredColumns = -1;
    /**
     * Both caches start at -1 so the first measure always assigns positions.
     */
    private int measuredChildren = -1;

    CompactPaymentGrid(Context context, int maxColumns, int minCellWidthDp) {
        super(context);
        this.maxColumns = maxColumns;
        minCellWidth = DeviceSettingsUi.dp(context, minCellWidthDp);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int available = Math.max(0, widthSize - getPaddingLeft() - getPaddingRight());
        // Width over minCellWidth, kept between 1 and maxColumns: 1000 px free, a 300 px minimum
        // and maxColumns 4 give 3; 200 px gives 1. minCellWidth must be positive, being the
        // divisor.
        int columns = Math.max(1, Math.min(maxColumns, available / minCellWidth));
        int children = getChildCount();
        if (columns != measuredColumns || children != measuredChildren) {
            measuredColumns = columns; measuredChildren = children;
            // Reset specs before shrinking the column count so no child lies outside the new grid.
            for (int i = 0; i < children; i++) {
                LayoutParams params = (LayoutParams) getChildAt(i).getLayoutParams();
                params.rowSpec = GridLayout.spec(UNDEFINED);
                params.columnSpec = GridLayout.spec(UNDEFINED, 1f);
                getChildAt(i).setLayoutParams(params);
            }
            setColumnCount(columns);
            // Rounds up: 5 children in 2 columns need 3 rows.
            setRowCount((children + columns - 1) / columns);
            for (int i = 0; i < children; i++) {
                LayoutParams params = (LayoutParams) getChildAt(i).getLayoutParams();
                params.rowSpec = GridLayout.spec(i / columns);
                // Child i goes to row i / columns and column i % columns, each column weighted 1
                // so they share the width equally.
                params.columnSpec = GridLayout.spec(i % columns, 1f);
                getChildAt(i).setLayoutParams(params);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
