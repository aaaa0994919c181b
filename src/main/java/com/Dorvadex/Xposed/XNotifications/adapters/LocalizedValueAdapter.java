/*
 * Lists editable text labels: one row per default label key, showing its current localized value,
 * and a tap edits the value in a dialog. reload reads a Localization from AppSettings and takes
 * the keys from the default label list. An OK in the dialog writes the new value into that
 * Localization and saves it to settings at once. resetValues overwrites the settings with defaults
 * and then reloads.
 */
package com.Dorvadex.Xposed.XNotifications.adapters;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Dorvadex.Xposed.XNotifications.R;
import com.Dorvadex.Xposed.XNotifications.model.AppSettings;
import com.Dorvadex.Xposed.XNotifications.model.Localization;

import java.util.ArrayList;

public class LocalizedValueAdapter extends RecyclerView.Adapter {

    private AppCompatActivity activity;
    private AppSettings settings;
    /**
     * Current values, read from settings by reload and written back by saveValues. The edit dialog
     * changes it in place.
     */
    private Localization store;
    /**
     * Row keys come only from the default labels, so keys stored in settings but absent from the
     * defaults never get a row.
     */
    private ArrayList<String> items = new ArrayList<>();

    public LocalizedValueAdapter(AppCompatActivity activity) {
        this.activity = activity;
        this.settings = AppSettings.getSettings(activity);
        reload();
    }

    public LocalizedValueViewHolder createRow(ViewGroup parent, int viewType) {
        // create a new view
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.localized_value_row_view, parent, false);
        return new LocalizedValueViewHolder(itemView);
    }

    public void reload() {
        ArrayList<String> defaults = Localization.getDefaultLabels();
        // Read from settings on every call, so values written by resetValues or saveValues show up
        // after reload.
        this.store = Localization.fromSettings(settings);
        this.items.clear();
        this.items.addAll(defaults);
        this.notifyDataSetChanged();
    }

    public void bindRow(final LocalizedValueViewHolder holder, final int position) {
        final String key = items.get(position);
        // The value captured at bind time fills the dialog. After an edit, notifyDataSetChanged
        // rebinds the row, so the next dialog shows the saved value.
        final String value = store.localize(key);

        holder.getTitleView().setText(key);
        holder.getValueView().setText(value);

        holder.getContainer().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setMessage(key);
                dialog.setCancelable(true);

                // Inflated without a parent because the dialog hosts it. The layout must contain
                // an EditText with id android.R.id.edit.
                View dialogView = activity.getLayoutInflater().inflate(R.layout.edit_text_view, null);
                final EditText text = (EditText) dialogView.findViewById(android.R.id.edit);
                text.setText(value);

                dialog.setView(dialogView);

                dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The text is stored exactly as typed, empty text included.
                        String val = text.getText().toString();
                        store.put(key, val);
                        // Every confirmed edit saves the whole Localization, not just the changed
                        // key.
                        saveValues();
                        notifyDataSetChanged();
                    }
                });

                dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                dialog.show();
            }
        });
    }

    /**
     * Writes a fresh default Localization to settings. reload then reads it back, so the rows and
     * store match settings.
     */
    public void resetValues() {
        Localization defaults = Localization.createDefault();
        Localization.saveToSettings(defaults, settings);
        reload();
    }

    /**
     * Persists the in-memory store. The dialog's OK handler calls it after each edit.
     */
    public void saveValues() {
        Localization.saveToSettings(store, settings);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((LocalizedValueViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRow(parent, viewType);
    }

    /**
     * Inner class holding the title, value and container views, found once per inflated row.
     */
    class LocalizedValueViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private TextView valueView;
        private LinearLayout container;

        public LocalizedValueViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(android.R.id.text1);
            this.valueView = (TextView) itemView.findViewById(android.R.id.text2);
            this.container = (LinearLayout) itemView.findViewById(R.id.container);
        }

        public TextView getTitleView() {
            return titleView;
        }

        public TextView getValueView() {
            return valueView;
        }

        public LinearLayout getContainer() {
            return container;
        }
    }
}
