/*
 * Feeds a ListView from a list of MenuItem2 rows, choosing how each row is drawn by its type code:
 * 1 for section headers, 2 for plain entries, 3 for checkable entries. The constructor scans the
 * list once to note whether every row is checkable. getView copies each entry's enabled flag,
 * title, summary, icon and checked state into an inflated view. Tapping a clickable checkbox flips
 * the entry's checked field in place and can report back through the ListView's item-click path.
 */
package com.cyvefen.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvefen.aTelloPilot.R;

import java.util.ArrayList;

public class MenuAdapter extends ArrayAdapter<MenuItem2>  {
	private int selectedPosition = -1;
	private Context context;
	private ArrayList<MenuItem2> items;
	private int itemLayout;
	private LayoutInflater inflater;
	/**
	 * True only if every row is type 3; an empty list leaves it true.
	 */
	private boolean allCheckable;

	public MenuAdapter(Context context, ArrayList<MenuItem2> data, int layout) {
		super(context, 0, data);

		this.context = context;
		items = data;
		itemLayout = layout;
		inflater = (LayoutInflater) context.getSystemService(
			Context.LAYOUT_INFLATER_SERVICE);
		allCheckable = true;
		for ( MenuItem2 item : data )
			if ( item.getType() != 3 ) {
				allCheckable = false;
				break;
			}
	}

	@Override
	public boolean isEnabled(int position) {
		final MenuItem2 item = items.get(position);
		if (item == null) return false;
		// Headers are never clickable; any other type is cast to MenuEntry, so it must extend that
		// class.
		if (item.getType() == 1) return false;
		return (((MenuEntry) item).isEnabled());
	}

	@Override
	public View getView(final int position, View view, final ViewGroup parent) {
		final MenuItem2 item = items.get(position);
		if (item != null) {
			if (item.getType() == 1) {
				final SectionHeader header = (SectionHeader) item;
				view = inflater.inflate(R.layout.list_item_section, null);

				// disable possible click targets
				view.setOnClickListener(null);
				view.setOnLongClickListener(null);
				view.setLongClickable(false);

				final TextView title = (TextView) view.findViewById(R.id.list_item_section_text);
				title.setText(header.getTitle());
				
				title.setTextColor(context.getResources().getColor(R.color.main_title));
			} else {
				view = inflater.inflate(itemLayout, null);

				final MenuEntry entry = (MenuEntry) item;
				
				// The separator drawable depends on the next row. Before another entry the
				// separator shape is used. Before a header, and on the last row, the no-separator
				// shape is used. Each has an enabled and a disabled variant.
				if (position + 1 < items.size()) {
					
					final MenuItem2 nextItem = items.get(position + 1);
				if (nextItem.getType() != 1) {
					
						view.setBackgroundResource(entry.isEnabled() ? R.drawable.shape_seperator
							: R.drawable.shape_seperator_disabled);
				} else if (!entry.isEnabled()) {
					
					view.setBackgroundResource(R.drawable.shape_no_seperator_disabled);
				} else {
				
						view.setBackgroundResource(R.drawable.shape_no_seperator);
				}
				}
				else if (!entry.isEnabled()) {
				
					view.setBackgroundResource(R.drawable.shape_no_seperator_disabled);
				} else {
				
					view.setBackgroundResource(R.drawable.shape_no_seperator);
				}
				
				// Replaces the separator background with a solid focus colour, but only for the
				// selected row of an all-checkable list.
				if ( allCheckable && position == selectedPosition )
					view.setBackgroundColor(context.getResources().getColor(R.color.list_focused));
				
				final TextView title = (TextView) view.findViewById(R.id.list_item_entry_title);
				final TextView summary = (TextView) view.findViewById(R.id.list_item_entry_summary);
				final CheckBox chkSel = (CheckBox) view.findViewById(R.id.list_item_checkSel);
				final ImageView icon = (ImageView) view.findViewById(R.id.list_item_entry_drawable);

				// Layouts without a checkbox skip this. Plain entries keep the checkbox's space
				// but hide it, while checkable entries show their current checked state.
				if (chkSel != null) {
					if (item.getType() == 2) {//2 = MenuEntry
						chkSel.setVisibility(View.INVISIBLE);
					} else {
						
						final CheckableMenuEntry chkItem = (CheckableMenuEntry) item;
						chkSel.setVisibility(View.VISIBLE);
						chkSel.setChecked(chkItem.checked);
						// Only clickable entries get a listener; for the others a tap never writes
						// back to entry.checked.
						if ( chkItem.clickable ) {
							chkSel.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									final CheckableMenuEntry entry = (CheckableMenuEntry) item;
									entry.checked = ! entry.checked;
	
									if ( entry.notifiesOnToggle ) {
										// 토글됨 통지
										final ListView listView = (ListView) parent;
										// Bit 31 is set in the id so the item-click listener can
										// tell a toggle from an ordinary click; for example,
										// itemId 5 arrives as 0x80000005. The parent is cast to
										// ListView, so this adapter must be attached to one.
										listView.performItemClick(listView, position, 0x80000000L | entry.itemId);
									}
								}
							});
						}
					}
				}
				if (icon != null) {
					// A zero or negative iconRes leaves whatever image the layout already
					// declares.
					if (entry.iconRes > 0) {
						icon.setImageResource(entry.iconRes);
					}
				}
				if (title != null) {
					title.setText(entry.title);
				}
				if (summary != null) {
					summary.setText(entry.summary);
				}
				if (entry.isEnabled()) {
					view.setEnabled(true);
				} else {
					view.setEnabled(false);
				}
			}
		}

		return view;
	}
}
