/*
 * Shows a fixed list of actions in a RecyclerView, letting each action build and bind its own row,
 * and keeps at most one row expanded. The constructor copies the list and maps each action id to
 * its index. Because getItemViewType returns the position, onCreateViewHolder can hand each row to
 * the action at that index. onBindViewHolder records the first holder bound at each position and
 * reapplies the expanded state through expandItem. expandItem collapses any other expanded row and
 * posts notifyItemChanged and scrolling to the handler instead of running them during the call.
 */
package com.bralara.actions;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bralara.common.logging.PbLog;
import com.bralara.common.util.PbStringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionsAdapter extends RecyclerView.Adapter<Action.ActionViewHolder> {
    private static final String TAG = PbLog.TAG("ActionsAdapter");

    private final Action.ActionUiCallbacks mActionUiCallbacks;
    /**
     * Created on the constructing thread, so posted updates run on that thread's looper.
     */
    private final Handler mHandler;
    private final LayoutInflater mLayoutInflater;
    /**
     * Maps each id to its list index, and every lookup by id goes through it; positions match list
     * indices only while ids are unique.
     */
    private final Map<String, Integer> mActionIdToPositionMap;
    private final List<Action> mListActions;
    /**
     * Sized once to the item count, and never cleared; it holds the first holder bound at each
     * position.
     */
    private final Action.ActionViewHolder[] mArrayActionViewHolders;

    private LinearLayoutManager mLayoutManager;

    private int mActionIconColorFilter = -1;

    /**
     * Index of the single expanded row, or -1 when no row is expanded.
     */
    private int mExpandedItemPosition = -1;

    public ActionsAdapter(@NonNull Action.ActionUiCallbacks actionUiCallbacks, @NonNull List<Action> listActions) {
        mActionUiCallbacks = actionUiCallbacks;
        mLayoutInflater = LayoutInflater.from(mActionUiCallbacks.getActivity());
        mHandler = new Handler();
        mActionIdToPositionMap = new HashMap<String, Integer>();
        mListActions = new ArrayList<Action>();
        for (Action action : listActions) {
            final String actionId = action.getId();
            mActionIdToPositionMap.put(actionId, mActionIdToPositionMap.size());
            mListActions.add(action);
        }
        mArrayActionViewHolders = new Action.ActionViewHolder[mListActions.size()];
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // The cast requires a LinearLayoutManager. The reference is used only for scrollToPosition
        // after an expansion and is cleared on detach.
        mLayoutManager = (LinearLayoutManager) layoutManager;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mLayoutManager = null;
    }

    public int getActionIconColorFilter() {
        return mActionIconColorFilter;
    }

    public void setActionIconColorFilter(int actionIconColorFilter) {
        mActionIconColorFilter = actionIconColorFilter;
    }

    @Override
    public int getItemCount() {
        return mListActions.size();
    }

    @Override
    public Action.ActionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup view = (ViewGroup) mLayoutInflater.inflate(R.layout.action_list_item, parent, false);
        // viewType is the position (see getItemViewType), so this picks the action that owns the
        // row.
        Action action = getItemAtPosition(viewType);
        return action.onCreateViewHolder(view);
    }

    @Override
    public void onBindViewHolder(Action.ActionViewHolder holder, int position) {
        // Only the first holder per position is recorded; a holder RecyclerView binds there later
        // is not what getViewHolder returns.
        if (mArrayActionViewHolders[position] == null) {
            mArrayActionViewHolders[position] = holder;
        }
        Action action = getItemAtPosition(position);
        holder.onBind(this, mLayoutInflater, action, mActionUiCallbacks);
        // Restores the row's expanded or collapsed state on every bind, without forcing a notify.
        expandItem(action.getId(), (position == mExpandedItemPosition), false);
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the position, so each item gets a view holder from its own action.
        return position;
    }

    public Action getItemById(String id) {
        int position = getItemPosition(id);
        return (position == -1) ? null : getItemAtPosition(position);
    }

    private Action getItemAtPosition(int position) {
        return mListActions.get(position);
    }

    private int getItemPosition(String id) {
        if (PbStringUtils.isNullOrEmpty(id)) { return -1; }
        Integer posInt = mActionIdToPositionMap.get(id);
        return (posInt != null) ? posInt : -1;
    }

    protected Action.ActionViewHolder getViewHolder(String id) {
        PbLog.i(TAG, "getViewHolder(itemId=" + PbStringUtils.quote(id) + ")");
        return getViewHolderAtPosition(getItemPosition(id));
    }

    protected Action.ActionViewHolder getViewHolderAtPosition(int position) {
        // Returns null for -1, for any out-of-range index, and for a position not yet bound.
        return (0 <= position && position < mArrayActionViewHolders.length) ? mArrayActionViewHolders[position] : null;
    }

    protected void expandItem(String id, boolean expand, boolean forceNotifyItemChanged) {
        PbLog.i(TAG, "expandItem(itemId=" + PbStringUtils.quote(id) + ", expand=" + expand + ", forceNotifyItemChanged=" + forceNotifyItemChanged + ")");
        expandItemAtPosition(getItemPosition(id), expand, forceNotifyItemChanged);
    }

    /**
     * Example: with row 2 expanded, expanding row 4 first collapses row 2 by recursion, then sets
     * mExpandedItemPosition to 4. If row 4 has no recorded holder, it posts notifyItemChanged(4)
     * and a scroll to 4. Collapsing posts a notify only when the holder was expanded, or when
     * forced.
     */
    private void expandItemAtPosition(final int itemPosition, boolean expand, boolean forceNotifyItemChanged) {
        PbLog.i(TAG, "expandItemAtPosition(itemPosition=" + itemPosition + ", expand=" + expand + ", forceNotifyItemChanged=" + forceNotifyItemChanged + ")");
        if (itemPosition == -1) {
            return;
        }

        Action.ActionViewHolder viewHolder;
        boolean notifyItemChanged = true;
        boolean scrollToPosition = false; // Whether we are expanding the position, and should scroll to it

        PbLog.i(TAG, "expandItemAtPosition: BEFORE mExpandedItemPosition=" + mExpandedItemPosition);
        viewHolder = getViewHolderAtPosition(itemPosition);

        if (expand) {
            if (mExpandedItemPosition != -1 && itemPosition != mExpandedItemPosition) {
                expandItemAtPosition(mExpandedItemPosition, false, false);
            }
            mExpandedItemPosition = itemPosition;
            if (viewHolder == null) {
                // The columns/layout need to be changed, affecting this item
                scrollToPosition = true;
            } else {
                scrollToPosition = !viewHolder.isExpanded();
                viewHolder.expand(true);
            }
            // Expanding a holder that is already expanded needs no redraw, so a notify happens
            // only when the state changed or no holder exists.
            notifyItemChanged = scrollToPosition;
        } else {
            if (itemPosition == mExpandedItemPosition) {
                mExpandedItemPosition = -1;
            }
            if (viewHolder != null) {
                notifyItemChanged = viewHolder.isExpanded();
                viewHolder.expand(false);
            }
        }

        if (forceNotifyItemChanged || notifyItemChanged) {
            final boolean finalScrollToPosition = scrollToPosition;
            // Deferred to the handler because this path also runs inside onBindViewHolder, where
            // RecyclerView does not allow adapter change notifications.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyItemChanged(itemPosition);
                    // mLayoutManager is checked when the post runs, since the view may have been
                    // detached in between.
                    if (finalScrollToPosition && mLayoutManager != null) {
                        mLayoutManager.scrollToPosition(itemPosition);
                    }
                }
            });
        }
        PbLog.i(TAG, "expandItemAtPosition: AFTER mExpandedItemPosition=" + mExpandedItemPosition);
    }
}
