/*
 * Adapter that lists MKS-to-URL override entries, each row showing the formatted MKS id, its URL
 * and a remove icon. Row taps go to onItemClick and icon taps to a per-row lambda. Both only
 * report to the Listener and leave the adapter's items unchanged. Rows are inflated once and keep
 * a ViewHolder in their view tag, so updateNormalRowView can refill recycled rows without looking
 * up their views again.
 */
package com.assaabloy.stg.cliqconnect.main.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.assaabloy.cliq.sdk.core.model.MksId;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.android.domain.MksIdFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

class MksUrlArrayAdapter extends ArrayAdapter<MksUrlEntry> implements AdapterView.OnItemClickListener
{
    private static final String TAG = "MksUrlArrayAdapter";

    private final Listener listener;
    private final View rootView;

    private final Logger logger = new Logger(this, TAG);


    MksUrlArrayAdapter(final Context context, final View rootView, final Listener listener)
    {
        super(context, R.layout.listrow_settings_mks_url);

        this.rootView = rootView;
        this.listener = listener;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        logger.verbose(String.format(Locale.ROOT, "getView(position=[%d], convertView=[%s], parent=[%s])", position, convertView, parent));

        View rowView = convertView;
        if (rowView == null)
        {
            // New rows are inflated against the list layout found in rootView, not the parent
            // passed in.
            LinearLayout listLayout = rootView.findViewById(R.id.linearLayout_fragment_settings_mks_urls_list);
            rowView = getNewRowView(listLayout);
        }
        updateNormalRowView(rowView, Objects.requireNonNull(getItem(position)));

        return rowView;
    }


    private View getNewRowView(LinearLayout parentView)
    {
        // With attachToRoot set to false, the row takes its layout params from parentView but is
        // returned unattached.
        View rowView = LayoutInflater.from(getContext()).inflate(R.layout.listrow_settings_mks_url, parentView, false);
        ViewHolder viewHolder = new ViewHolder();

        viewHolder.mks = rowView.findViewById(R.id.listrow_settings_mks_url_mks_id);
        viewHolder.url = rowView.findViewById(R.id.listrow_settings_mks_url_url);
        viewHolder.removeButton = rowView.findViewById(R.id.listrow_settings_mks_url_remove);
        rowView.setTag(viewHolder);

        return rowView;
    }


    private void updateNormalRowView(View rowView, MksUrlEntry entry)
    {
        // Only works on rows made by getNewRowView, since it depends on the ViewHolder stored in
        // the tag.
        ViewHolder viewHolder = (ViewHolder)rowView.getTag();
        final MksId mksId = entry.getMksId();

        viewHolder.mks.setText(MksIdFormatter.parseToString(mksId));
        viewHolder.url.setText(entry.getUrl());

        viewHolder.mks.setVisibility(View.VISIBLE);
        viewHolder.url.setVisibility(View.VISIBLE);
        viewHolder.removeButton.setVisibility(View.VISIBLE);

        // The listener is set again on each bind, so a recycled row removes the entry it now
        // shows, not an earlier one.
        viewHolder.removeButton.setOnClickListener(v -> listener.onRemoveMksUrlEntry(mksId));
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The tapped entry's current id and URL are passed on for editing.
        final MksUrlEntry entry = Objects.requireNonNull(getItem(position));

        listener.onEditMksUrlEntry(entry.getMksId(), entry.getUrl());
    }


    /**
     * Returns ids in adapter order; an empty adapter gives an empty list.
     */
    List<MksId> getAllMksIds()
    {
        final List<MksId> list = new ArrayList<>();

        for (int i = 0; i < getCount(); i++)
        {
            list.add(Objects.requireNonNull(getItem(i)).getMksId());
        }

        return list;
    }


    private static class ViewHolder
    {
        TextView mks;
        TextView url;
        ImageView removeButton;
    }


    /**
     * Receives the user's edit and remove requests for a row.
     */
    interface Listener
    {
        void onEditMksUrlEntry(MksId mksId, String url);

        void onRemoveMksUrlEntry(MksId mksId);
    }

}
