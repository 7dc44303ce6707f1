/*
 * Builds a dialog of three on/off download settings from the default shared preferences and writes
 * each toggle back as soon as it is tapped. There is no save step: the positive button only closes
 * the dialog. Keys, titles and current values sit in three parallel arrays whose order must match,
 * because the click listener picks the key by the position of the tapped item.
 */
package com.evdevio.mvt;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * The three download settings as toggles, saved to the default preferences at each tap.
 */
public class PopupSettingsFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final String[] keys = new String[]{StringGetter.get(getActivity(), R.string.settings_tag_key),
                StringGetter.get(getActivity(), R.string.settings_thumb_key),
                StringGetter.get(getActivity(), R.string.settings_clear_key)};
        String[] titles = new String[]{StringGetter.get(getActivity(), R.string.settings_tag_title),
                StringGetter.get(getActivity(), R.string.settings_thumb_title),
                StringGetter.get(getActivity(), R.string.settings_clear_title)};
        // The defaults differ by item. The first setting reads as on when it was never saved, and
        // the other two read as off. The dialog's first ticks come from these defaults, so
        // changing one here changes what an untouched setting means.
        boolean[] checked = new boolean[]{prefs.getBoolean(keys[0], true), prefs.getBoolean(keys[1], false), prefs.getBoolean(keys[2], false)};
        return new AlertDialog.Builder(getActivity())
                .setTitle(StringGetter.get(getActivity(), R.string.settings_title))
                .setMultiChoiceItems(titles, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // The which argument is the tapped row's index, so tapping the second row
                        // stores into keys[1]; apply writes in the background without blocking the
                        // click.
                        prefs.edit().putBoolean(keys[which], isChecked).apply();
                    }
                })
                .setPositiveButton(StringGetter.get(getActivity(), R.string.string_resource_017), null)
                .create();
    }
}
