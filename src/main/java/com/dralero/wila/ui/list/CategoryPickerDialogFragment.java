/*
 * List dialog that reports a tapped category at once, with no confirm step. It shows the
 * categories sorted by CategoryComparator but reports the category's index in the unsorted
 * resource array. The index and getTag() go to the parent fragment if it implements
 * OnCategoryChosenListener, otherwise to the activity. CategoryComparator is public and static so
 * the filter dialog uses the same ordering.
 */
package com.dralero.wila.ui.list;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.dralero.wila.R;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class CategoryPickerDialogFragment extends DialogFragment {
    /**
     * Sorted display order; the `which` from a tap indexes this array.
     */
    String[] categories;

    /**
     * Resource order, which the reported category numbers refer to.
     */
    List<String> categoryList;
    public interface OnCategoryChosenListener {
        void onCategoryChosen(int category, String tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        categories = getResources().getStringArray(com.dralero.wila.R.array.category_array);
        categoryList = Arrays.asList(getResources().getStringArray(R.array.category_array));
        Arrays.sort(categories, new CategoryComparator(getContext()));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(com.dralero.wila.R.string.category)
                .setItems(categories, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Example: resource ["Parks", "Other", "Cafes"] displays as ["Cafes",
                        // "Parks", "Other"]. Tapping position 0 ("Cafes") reports 2.
                        int category = categoryList.indexOf(categories[which]);
                        if(getParentFragment() instanceof OnCategoryChosenListener){
                            ((OnCategoryChosenListener)getParentFragment()).onCategoryChosen(category, getTag());
                        } else if(getActivity() instanceof OnCategoryChosenListener){
                            ((OnCategoryChosenListener)getActivity()).onCategoryChosen(category, getTag());
                        }
                    }
                })
        ;
        return builder.create();
    }

    /**
     * Raw Comparator, so every sorted element must be a String, or the casts in compare throw
     * ClassCastException.
     */
    public static class CategoryComparator implements Comparator{
        private final Context context;

        public CategoryComparator(Context context){
            this.context = context;
        }

        /**
         * A string equal to category_other sorts after everything else. Other strings use
         * String.compareTo, which is case-sensitive. Example: ("Other", "Bars") returns 1, so
         * "Bars" comes first.
         */
        public int compareCategories(String first, String second) {
            // Looked up on every comparison from the context's current resources.
            String other = context.getString(R.string.category_other);
            if (first.equals(other)) {
                return 1;
            } else if (second.equals(other)) {
                return -1;
            } else {
                return first.compareTo(second);
            }
        }

        @Override
        public int compare(Object first, Object second){
            return compareCategories((String)first, (String) second);
        }
    }
}
