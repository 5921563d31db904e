/*
 * Single-choice dialog for filtering by category. It displays the categories sorted by
 * CategoryComparator, which puts the "other" string last. Selections arrive and leave as indices
 * into the unsorted resource array, so each position is mapped between the two orders on the way
 * in and on the way out. OK reports the current choice, Clear reports -1, and Cancel reports
 * nothing. Each report goes, with getTag(), to the parent fragment if it implements
 * OnCategoryFilterListener, otherwise to the activity.
 */
package com.dralero.wila.ui.list;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.dralero.wila.R;

import java.util.Arrays;
import java.util.List;

public class CategoryFilterDialogFragment extends DialogFragment {
    public interface OnCategoryFilterListener {
        void onCategorySelected(int category, String tag);
    }
    /**
     * Display order, sorted. selectedIndex and the list's `which` values index this array.
     */
    private String[] categories;
    /**
     * Position in categories, or -1 when nothing is chosen.
     */
    private int selectedIndex = -1;

    /**
     * Resource order. The category numbers sent in and out are indices into this list.
     */
    private List<String> categoryList;

    /**
     * selectedCategory is an index into the resource array, or -1 for no filter.
     */
    public static CategoryFilterDialogFragment newInstance(int selectedCategory) {
        CategoryFilterDialogFragment fragment = new CategoryFilterDialogFragment();
        Bundle args = new Bundle();
        args.putInt("selected_category", selectedCategory);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Missing arguments or a missing key both fall back to -1.
        int selectedCategory = args == null ? -1 : args.getInt("selected_category", -1);
        categories = getResources().getStringArray(R.array.category_array);
        categoryList = Arrays.asList(getResources().getStringArray(R.array.category_array));
        Arrays.sort(categories, new CategoryPickerDialogFragment.CategoryComparator(getContext()));
        int selectedArrayIndex = -1;

        // Example: resource order ["Parks", "Other", "Cafes"] with "Other" as category_other sorts
        // to ["Cafes", "Parks", "Other"]. selectedCategory 0 ("Parks") gives selectedArrayIndex 1.
        // A value other than -1 must be a valid index, or categoryList.get throws.
        if (selectedCategory != -1) {
            for (int i = 0; i < categories.length; i++) {
                if (categories[i].equals(categoryList.get(selectedCategory))) {
                    selectedArrayIndex = i;
                    break;
                }
            }
        }
        // Confirming without tapping an item keeps the preselected category
        selectedIndex = selectedArrayIndex;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.category)
                .setSingleChoiceItems(categories, selectedArrayIndex, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A tap only records the choice; nothing is reported until OK.
                        selectedIndex = which;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Maps back by name. In the example above, choosing position 2 ("Other")
                        // reports 1. Duplicate names resolve to their first occurrence.
                        int category = selectedIndex == -1 ? -1
                                : categoryList.indexOf(categories[selectedIndex]);
                        if(getParentFragment() instanceof OnCategoryFilterListener){
                            ((OnCategoryFilterListener)getParentFragment()).onCategorySelected(category, getTag());
                        } else if(getActivity() instanceof OnCategoryFilterListener){
                            ((OnCategoryFilterListener)getActivity()).onCategorySelected(category, getTag());
                        }
                    }
                })
                .setNegativeButton(R.string.clear, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clear always reports -1, whatever is selected.
                        if(getParentFragment() instanceof OnCategoryFilterListener){
                            ((OnCategoryFilterListener)getParentFragment()).onCategorySelected(-1, getTag());
                        } else if(getActivity() instanceof OnCategoryFilterListener){
                            ((OnCategoryFilterListener)getActivity()).onCategorySelected(-1, getTag());
                        }
                    }
                })
                .setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
        ;
        return builder.create();

    }
}
