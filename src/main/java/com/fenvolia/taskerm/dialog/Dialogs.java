package com.fenvolia.taskerm.dialog;

import android.app.AlertDialog;

import io.reactivex.Single;
import io.reactivex.subjects.SingleSubject;

import java.util.List;

/**
 * The app's dialogs as Singles that give their answer once the dialog closes.
 */
public final class Dialogs {

    /**
     * Shows the items; tapping one answers Ok with it, cancelling answers Cancel with null. Call
     * on the main thread.
     */
    public static <T> Single<SingleChoiceResult<T>> dialogSingleChoice(SingleChoiceArgs<T> args) {
        final SingleSubject<SingleChoiceResult<T>> subject = SingleSubject.create();
        final List<T> items = args.getItems();
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++)
            labels[i] = String.valueOf(items.get(i));
        AlertDialog.Builder builder = new AlertDialog.Builder(args.getContext())
                .setTitle(args.getTitleRes())
                .setCancelable(args.isCancelable())
                .setSingleChoiceItems(labels, items.indexOf(args.getSelected()), (dialog, which) -> {
                    subject.onSuccess(new SingleChoiceResult<>(SingleChoiceResult.Button.Ok, items.get(which)));
                    dialog.dismiss();
                })
                .setOnCancelListener(dialog -> subject.onSuccess(new SingleChoiceResult<T>(SingleChoiceResult.Button.Cancel, null)));
        if (args.getIconRes() != null)
            builder.setIcon(args.getIconRes());
        builder.show();
        return subject;
    }
}
