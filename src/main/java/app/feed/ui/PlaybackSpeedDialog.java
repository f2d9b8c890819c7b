/*
 * Single-choice dialog over the layout arrays. The caller sets moduleId, module and the listeners
 * before showing it; onCreateDialog marks the module's current layout, and a pick saves it through
 * feedStore, tells the listener and closes. onDismiss forwards to the extra dismiss listener.
 */
package app.feed.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.sport.club.internacional.hoje.emzcargdkuxrzkwqmrq.R;

import app.common.util.AppLog;

/**
 * The layout chooser of an article list: the picked layout is kept for the module in the store
 * and reported to the listener.
 */
public class PlaybackSpeedDialog extends DialogFragment {
    public interface Listener {
        void onLayoutChanged(String layout);
    }

    public Long moduleId;
    public Module module;
    public Listener listener;
    public DialogInterface.OnDismissListener onDismissListener;

    public static PlaybackSpeedDialog newInstance() {
        return new PlaybackSpeedDialog();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // layout_values and layout_entries must list the same layouts in the same order, since the
        // picked index reads both.
        final String[] layouts = getResources().getStringArray(R.array.layout_values);
        int checked = -1;
        for (int i = 0; i < layouts.length; i++) {
            // Stays -1, so nothing is checked, when module is null or its layout is not in the
            // list.
            if (module != null && layouts[i].equals(module.getLayout())) checked = i;
        }
        return new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(R.string.layout)
                .setSingleChoiceItems(R.array.layout_entries, checked, (dialog, which) -> {
                    // If saving throws, the error is logged, the listener is not called and the
                    // dialog still closes.
                    try {
                        ApplicationContext appContext = (ApplicationContext) requireActivity().getApplicationContext();
                        appContext.feedStore.setModuleLayout(moduleId, layouts[which]);
                        if (listener != null) listener.onLayoutChanged(layouts[which]);
                    } catch (Exception ex) {
                        AppLog.logError(ex);
                    }
                    dismiss();
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) onDismissListener.onDismiss(dialog);
    }
}
