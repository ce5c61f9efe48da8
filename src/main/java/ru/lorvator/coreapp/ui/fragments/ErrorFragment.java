/*
 * Builds a simple error screen: a message line and an optional "try again" line whose text, colour
 * and click handler the caller supplies. The chained setters only store values, and onCreateView
 * reads them once to fill the layout, so they must be called before the view is created. A literal
 * string takes precedence over a resource id, and an id of 0 means unset, so the default resource
 * is used. Both texts are passed through Html.fromHtml, so HTML markup in them is rendered.
 */
package ru.lorvator.coreapp.ui.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.lorvator.coreapp.R;

public class ErrorFragment extends Fragment {

    private String text;

    private String repeatText;

    @StringRes
    private int textId;

    @StringRes
    private int repeatTextId;

    @ColorRes
    private int repeatTextColor;

    private View.OnClickListener onClickListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_error, container, false);

        // The resolved string is stored back into the field, so a later onCreateView for the same
        // instance reuses it and skips the lookup.
        if(text == null){
            if(textId == 0){
                textId = R.string.error_def_text;
            }

            text = getResources().getString(textId);
        }

        TextView textView = view.findViewById(R.id.text);
        textView.setText(Html.fromHtml(text));

        TextView repeatTextView = view.findViewById(R.id.repeat_text);

        // Without a listener the retry line has no purpose, so it is hidden and its text and
        // colour are never resolved.
        if(onClickListener != null){
            if(repeatText == null){
                if(repeatTextId == 0){
                    repeatTextId = R.string.error_connection_try_again;
                }

                repeatText = getResources().getString(repeatTextId);
            }

            repeatTextView.setText(Html.fromHtml(repeatText));

            int color;
            // A colour id of 0 means none was set, so the layout falls back to white.
            if(repeatTextColor == 0){
                color = getResources().getColor(R.color.white);
            }else{
                color = getResources().getColor(repeatTextColor);
            }

            repeatTextView.setTextColor(color);
            repeatTextView.setOnClickListener(onClickListener);
        }else{
            repeatTextView.setVisibility(View.GONE);
        }

        return view;
    }


    /**
     * Changes made after the view exists are not applied to it; they only affect the next
     * onCreateView.
     */
    public ErrorFragment setText(String text) {
        this.text = text;
        return this;
    }

    public ErrorFragment setText(@StringRes int textId) {
        this.textId = textId;
        return this;
    }

    public ErrorFragment setRepeatText(String text) {
        this.repeatText = text;
        return this;
    }

    public ErrorFragment setRepeatText(@StringRes int textId) {
        this.repeatTextId = textId;
        return this;
    }

    public ErrorFragment setRepeatTextColor(@ColorRes int color) {
        this.repeatTextColor = color;
        return this;
    }

    public ErrorFragment setRepeatOnClickListener(View.OnClickListener onClickListener){
        this.onClickListener = onClickListener;
        return this;
    }
}
