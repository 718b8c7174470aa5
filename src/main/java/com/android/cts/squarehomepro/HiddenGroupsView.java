/*
 * Overlay listing a CloudSyncHelper's contact groups in a one-column grid whose bottom lines up
 * with an anchor view. Pressing and sliding over rows previews each group as a filter, and
 * releasing calls onFinished. A normal item click applies the group with a true flag before
 * onFinished. Each row's eye icon toggles the group's id in a hidden list, which is loaded from
 * the contactsHiddenGroups setting and written back on detach if it changed. When locked, hidden
 * groups are not listed and the icons are gone.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ss.view.SnapGridView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint("ViewConstructor")
public class HiddenGroupsView extends RelativeLayout implements AdapterView.OnItemClickListener {
    private ArrayAdapter<CloudSyncHelper.GroupItem> adapter;
    /**
     * Set by any toggle, and only then does detach rewrite the setting.
     */
    private boolean hiddenChanged;
    private ArrayList<String> hiddenGroupIds = new ArrayList<>(20);
    /**
     * Decided on each ACTION_DOWN and kept for the whole gesture.
     */
    private boolean interceptTouch;
    private CloudSyncHelper groupSource;
    private SnapGridView gridView;
    private View pressedView;
    /**
     * Adapter position of the highlighted row, or -1 when there is none.
     */
    private int pressedPosition = -1;
    /**
     * Reused buffer for the grid's screen position.
     */
    private int[] screenLocation = new int[2];

    @SuppressLint("ClickableViewAccessibility")
    public HiddenGroupsView(Context context, CloudSyncHelper groupSource, View anchorView) {
        super(context);

        // 0x80000000 is black at half alpha.
        setBackgroundColor(0x80000000);
        // With touch exploration on, the background itself becomes a clickable close control.
        if (CommonUtils.isTouchExplorationOn(context)) {
            setClickable(true);
            setContentDescription(context.getString(R.string.close));
            setOnClickListener(v -> groupSource.onFinished());
        }

        this.groupSource = groupSource;
        try {
            // A malformed value stops parsing, and the ids read before the error are kept.
            JSONArray hiddenArray = new JSONArray(AppSettings.getString(context, "contactsHiddenGroups", "[]"));
            for (int i = 0; i < hiddenArray.length(); i++) {
                hiddenGroupIds.add(hiddenArray.getString(i));
            }
        } catch (JSONException ignored) {
        }

        gridView = new SnapGridView(context);
        gridView.setNumColumns(1);
        LayoutParams gridParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        Rect anchorRect = CommonUtils.getViewScreenRect(anchorView);
        Rect contentRect = CommonUtils.getViewScreenRect(((MainActivity) context).getTopLayer());
        // The bottom margin lines the grid's bottom up with the anchor's bottom, so content bottom
        // 1920 and anchor bottom 1800 give 120, and an anchor below the content gives 0.
        gridParams.bottomMargin = Math.max(0, contentRect.bottom - anchorRect.bottom);
        gridParams.addRule(ALIGN_PARENT_BOTTOM);
        addView(gridView, gridParams);
        gridView.setOnItemClickListener(this);

        MainActivity activity = (MainActivity) getContext();
        gridView.setPadding(CommonUtils.getLeftSystemInset(activity), 0,
                CommonUtils.getRightSystemInset(activity), 0);
        // The top padding is the anchor's offset from the content top modulo the row height, so
        // 1800 % 96 = 72, leaving whole rows above the anchor line.
        setPadding(0, (anchorRect.bottom - contentRect.top) % getResources().getDimensionPixelSize(R.dimen.tag_item_height), 0, 0);
        setOnTouchListener(ForwardingTouchListener.INSTANCE);
        loadGroups();
    }

    // Consumes every touch on the background.
    static boolean consumeTouch(View view, MotionEvent event) {
        return true;
    }

    private void onPressDown(float x, float y) {
        pressedView = null;
        updatePressedItem(x, y);
    }

    private void toggleGroupHidden(CloudSyncHelper.GroupItem group) {
        // List.remove returns false when the id is absent, so one call toggles: a present id is
        // removed and an absent one added.
        if (!hiddenGroupIds.remove(group.groupId)) {
            hiddenGroupIds.add(group.groupId);
        }
        hiddenChanged = true;
        // Redraws the rows so the toggle icons show the new state.
        adapter.notifyDataSetChanged();
    }

    private void loadGroups() {
        // Copied so that removing hidden groups leaves the source list untouched.
        List<CloudSyncHelper.GroupItem> groupList = new ArrayList<>(groupSource.getGroupList());
        if (AppSettings.getBoolean(getContext(), "locked", false)) {
            for (Iterator<CloudSyncHelper.GroupItem> iterator = groupList.iterator(); iterator.hasNext(); ) {
                if (hiddenGroupIds.contains(iterator.next().groupId)) {
                    iterator.remove();
                }
            }
        }
        // Resource id 0 is never used because getView inflates each row itself with the dark
        // theme.
        adapter = new ArrayAdapter<CloudSyncHelper.GroupItem>(getContext(), 0, groupList) {
            private Context themedContext = new ContextThemeWrapper(getContext(), R.style.AppThemeDark);

            @SuppressLint("RtlHardcoded")
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    view = View.inflate(themedContext, R.layout.item_group, null);
                    // The holder stored in the tag lets recycled rows be rebound without new view
                    // lookups.
                    view.setTag(new GroupViewHolder(view));
                }

                ((GroupViewHolder) view.getTag()).bind(getItem(position));
                return view;
            }
        };
        gridView.setAdapter(adapter);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            int menuButtonSize = getContext().getResources().getDimensionPixelSize(R.dimen.menu_button_size);
            int rawX = (int) e.getRawX();
            // If the grid has fewer children than items it can scroll, and touches in a right
            // strip as wide as a menu button reach the row buttons, so both cases use normal
            // dispatch.
            boolean hasHiddenItems = gridView != null && gridView.getChildCount() < gridView.getCount();
            interceptTouch = hasHiddenItems || rawX > getWidth() - menuButtonSize;
        }
        if (interceptTouch) {
            return super.dispatchTouchEvent(e);
        }

        // Otherwise the gesture is handled here: down and move highlight and preview rows, up
        // finishes, and cancel clears the highlight and the filter.
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onPressDown(e.getRawX(), e.getRawY());
                break;
            case MotionEvent.ACTION_UP:
                onPressUp(e.getRawX(), e.getRawY());
                break;
            case MotionEvent.ACTION_MOVE:
                updatePressedItem(e.getRawX(), e.getRawY());
                break;
            case MotionEvent.ACTION_CANCEL:
                if (pressedView != null) {
                    pressedView.setPressed(false);
                    pressedView = null;
                }
                if (pressedPosition != -1) {
                    gridView.getChildAt(pressedPosition - gridView.getFirstVisiblePosition()).setPressed(false);
                    pressedPosition = -1;
                    groupSource.setGroupFilter(null, false);
                }
                break;
        }
        // Every event is consumed in this mode, so the children never see it.
        return true;
    }

    public int updatePressedItem(float x, float y) {
        gridView.getLocationOnScreen(screenLocation);
        // Raw screen coordinates are turned into grid-local ones, and pointToPosition gives -1 off
        // the rows.
        int position = gridView.pointToPosition((int) x - screenLocation[0], (int) y - screenLocation[1]);
        if (pressedPosition != position) {
            // The child index is the adapter position minus the first visible one, because the
            // grid holds only visible rows.
            if (pressedPosition != -1) {
                gridView.getChildAt(pressedPosition - gridView.getFirstVisiblePosition()).setPressed(false);
            }
            if (position != -1) {
                gridView.getChildAt(position - gridView.getFirstVisiblePosition()).setPressed(true);
                CloudSyncHelper.GroupItem group = adapter.getItem(position);
                // false makes this a preview, while onItemClick passes true.
                groupSource.setGroupFilter(group, false);
            } else {
                // Sliding off every row clears the preview filter.
                groupSource.setGroupFilter(null, false);
            }
            pressedPosition = position;
        }
        return position;
    }

    public void onPressUp(float x, float y) {
        int position = updatePressedItem(x, y);
        // The row is unpressed and the state reset only when the release lands on a row.
        // onFinished runs in every case.
        if (position != -1) {
            gridView.getChildAt(position - gridView.getFirstVisiblePosition()).setPressed(false);
            pressedPosition = -1;
        }
        groupSource.onFinished();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (hiddenChanged) {
            // Ids are written in the source's group order and only for groups it still lists, so
            // ids of groups no longer listed are dropped.
            JSONArray hiddenArray = new JSONArray();
            for (CloudSyncHelper.GroupItem group : groupSource.getGroupList()) {
                if (hiddenGroupIds.contains(group.groupId)) {
                    hiddenArray.put(group.groupId);
                }
            }
            AppSettings.setString(getContext(), "contactsHiddenGroups", hiddenArray.toString());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reached only under normal dispatch, when interceptTouch is set, because the other mode
        // never passes events to the grid.
        CloudSyncHelper.GroupItem group = adapter.getItem(position);
        groupSource.setGroupFilter(group, true);
        groupSource.onFinished();
    }

    /**
     * Row holder that ties a group to its name text and toggle icon.
     */
    class GroupViewHolder {
        CloudSyncHelper.GroupItem group;
        TextView nameText;
        ImageView toggleIcon;

        GroupViewHolder(View itemView) {
            this.nameText = (TextView) itemView.findViewById(R.id.text1);
            this.toggleIcon = (ImageView) itemView.findViewById(R.id.btnShow);
            this.nameText.setPadding(0, 0, 0, 0);
            this.toggleIcon.setOnClickListener(new ListenerClickForwarder(this));
        }

        private void onToggleClick(View view) {
            // Toggles whichever group this row was last bound to.
            toggleGroupHidden(group);
        }

        public void onClick(View view) {
            onToggleClick(view);
        }

        void bind(CloudSyncHelper.GroupItem group) {
            this.group = group;
            this.nameText.setText(group.title);
            // The lock state is read on every bind, so each rebind reflects it.
            boolean locked = ((MainActivity) getContext()).isLocked();
            if (locked) {
                this.toggleIcon.setVisibility(View.GONE);
            } else {
                this.toggleIcon.setVisibility(View.VISIBLE);
                // A crossed-eye icon marks a hidden group and an open eye a visible one.
                if (hiddenGroupIds.contains(group.groupId)) {
                    this.toggleIcon.setImageResource(R.drawable.ic_visibility_off);
                } else {
                    this.toggleIcon.setImageResource(R.drawable.ic_visibility);
                }
            }
        }
    }
}
