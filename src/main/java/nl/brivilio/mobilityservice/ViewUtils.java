/*
 * Checks only the direct children of parent, in order, and returns the first whose id matches,
 * cast to ViewGroup. It returns null when no child matches.
 */
package nl.brivilio.mobilityservice;

import android.view.View;
import android.view.ViewGroup;

public class ViewUtils {
    protected static ViewGroup findChildViewGroup(ViewGroup parent, int id) {
        ViewGroup group = null;
        for (int iRow = 0; iRow < parent.getChildCount(); iRow++) {
            View view = parent.getChildAt(iRow);
            if (view.getId() == id) {
                group = (ViewGroup) view;
                break;
            }
        }
        return group;
    }
}
