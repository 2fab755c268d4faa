/*
 * Exercises ActionsAdapter inside a real RecyclerView in a Robolectric activity, with three
 * actions and a RecordingCallbacks caller. setUp lays the list out at a fixed 480 by 4000 pixels
 * so that all three items are bound at once. Each click is followed by layOut, so the adapter's
 * changes are rebound before the next assertion reads a holder. One test covers binding and the
 * rule that only one item is expanded. The other covers SendTextAction: a refused save, a save
 * that reaches the caller, and the ETA place-picking round trip.
 */
package com.bralara.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bralara.actions.call.MakeCallAction;
import com.bralara.actions.camera.TakePictureAction;
import com.bralara.actions.sms.SendTextAction;
import com.bralara.common.os.PbPlatformManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActionsAdapterTest {
    private Activity activity;
    private RecordingCallbacks callbacks;
    private List<Action> actions;
    private RecyclerView recyclerView;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // SwitchCompat and the other AppCompat widgets in the items need an AppCompat theme to
        // inflate.
        activity.setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
        callbacks = new RecordingCallbacks(activity, activity);
        PbPlatformManager platformManager = RecordingCallbacks.platformManager(activity);
        // Positions follow this list: 0 take picture, 1 make call, 2 send text; both tests rely on
        // that order.
        actions = Arrays.<Action>asList(new TakePictureAction(platformManager), new MakeCallAction(platformManager), new SendTextAction(platformManager));
        for (Action action : actions) {
            action.loadConfiguration(new Bundle());
        }
        recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter keeps the first holder bound at each position, so changes rebind that one.
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setAdapter(new ActionsAdapter(callbacks, actions));
        activity.setContentView(recyclerView);
        layOut();
    }

    private void layOut() {
        shadowOf(Looper.getMainLooper()).idle();
        // An exact 480 by 4000 size leaves room for all three items, so every position has a
        // holder; idling before and after lets posted updates run.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 480, 4000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Action.ActionViewHolder holder(int position) {
        // Gives null for a position with no laid-out view; the cast expects the adapter's holders
        // to be Action.ActionViewHolder.
        return (Action.ActionViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
    }

    private void clickHeader(int position) {
        // Clicks the header as a user would, then lays the list out again so the expand or
        // collapse is bound before holder() is read.
        holder(position).itemView.findViewById(R.id.layoutActionHeader).performClick();
        layOut();
    }

    @Test
    public void bindsEachActionAndExpandsOneItemAtATime() {
        assertEquals(3, recyclerView.getChildCount());
        assertEquals("Make call", ((TextView) holder(1).itemView.findViewById(R.id.textActionTitle)).getText().toString());
        // Each item inflates its own action's fields: a phone number field for the call and a
        // message field for the text.
        assertTrue(holder(1).itemView.findViewById(R.id.editTextPhoneNumber) != null);
        assertTrue(holder(2).itemView.findViewById(R.id.editTextMessage) != null);

        clickHeader(1);
        assertTrue(holder(1).isExpanded());
        assertEquals(View.VISIBLE, holder(1).itemView.findViewById(R.id.layoutActionExpanded).getVisibility());

        // Expanding position 2 collapses position 1, and a second click on the same header
        // collapses position 2 as well.
        clickHeader(2);
        assertFalse(holder(1).isExpanded());
        assertEquals(View.GONE, holder(1).itemView.findViewById(R.id.layoutActionExpanded).getVisibility());
        assertTrue(holder(2).isExpanded());

        clickHeader(2);
        assertFalse(holder(2).isExpanded());
    }

    @Test
    public void viewHolderRefusesAnEmptyFieldAndTakesAPickedPlace() {
        SendTextAction sendText = (SendTextAction) actions.get(2);
        clickHeader(2);
        View item = holder(2).itemView;

        // Empty numbers: Save and enabling are refused with a toast, and nothing is stored.
        item.findViewById(R.id.buttonActionSave).performClick();
        assertEquals("Please enter at least one mobile phone number", ShadowToast.getTextOfLatestToast());
        SwitchCompat enabled = (SwitchCompat) item.findViewById(R.id.switchActionEnabled);
        // The click on the switch does not stick: it ends unchecked and the action stays disabled
        // while the field is empty.
        enabled.performClick();
        assertFalse(enabled.isChecked());
        assertFalse(sendText.isEnabled());
        assertTrue(callbacks.saved.isEmpty());

        ((EditText) item.findViewById(R.id.editTextContacts)).setText("555");
        ((EditText) item.findViewById(R.id.editTextMessage)).setText("Hi");
        item.findViewById(R.id.buttonActionSave).performClick();
        // Once a number and a message are filled in, the save reaches the caller's onActionSave
        // with the same action instance.
        assertSame(sendText, callbacks.saved.get(0));

        // Turning the ETA switch on starts the place picker through the caller, who hands the
        // picked place back; the item is bound again with it.
        holder(2).itemView.findViewById(R.id.switchETA).performClick();
        // Nothing was started before, so entry 0 is the pick from the ETA switch, and the request
        // code at index 0 is the one handed back below.
        assertEquals(Intent.ACTION_PICK, callbacks.started.get(0).getAction());
        // The result is given to the action directly, as a caller would forward it; from the geo:
        // URI only the coordinates 51.5,-0.12 are kept, without the query after '?'.
        sendText.onActivityResult(callbacks.requestCodes.get(0), Activity.RESULT_OK, new Intent(null, Uri.parse("geo:51.5,-0.12?q=Main St")));
        layOut();
        assertEquals("51.5,-0.12", sendText.getTextETALocation());
        assertTrue(((SwitchCompat) holder(2).itemView.findViewById(R.id.switchETA)).isChecked());
        assertTrue(holder(2).isExpanded());

        // Turned off and saved, the ETA is gone, and the switch stays off when bound again.
        holder(2).itemView.findViewById(R.id.switchETA).performClick();
        holder(2).itemView.findViewById(R.id.buttonActionSave).performClick();
        // Forces a rebind of position 2, so the check reads the switch as bound from the saved
        // state, not as it was last toggled.
        recyclerView.getAdapter().notifyItemChanged(2);
        layOut();
        assertEquals(null, sendText.getTextETALocation());
        assertFalse(((SwitchCompat) holder(2).itemView.findViewById(R.id.switchETA)).isChecked());
    }
}
