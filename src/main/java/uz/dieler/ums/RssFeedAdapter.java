/*
 * Lists feed entries in a RecyclerView, showing each title and its HTML description with links
 * made clickable. Tapping the description sends an ACTION_VIEW intent for the entry's link.
 */
package uz.dieler.ums;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.ums_helper.R;

public class RssFeedAdapter extends RecyclerView.Adapter<RssFeedAdapter.RssViewHolder> {

    private List<RssItem> rssItems;
    private Context context;


    @Override
    public int getItemCount() {
        return rssItems.size();
    }

    public static class RssViewHolder extends RecyclerView.ViewHolder {

        /**
         * The holder keeps only the root view, so onBindViewHolder looks up the text views by id
         * on every bind.
         */
        private View root;

        public RssViewHolder(View itemView) {
            super(itemView);

            root = itemView;
        }
    }

    public RssFeedAdapter(List<RssItem> rssItems, Context context) {
        this.rssItems = rssItems;
        this.context = context;
    }

    @Override
    public RssViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rss_feed, parent, false);
        return new RssViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RssViewHolder holder, int position) {
        // The auto-link mask is set before setText so that URLs, emails and phone numbers in the
        // description are detected when the text is assigned.
        final RssItem item = rssItems.get(position);

        ((TextView)holder.root.findViewById(R.id.titleText)).setText(item.title);
        ((TextView)holder.root.findViewById(R.id.descriptionText)).setLinksClickable(true);
        ((TextView)holder.root.findViewById(R.id.descriptionText)).setAutoLinkMask(Linkify.ALL);

        ((TextView) holder.root.findViewById(R.id.descriptionText)).setText(Html.fromHtml(item.description));
        ((TextView)holder.root.findViewById(R.id.descriptionText)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A doubled "ru//ru" segment is collapsed, so a link containing "ru//ru/news"
                // opens with "ru/news"; other links pass through unchanged.
                Intent browse = new Intent( Intent.ACTION_VIEW ,   Uri.parse( item.link.replace("ru//ru", "ru") ) );
                context.startActivity( browse );

            }
        });
    }
}
