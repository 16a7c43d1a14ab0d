/*
 * Adapter for a channel grid. getView inflates gridview_row only when no recycled view is given.
 * It writes the name at the position into the text view and passes the icon URL at the same
 * position to its ImageLoader, which shows photo_no until the image arrives.
 */
package com.pelbevio.ukrtv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows one grid cell per channel name, with its icon. It holds the very lists that the section
 * fragment fills later, so notifyDataSetChanged is all that a refresh needs.
 */
public class GridviewAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<String> listName;
    private final ArrayList<String> listImage;
    private final ImageLoader imageLoader;

    /**
     * Both lists must stay the same length, because getView reads them at one position while
     * getCount follows the name list alone.
     */
    public GridviewAdapter(Context context, ArrayList<String> listName, ArrayList<String> listImage)
    {
        this.context = context;
        this.listName = listName;
        this.listImage = listImage;
        imageLoader = new ImageLoader(context);
    }

    @Override
    public int getCount()
    {
        return listName.size();
    }

    @Override
    public Object getItem(int position)
    {
        return listName.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position serves as the id, so an id names a different channel after the lists
        // change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.gridview_row, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.textView1)).setText(listName.get(position));
        imageLoader.DisplayImage(listImage.get(position), (ImageView) convertView.findViewById(R.id.imageView1));
        return convertView;
    }
}
