package de.symetix.base.datacheck.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import de.symetix.base.datacheck.model.UsageStatsModel;
import de.symetix.base.datacheck.views.SectionHeaderMain;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter that shows several adapters as sections, each below its own main header.
 */
public class SeparatedListMainAdapter extends BaseAdapter {

    /** The Constant TYPE_SECTION_HEADER. */
    public static final int TYPE_SECTION_HEADER = 0;

    /** The sections. */
    public final Map<String,Adapter> sections = new LinkedHashMap<String,Adapter>();

    /** The section header views, one per section. */
    public final List<SectionHeaderMain> headers;
    
    /** The context. */
    private Context context = null;

    /**
     * Instantiates a new separated list adapter.
     * 
     * @param context
     *            the context
     */
    public SeparatedListMainAdapter(Context context) {
        this.context = context;
        // Headers are kept parallel to sections, and getView indexes them by the LinkedHashMap's
        // insertion order.
        headers = new ArrayList<SectionHeaderMain>();
    }

    /**
     * Clear.
     */
    public void clear() {
        headers.clear();
        sections.clear();
        // Sections are emptied before the overridden notifyDataSetChanged runs, so a clear
        // notifies no section adapter.
        notifyDataSetChanged();
    }

    /**
     * Adds the section.
     * 
     * @param section
     *            the section
     * @param adapter
     *            the adapter
     * @param roaming
     *            whether the section header is shown as roaming
     */
    public void addSection(String section, Adapter adapter, boolean roaming) {
        // Section names must be unique. A repeated name replaces the adapter in place but still
        // appends a header, so the two collections fall out of step. Nothing is notified here.
        this.headers.add(new SectionHeaderMain(this.context, UsageStatsModel.asUpperCaseFirstChar(section), roaming));
        this.sections.put(section, adapter);
    }

    /**
     * @see Adapter#getItem(int)
     */
    public Object getItem(int position) {
        // Each section spans its item count plus one header slot. A header slot returns the
        // section name, and a position past the end returns null.
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;
            // check if an item is present
            if (position == 0) {
                return section;
            }
            if (position < size) {
                return adapter.getItem(position - 1);
            }
            // check next section
            position -= size;
        }
        return null;
    }

    /**
     * @see Adapter#getCount()
     */
    public int getCount() {
        int total = 0;
        for (Adapter adapter : this.sections.values()) {
            total += adapter.getCount() + 1;
        }
        return total;
    }

    /**
     * @see Adapter#getViewTypeCount()
     */
    @Override
    public int getViewTypeCount() {
        int total = 1;
        for (Adapter adapter : this.sections.values()) {
            total += adapter.getViewTypeCount();
        }
        return total;
    }

    /**
     * @see Adapter#getItemViewType(int)
     */
    @Override
    public int getItemViewType(int position) {
        // Item types start at 1 and are offset by the type counts of earlier sections, so sections
        // never share recycled views. Headers are always type 0.
        int type = 1;
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;
            if (position == 0) {
                return TYPE_SECTION_HEADER;
            }
            if (position < size) {
                return type + adapter.getItemViewType(position - 1);
            }

            // check next section
            position -= size;
            type += adapter.getViewTypeCount();
        }
        return type;
    }

    /**
     * @see Adapter#areAllItemsEnabled()
     */
    @Override
    public boolean areAllItemsEnabled() {
        // Headers are disabled, so ListView checks isEnabled for each position.
        return false;
    }

    /**
     * @see Adapter#isEnabled(int)
     */
    @Override
    public boolean isEnabled(int position) {
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }


    /**
     * @see Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionnum = 0;
    	for(Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;
            // check if an item is present
            if (position == 0) return headers.get(sectionnum);
            // Headers ignore convertView. Item views are returned exactly as the section adapter
            // builds them, with no background change here.
            if (position < size) return adapter.getView(position - 1, convertView, parent);
            
            // check next section
            position -= size;
            sectionnum++;
        }
    	
        return null;
    }

    /**
     * @see Adapter#getItemId(int)
     */
    public long getItemId(int position) {
        return position;
    }

	/**
	 * @see android.widget.BaseAdapter#notifyDataSetChanged()
	 */
	public void notifyDataSetChanged() {
		// Outer observers are told first, then each section adapter in section order.
		super.notifyDataSetChanged();
        Iterator<?> iterator = sections.values().iterator();
        while (iterator.hasNext()) {
    		// Every section adapter must be a BaseAdapter, or this cast throws ClassCastException.
    		BaseAdapter ba = (BaseAdapter) iterator.next();
    		ba.notifyDataSetChanged();
        }
	}
    
}
