/*
 * Shows purchasable items as expandable cards in a RecyclerView, picking Russian or Uzbek text
 * from the device locale on every bind. onCreateViewHolder inflates a card, and ItemViewHolder
 * wires its buy button once; onBindViewHolder fills the texts, stores the item's accept code in
 * the holder and collapses the extra-info panel. Tapping buy opens a confirmation dialog. On yes,
 * the card's description is appended to a numbered history in the activity's private preferences.
 * The accept code plus an encoded "#" is then dialled through CallHelper if CALL_PHONE is granted;
 * otherwise the permission is requested. The context must be an Activity, because it is cast to
 * one at click time.
 */
package uz.dieler.ums;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.ums_helper.R;

public class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.ItemViewHolder> {


    @Override
    public int getItemCount() {
        return items.size();
    }

    private Context context;

    ArrayList<ListItem> items = new ArrayList<>();


    /**
     * Keeps the caller's list itself rather than a copy, so its size drives getItemCount; the
     * context is used for the locale, dialogs, preferences and dialling.
     */
    public ItemListAdapter(ArrayList<ListItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    public static int counter = 0;

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_layout_ism, parent, false);

        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        // Only the language "ru" selects the Russian fields and the "у.е." label; any other
        // language falls back to the Uzbek fields.
        String lang = context.getResources().getConfiguration().locale.getLanguage();

        final ListItem item = items.get(position);
        holder.titleView.setText(Html.fromHtml("<b>"+("ru".equals(lang) ? item.getTitleRu() : item.getTitleUz())+"</b>"));
        String currencyLabel = "ru".equals(lang)?"у.е.":"sh.b.";
        // Every "$" in the price becomes the label, so "25$" shows as "25у.е." in Russian and
        // "25sh.b." otherwise.
        holder.priceView.setText(item.getPrice().replace("$", currencyLabel));
        holder.categoryView.setText("ru".equals(lang) ? item.getCategoryRu(): item.getCategoryUz());

        holder.descriptionView.setText(Html.fromHtml("ru".equals(lang) ? item.getDetailRu(): item.getDetailUz()));
        // Kept in the holder because the buy listener is set once in the constructor; at click
        // time it dials the code of whichever item is bound then.
        holder.phoneNumber = item.getAcceptCode();

        // Reads back the text just set, so an empty category hides the row instead of leaving a
        // blank line.
        if (holder.categoryView.getText().length() > 0) {
            holder.categoryView.setVisibility(View.VISIBLE);
        } else {
            holder.categoryView.setVisibility(View.GONE);
        }

        // A recycled holder may still be expanded from an earlier item, so each bind starts
        // collapsed.
        holder.extraInfoLayout.setVisibility(View.GONE);
        holder.titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isShown is false while the panel or any ancestor is hidden, so a tap expands a
                // collapsed panel and collapses an open one; the title and the price share this
                // toggle.
                holder.extraInfoLayout.setVisibility(holder.extraInfoLayout.isShown() ? View.GONE : View.VISIBLE);
            }
        });
        holder.priceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.extraInfoLayout.setVisibility(holder.extraInfoLayout.isShown() ? View.GONE : View.VISIBLE);
            }
        });

    }

    /**
     * Caches one card's views and the accept code of the bound item; the buy flow reads the
     * description text and the code at click time.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView priceView;
        TextView categoryView;

        TextView descriptionView;
        LinearLayout extraInfoLayout;
        LinearLayout controlLayout;
        Button buyButton;
        String phoneNumber;

        public ItemViewHolder(final View itemView) {
            super(itemView);

            // Each new holder replaces the adapter's single CallHelper field, which the dialogs of
            // every holder use.
            callHelper = new CallHelper();

            titleView = (TextView) itemView.findViewById(R.id.item_title_ism);
            priceView = (TextView) itemView.findViewById(R.id.item_price_ism);
            categoryView = (TextView) itemView.findViewById(R.id.item_cat_ism);
            descriptionView = (TextView) itemView.findViewById(R.id.item_descr_ism);
            extraInfoLayout = (LinearLayout) itemView.findViewById(R.id.item_dopinf_ism);
            controlLayout = (LinearLayout) itemView.findViewById(R.id.item_control_ism);

            buyButton = (Button) itemView.findViewById(R.id.item_bay_ism);

            // Dialog strings are resolved once per holder rather than on every click.
            final String runActText = itemView.getResources().getString(R.string.runact);
            final String attentionText = itemView.getResources().getString(R.string.attention);
            final String yesText = itemView.getResources().getString(R.string.yes);
            final String noText = itemView.getResources().getString(R.string.no);

                      buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity = (Activity)context;
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(attentionText);
                    builder.setMessage(runActText);
                    builder.setCancelable(false);
                    builder.setPositiveButton(yesText,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // Keep the item's description in the stored message history
                                    SharedPreferences prefs = ((Activity)context).getPreferences(Context.MODE_PRIVATE);
                                    SharedPreferences.Editor edit = prefs.edit();
                                    // The history is a count under "array_size" plus entries
                                    // "message_0", "message_1" and so on; with a count of 2 this
                                    // writes "message_2" and raises the count to 3, and commit
                                    // writes synchronously before the permission check.
                                    int count = prefs.getInt("array_size", 0);
                                    edit.putInt("array_size", count + 1);
                                    edit.putString("message_" + count, String.valueOf(descriptionView.getText()));
                                    edit.commit();

                                    // The entry is saved even when the permission is missing; in
                                    // that case only the permission request with code 123 happens
                                    // here and no call is placed.
                                    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions((Activity)context, new String[]{android.Manifest.permission.CALL_PHONE},
                                                123);
                                    } else {
                                        // Only the "#" is percent-encoded, to "%23"; the code
                                        // itself is passed as stored, so "*111*2" becomes
                                        // "*111*2%23".
                                        callHelper.dial(phoneNumber + Uri.encode("#"), context, (Activity) context);
                                    }
                                }
                            });
                    builder.setNegativeButton(noText,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                }
            });


        }
    }

    CallHelper callHelper;
}
