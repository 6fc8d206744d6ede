/*
 * Collects a title, the row texts, an optional checked index and a selection listener through
 * setters, then builds a ListView from them in setupView. The checked index decides both the row
 * layout and the choice mode. Every row tap goes to the listener and closes the dialog.
 */
package com.mibetro.midrive.base.ui.view;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mibetro.midrive.base.R;

import java.util.List;

/**
 * A title over a list of texts. A checked index of 0 or more shows the list as single choice with
 * that row checked. Tapping a row reports its position and closes the dialog.
 */
public class ListDialog extends BaseDialog {
    private String title;
    private List<String> items;
    /**
     * -1 means no row is checked and the rows show as plain text.
     */
    private int checkedIndex = -1;
    private OnItemSelectedListener itemSelectedListener;

    public ListDialog(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.midrive_dialog_list;
    }

    @Override
    public void setupView(Window window) {
        ((TextView) window.findViewById(R.id.title)).setText(title);
        ListView listView = (ListView) window.findViewById(R.id.midrive_list);
        // For example, setItems(list, 2) gives radio-button rows with the third row checked, while
        // setItems(list) gives plain rows with no choice mode.
        int itemLayout = checkedIndex >= 0 ? android.R.layout.simple_list_item_single_choice : android.R.layout.simple_list_item_1;
        // The items are only read here, so setItems must be called before the dialog is first
        // shown to have any effect.
        listView.setAdapter(new ArrayAdapter<String>(getContext(), itemLayout, items));
        if (checkedIndex >= 0) {
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setItemChecked(checkedIndex, true);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (itemSelectedListener != null) {
                    // Reports the tapped row's index in the items list and then closes; there is
                    // no separate confirm step.
                    itemSelectedListener.onItemSelected(position);
                }
                dismiss();
            }
        });
    }

    public void setTitleText(String title) {
        this.title = title;
    }

    public void setItems(List<String> items) {
        // The one-argument form resets any earlier checked index to -1.
        setItems(items, -1);
    }

    public void setItems(List<String> items, int checkedIndex) {
        this.items = items;
        this.checkedIndex = checkedIndex;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        itemSelectedListener = listener;
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }
}
