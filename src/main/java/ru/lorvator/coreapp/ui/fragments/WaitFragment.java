package ru.lorvator.coreapp.ui.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.lorvator.coreapp.R;

/**
 * Shows a single wait message. The text and colour set before the view is created are applied when
 * it inflates.
 */
public class WaitFragment extends Fragment {
    private String text;
    private int textColor;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wait_text, container, false);
        if (text == null) {
            text = getResources().getString(R.string.wait_fragment_def_text);
        }

        TextView textView = view.findViewById(R.id.wait_text);
        textView.setText(text);
        // textColor holds a colour resource id, not a colour value. Zero means none was set and
        // white is used. The resolved colour is kept apart, so the view can be inflated again.
        int color;
        if (textColor == 0) {
            color = getResources().getColor(R.color.white);
        } else {
            color = getResources().getColor(textColor);
        }
        textView.setTextColor(color);
        return view;
    }

    public WaitFragment setText(String text) {
        this.text = text;
        return this;
    }

    public WaitFragment setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }
}
