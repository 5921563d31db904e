/*
 * Builds an AlertDialog around one EditText, using the title, starting text, hint and multiline
 * flag that newInstance stores in the arguments. Links in the starting text are turned into spans,
 * and the whole text is selected. OK reads the current text and hands it on; Cancel only closes
 * the dialog. The soft keyboard is requested once the field gains focus.
 */
package com.dralero.wila.ui.list;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.dralero.wila.R;

/**
 * Edits one string and hands the result, with the tag from getTag(), to getParentFragment() if it
 * implements OnTextEnteredListener, else to getActivity().
 */
public class TextInputDialogFragment extends DialogFragment {
    public interface OnTextEnteredListener {
        void onTextEntered(String input, String tag);
    }

    /**
     * Every value goes into the arguments so it survives fragment recreation.
     */
    public static TextInputDialogFragment newInstance(String title, String input, String hint, boolean multiline) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("default_text", input);
        args.putString("hint", hint);
        args.putBoolean("multiline", multiline);
        TextInputDialogFragment fragment = new TextInputDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = args.getString("title");
        String input = args.getString("default_text");
        String hint = args.getString("hint");
        boolean multiline = args.getBoolean("multiline");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit, null);
        EditText editText = dialogView.findViewById(R.id.edit_text);
        // Lets the link spans added below respond to taps.
        editText.setMovementMethod(LinkMovementMethod.getInstance());
        builder.setView(dialogView);
        editText.setHint(hint);
        // A null or empty input leaves the field blank, showing the hint.
        if (!TextUtils.isEmpty(input)) {
            SpannableString linkifiedInput = new SpannableString(input);
            // Linkify.ALL marks web URLs, email addresses, phone numbers and map addresses.
            Linkify.addLinks(linkifiedInput, Linkify.ALL);
            editText.setText(linkifiedInput);
            // Selecting the full text means typing replaces the default.
            editText.setSelection(0, linkifiedInput.length());
        }
        // Multiline allows line breaks and capitalises sentences. Single-line gets one line and a
        // Done key. No editor-action listener is set, so Done does not press OK.
        if(multiline) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        } else {
            editText.setLines(1);
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        builder.setTitle(title);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // toString() drops the link spans, so the listener receives plain text.
                String userInput = editText.getText().toString();
                String tag = getTag();
                if(getParentFragment() instanceof OnTextEnteredListener) {
                    ((OnTextEnteredListener)getParentFragment()).onTextEntered(userInput, tag);
                } else if(getActivity() instanceof OnTextEnteredListener) {
                    ((OnTextEnteredListener)getActivity()).onTextEntered(userInput, tag);
                }
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        // Created before the focus listener so the listener can reach the dialog's window.
        Dialog dialog = builder.create();
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    // Set on the window when focus arrives, so the keyboard is shown for the
                    // focused field.
                    dialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        return dialog;
    }
}
