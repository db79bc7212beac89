package de.symetix.base.datacheck.adapter;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import de.symetix.base.datacheck.R;
import de.symetix.base.datacheck.model.UsageStatsModel;
import de.symetix.base.datacheck.views.SectionHeader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter that shows several adapters as sections, each below its own header.
 */
public class SeparatedListAdapter extends BaseAdapter {

    /** The Constant TYPE_SECTION_HEADER. */
    public static final int TYPE_SECTION_HEADER = 0;

    /** The sections. */
    public final Map<String,Adapter> sections = new LinkedHashMap<String,Adapter>();

    /** The section header views, one per section. */
    public final List<SectionHeader> headers;
    
    /** The context. */
    private Context context = null;

    /**
     * Instantiates a new separated list adapter.
     *
     * @param context the context
     */
    public SeparatedListAdapter(Context context) {
        this.context = context;
        // Headers are kept in a list parallel to sections. A header's index matches the
        // LinkedHashMap's insertion order, which getView relies on.
        headers = new ArrayList<SectionHeader>();
    }

    /**
     * Clear.
     */
    public void clear() {
        headers.clear();
        sections.clear();
        // Both collections are emptied before observers are told, so the list redraws with no
        // rows.
        super.notifyDataSetChanged();
    }

    /**
     * Adds the section.
     *
     * @param section the section
     * @param adapter the adapter
     */
    public void addSection(String section, Adapter adapter) {
        // Section names must be unique. A repeated name makes put replace the adapter in its old
        // place, while a second header is still appended, so headers and sections fall out of
        // step. Observers are not notified here.
        this.headers.add(new SectionHeader(this.context, UsageStatsModel.asUpperCaseFirstChar(section)));
        this.sections.put(section, adapter);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    public Object getItem(int position) {
        // Each section takes its item count plus one header slot. With sections of 2 and 3 items,
        // position 0 is the first name, 1 and 2 are its items, 3 is the second name and 4 to 6 are
        // its items. A header slot returns the section name, and a position past the end returns
        // null.
        for(Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;
            // check if an item is present
            if(position == 0)
                return section;
            if(position < size) return adapter.getItem(position - 1);
            // check next section
            position -= size;
        }
        return null;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    public int getCount() {
        int total = 0;
        for(Adapter adapter : this.sections.values())
            total += adapter.getCount() + 1;
        return total;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getViewTypeCount()
     */
    @Override
    public int getViewTypeCount() {
        // Type 0 is shared by all headers, and each section adds its own adapter's type count.
        int total = 1;
        for(Adapter adapter : this.sections.values())
            total += adapter.getViewTypeCount();
        return total;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemViewType(int)
     */
    @Override
    public int getItemViewType(int position) {
        int type = 1;
        for(Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;
            if(position == 0) return TYPE_SECTION_HEADER;
            // Item types are offset by 1 plus the type counts of earlier sections. Two sections
            // with one type each map to 1 and 2, so they never share recycled views.
            if(position < size) return type + adapter.getItemViewType(position - 1);

            // check next section
            position -= size;
            type += adapter.getViewTypeCount();
        }
        return type;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#areAllItemsEnabled()
     */
    @Override
    public boolean areAllItemsEnabled() {
        // Headers are disabled, which makes ListView ask isEnabled for each position.
        return false;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#isEnabled(int)
     */
    @Override
    public boolean isEnabled(int position) {
        // Any position of type 0 is a header.
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }


    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionnum = 0;
        // Update background accordingly
        // due to a single row is displayed, header row is directly above, 
        // no header row is above or the row is at the bottom
    	for(Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            // Relative to this section, 0 is the header and 1 to size - 1 are the items.
            int size = adapter.getCount() + 1;
            // check if an item is present
            if (position == 0) return headers.get(sectionnum);
            // Headers are prebuilt views returned as they are, and convertView is ignored for
            // them. For items, ListView passes a convertView of the same view type, so the section
            // adapter only gets its own rows back. A background whose class is exactly
            // StateListDrawable, not a subclass, is left unchanged.
            if (position < size) {
            	// Get view
            	View view = adapter.getView(position - 1, convertView, parent);

            	// Dont bother changing background when statelistdrawable are used
            	if (!view.getBackground().getClass().equals(StateListDrawable.class)) {
            		// Check if view is a roaming view
            		View globe = view.findViewById(R.id.roaming_graphic);
            		// A row without the roaming graphic counts as not roaming.
            		boolean noRoaming = (globe == null || globe.getVisibility() != View.VISIBLE);
            		
            		// Single row
            		if (size == 2) {
                		// size 2 means a header plus one item. Position is relative to the section
                		// here, so 1 is the first item and size - 1 the last.
                		if (noRoaming) {
                    		view.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.listitem_selector_rounded_normal));
                		} else {
                			view.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.listitem_selector_roaming_whole_normal));
                		}
                		
                	// First row
                    } else if (position == 1) {
                		if (noRoaming) {
                    		view.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.listitem_top_selector_normal));
                		} else {
                			view.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.listitem_selector_roaming_top_normal));
                		}
                    // Last row
                    } else if (position == size - 1) {
                		if (noRoaming) {
                    		view.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.listitem_bottom_selector_normal));
                		} else {
                			view.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.listitem_selector_roaming_bottom_normal));
                		}
                    // Rows in the middle and not roaming
                    } else if (noRoaming) {
                		view.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.dropshadow_middle));                   	
                    // Rows in the middle and roaming
                    } else {
                		view.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.listitem_selector_roaming_middle_normal));
                    }
            	}        		
            	return view;
            }
            
            // check next section
            position -= size;
            // Counts the sections passed, so it indexes headers in the same order as the map.
            sectionnum++;
        }
    	
        return null;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    public long getItemId(int position) {
        return position;
    }

}
