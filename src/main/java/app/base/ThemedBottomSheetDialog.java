/*
 * Passes the chosen theme resource straight to BottomSheetDialog, so each caller decides whether
 * the sheet is drawn dark or light.
 */
package app.base;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * A bottom sheet dialog in the given theme (BottomSheetDialogDark or BottomSheetDialogLight).
 */
public class ThemedBottomSheetDialog extends BottomSheetDialog {
    public ThemedBottomSheetDialog(Context context, int theme) {
        super(context, theme);
    }
}
