package jp.gr.java_conf.indoorcorgi.tenkidb;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

/**
 * A list dialog that shows each item's title with its help text under it. A tap closes the dialog
 * and reports the item's position to the listener.
 */
public class HelpListDialog {

    static class Item {
        String title;
        String help;

        Item(String title, String help) {
            this.title = title;
            this.help = help;
        }
    }

    interface Listener {
        void itemClicked(int which);
    }

    private AlertDialog.Builder builder;

    HelpListDialog(Context context, final ArrayList<Item> itemList, final Listener listener) {
        ArrayAdapter<Item> adapter = new ArrayAdapter<Item>(context, android.R.layout.simple_list_item_2, android.R.id.text1, itemList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text1)).setText(itemList.get(position).title);
                ((TextView) view.findViewById(android.R.id.text2)).setText(itemList.get(position).help);
                return view;
            }
        };
        // A plain list (no choice mode) dismisses the dialog itself after the click.
        builder = new AlertDialog.Builder(context);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.itemClicked(which);
            }
        });
    }

    void setTitle(String title) {
        builder.setTitle(title);
    }

    void show() {
        builder.create().show();
    }
}
