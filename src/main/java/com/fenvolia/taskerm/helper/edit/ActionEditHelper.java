/*
 * Backs the action edit screen by forwarding each edit event to a per-action delegate, a TargetRef
 * created by the ActionSpec that selectAction looks up. selectAction must run before the
 * forwarding methods can reach anything. Until then, or when the spec lookup yields null, each
 * query returns a fixed fallback and each Unit-returning hook returns null instead of
 * Unit.INSTANCE. setupFields and requestSimCard work without a delegate; requestSimCard fills a
 * text field from a SIM card picker shown through a phone-state permission request.
 */
package com.fenvolia.taskerm.helper.edit;

import io.reactivex.Single;

import android.content.Context;
import android.widget.EditText;
import android.widget.Spinner;

import com.fenvolia.taskerm.action.ActionSpec;
import com.fenvolia.taskerm.action.ActionSpecs;
import com.fenvolia.taskerm.dialog.Dialogs;
import com.fenvolia.taskerm.dialog.SingleChoiceArgs;
import com.fenvolia.taskerm.dialog.SingleChoiceResult;
import com.fenvolia.taskerm.helper.EditHelper;
import com.fenvolia.taskerm.sim.SimCards;
import com.fenvolia.taskerm.util.DefaultVariableStore;
import com.fenvolia.taskerm.util.PermissionRequest;
import com.fenvolia.taskerm.util.PermissionResult;
import com.fenvolia.taskerm.util.VariableStore;

import io.reactivex.functions.Consumer;

import kotlin.Unit;
import kotlin.collections.ArraysKt;

import net.ixletro.android.taskerm.ActionEdit;
import net.ixletro.android.taskerm.BundleArg;
import net.ixletro.android.taskerm.R;
import net.ixletro.android.taskerm.TaskAction;

public final class ActionEditHelper extends EditHelper<ActionEdit> {

    /**
     * Set only by selectAction. Null means no action is chosen or the spec lookup gave null, and
     * each forwarding method checks it first.
     */
    private TargetRef<?> delegate;

    public ActionEditHelper(ActionEdit activity) {
        super(activity);
    }

    public final void selectAction(int code) {
        // The check asks the delegate already in place, so an index the previous delegate skips
        // leaves that delegate unchanged; with no delegate nothing is skipped.
        if (isIndexSkipped(code)) return;
        ActionSpec action = ActionSpecs.getAll().get(code);
        // A null spec clears the delegate, so later calls fall back to their defaults.
        delegate = action == null ? null : action.createHelper(getActivity());
    }

    public final void passArgs(ActionArgs args) {
        // The field is read once into a local so the null check and the call see the same
        // delegate; every method below follows this pattern.
        TargetRef<?> target = delegate;
        if (target != null) {
            target.handleArgs(args, this);
        }
    }

    public final boolean isIndexSkipped(int index) {
        TargetRef<?> target = delegate;
        return target != null ? target.shouldSkip(index) : false;
    }

    public final boolean checkEnabled(int index) {
        TargetRef<?> target = delegate;
        return target != null ? target.isArgEnabled(index) : false;
    }

    public final boolean handleToggle(int index, boolean checked) {
        TargetRef<?> target = delegate;
        // Unlike the other boolean queries, the fallback with no delegate is true rather than
        // false.
        return target != null ? target.onToggle(index, checked) : true;
    }

    public final Unit runWithContext(Context context, int index, BundleArg bundleArg) {
        TargetRef<?> target = delegate;
        // Returning null rather than Unit.INSTANCE tells the caller that no delegate received the
        // call; each Unit-returning method here uses the same convention.
        if (target == null) return null;
        target.onRunWithContext(context, index, bundleArg);
        return Unit.INSTANCE;
    }

    public final Unit runAction(TaskAction taskAction, Integer num) {
        TargetRef<?> target = delegate;
        if (target == null) return null;
        target.onAction(taskAction, num);
        return Unit.INSTANCE;
    }

    public final Unit stopAction() {
        TargetRef<?> target = delegate;
        if (target == null) return null;
        target.onStop();
        return Unit.INSTANCE;
    }

    public final Unit notifyPairSelected(int first, int second) {
        TargetRef<?> target = delegate;
        if (target == null) return null;
        target.onPair(first, second);
        return Unit.INSTANCE;
    }

    public final Unit notifyPairChanged(int first, int second) {
        TargetRef<?> target = delegate;
        if (target == null) return null;
        // Forwards to the same onPair hook as notifyPairSelected, so the delegate cannot tell a
        // selection from a change.
        target.onPair(first, second);
        return Unit.INSTANCE;
    }

    public final boolean isCurrentIndex(int index) {
        TargetRef<?> target = delegate;
        Integer current = target != null ? target.getCurrentIndex() : null;
        // A null current index never matches, so with no delegate every index reports false.
        return current != null && current.intValue() == index;
    }

    public final void onIndexSelected(int index) {
    }

    public final void setupFields(Spinner[] spinners, EditText[] editTexts) {
        // Uses the shared default argument field setup with the boolean flag set to true, where
        // EventEditHelper passes false.
        EditHelper.setupArgFieldsDefault(this, spinners, editTexts, true, null, 8, null);
    }

    public final void requestSimCard(final EditText[] editTexts) {
        // Wraps the SIM picker in a READ_PHONE_STATE permission request with request code 41; the
        // picker itself is built inside the runnable passed along.
        EditHelper.runWithPermissionDefault(this, new PermissionRequest(getActivity(), 41, "android.permission.READ_PHONE_STATE"), new Runnable() {
            @Override
            public final void run() {
                Single dialog = Dialogs.dialogSingleChoice(new SingleChoiceArgs(getActivity(), R.string.pl_sim_card,
                        ArraysKt.toList(SimCards.Companion.getSimCardNames(getActivity())), false, null, null, 56, null));
                subscribe(dialog, new Consumer<SingleChoiceResult<String>>() {
                    @Override
                    public void accept(SingleChoiceResult<String> result) {
                        // A cancel press leaves the field as it was; otherwise the chosen SIM name
                        // goes into editTexts[3], so the array must hold at least four fields.
                        if (result.getButton().isCancel()) return;
                        editTexts[3].setText(result.getSelected());
                    }
                });
            }
        }, null, 4, null);
    }

    public final String getLabelAt(int index) {
        TargetRef<?> target = delegate;
        return target != null ? target.getLabelFor(index) : null;
    }

    public final boolean isEnabledAt(int index) {
        TargetRef<?> target = delegate;
        return target != null ? target.isEnabledFor(index) : false;
    }

    public final boolean handlePermissions(PermissionRequest permissions, PermissionResult result) {
        TargetRef<?> target = delegate;
        return target != null ? target.onPermissions(permissions, result) : false;
    }

    public final VariableStore getVariableStore() {
        TargetRef<?> target = delegate;
        VariableStore store = target != null ? target.provideVariableStore() : null;
        // With no delegate or a null store, a new DefaultVariableStore is built on each call
        // rather than one instance being reused.
        return store != null ? store : new DefaultVariableStore();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Lifecycle hooks reach the delegate only after selectAction has set one, and return null
     * before that.
     */
    public final Unit onResume() {
        TargetRef<?> target = delegate;
        if (target == null) return null;
        target.onResumed();
        return Unit.INSTANCE;
    }

    public final Unit onPause() {
        TargetRef<?> target = delegate;
        if (target == null) return null;
        target.onPaused();
        return Unit.INSTANCE;
    }
}
