package lib.dialog.widget.menu;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * A titled list of text items. A tap goes to the item click listener; the dialog stays open until
 * the listener dismisses it. The view argument is not used.
 */
public class ItemMenuDialog extends Dialog {

    private final ListView listView;

    public ItemMenuDialog(Context context, String[] items, View animateView) {
        super(context);
        listView = new ListView(context);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items));
        setContentView(listView);
    }

    public ItemMenuDialog title(String title) {
        setTitle(title);
        return this;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }
}
