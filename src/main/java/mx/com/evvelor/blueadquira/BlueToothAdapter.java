/*
 * Feeds a list view from a list of BlueToothDevice objects. Each row shows the device name, then
 * "Mac:" and the address on a second line, and rows are reused through a holder that caches their
 * text view.
 */
package mx.com.evvelor.blueadquira;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class BlueToothAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<BlueToothDevice> items;

    /**
     * Keeps the caller's list itself rather than a copy, so the count and rows follow later
     * changes to that list.
     */
    public  BlueToothAdapter(Context context, List<BlueToothDevice> results){
        mInflater = LayoutInflater.from(context);
        items = results;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }


    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A row is inflated only when no recycled view is offered. Otherwise the holder stored in
        // its tag is reused, which skips findViewById.
        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.simple_list_item, null);
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.mylistitemview);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BlueToothDevice device = items.get(position);

        holder.text.setText(device.getDevicename()+"\n"+"Mac:"+device.getDevicemac());

        return convertView;
    }

    private class ViewHolder {
        TextView text;
    }
}
