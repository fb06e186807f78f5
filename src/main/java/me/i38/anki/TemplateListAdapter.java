/*
 * Shows a list of template maps in an Android list view, labelling each row by its side as a
 * string resource and summarising it as "model-id". getView reuses recycled rows through a
 * ViewHolder kept in the row's tag, and inflates the shared book_list layout only when no row is
 * offered for reuse.
 */
package me.i38.anki;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class TemplateListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Map> items;

    /**
     * Caches both TextViews so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView nameView;
        TextView summaryView;
    }

    public TemplateListAdapter(Context context, List<Map> items) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position rather than the map itself.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = this.inflater.inflate(R.layout.book_list, parent, false);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.book_list_name);
            viewHolder.summaryView = (TextView) convertView.findViewById(R.id.book_list_summary);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Map map = this.items.get(position);
        // Any side other than "qfmt", including a missing key, shows the afmt string.
        viewHolder.nameView.setText("qfmt".equals(map.get("side")) ? R.string.qfmt : R.string.afmt);
        // Missing keys print as "null"; model "Basic" with id 7 gives "Basic-7".
        viewHolder.summaryView.setText(map.get("model") + "-" + map.get("id"));
        return convertView;
    }
}
