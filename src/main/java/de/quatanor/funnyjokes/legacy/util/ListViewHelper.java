/*
 * Sets a ListView's height to the summed measured heights of its rows plus dividers, so the list
 * can show every row without scrolling itself.
 */
package de.quatanor.funnyjokes.legacy.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public final class ListViewHelper {
    private ListViewHelper() {
    }

    public static void expandListView(ListView listView) {
        expandListView(listView, 0);
    }

    public static void expandListView(ListView listView, int headerCount) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }

        int itemCount = adapter.getCount();
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        if (itemCount == 0) {
            params.height = 0;
            listView.setLayoutParams(params);
            return;
        }

        int previousHeight = params.height;
        // With 0 < headerCount < itemCount and a positive current height, the current height
        // stands in for the first headerCount rows and only the later rows are measured. Example:
        // 5 rows, headerCount 3, height 300, two new 50-pixel rows and a divider of 1 give 300 +
        // 100 + 1 × 2 = 402.
        boolean hasTrailingContent = headerCount > 0 && headerCount < itemCount && previousHeight > 0;
        if (!hasTrailingContent) {
            previousHeight = 0;
            headerCount = 0;
        }

        int totalHeight = 0;
        int width = listView.getWidth();
        int widthSpec;
        // Before layout the width is 0, so rows are measured unconstrained and wrapped text may
        // come out shorter than on screen.
        if (width > 0) {
            widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        } else {
            widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        if (headerCount == 0) {
            totalHeight = 0;
        } else {
            totalHeight = previousHeight;
        }

        for (int i = headerCount; i < itemCount; i++) {
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(widthSpec, heightSpec);
            totalHeight += listItem.getMeasuredHeight();
        }

        int dividerHeight = listView.getDividerHeight();
        int dividerCount;
        if (headerCount == 0) {
            dividerCount = Math.max(0, itemCount - 1);
        } else {
            dividerCount = Math.max(0, itemCount - headerCount);
        }
        params.height = totalHeight + dividerHeight * dividerCount;
        listView.setLayoutParams(params);
    }
}
