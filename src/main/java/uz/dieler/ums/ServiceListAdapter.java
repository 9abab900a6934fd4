/*
 * Lists services as cards in a RecyclerView, each with up to three text buttons that dial the
 * item's accept, deny or settings code through CallHelper after a confirmation dialog.
 * onBindViewHolder picks Russian or Uzbek text from the device locale, copies the three codes into
 * the holder and hides each button whose code is empty. ServiceViewHolder attaches the click
 * listeners once, and they read the holder's code fields at click time, so recycled cards dial the
 * item bound now. An accept code containing "kod" first prompts for a value to put in its place.
 * The context must be an Activity, since dialling casts it.
 */
package uz.dieler.ums;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import net.ums_helper.R;

public class ServiceListAdapter extends RecyclerView.Adapter<ServiceListAdapter.ServiceViewHolder> {

    private Context context;

    @Override
    public int getItemCount() {
        return items.size();
    }

    ArrayList<ListItem> items = new ArrayList<>();

    /**
     * Keeps the caller's list itself rather than a copy; the context is used for the locale,
     * dialogs, permission checks and dialling.
     */
    public ServiceListAdapter(ArrayList<ListItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public ServiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_layout_service, parent, false);

        return new ServiceViewHolder(view);
    }

    /**
     * Holds one card's views and the three codes of the bound item; an empty code means its button
     * is hidden.
     */
    public class ServiceViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView detailView;
        CardView cardView;
        TextView acceptButton;
        TextView denyButton;
        TextView settingsButton;

        String acceptNumber;
        String denyNumber;
        String settingsNumber;

        public ServiceViewHolder(View itemView) {
            super(itemView);

            // Each new holder replaces the adapter's single CallHelper field, which the listeners
            // of every holder use.
            callHelper = new CallHelper();

            titleView = (TextView) itemView.findViewById(R.id.item_title_service);
            detailView = (TextView) itemView.findViewById(R.id.item_detail_service);
            cardView = (CardView) itemView.findViewById(R.id.card_view_service);

            denyButton = (TextView) itemView.findViewById(R.id.deny);
            settingsButton = (TextView) itemView.findViewById(R.id.settings);
            acceptButton = (TextView) itemView.findViewById(R.id.accept);

            // Dialog texts are resolved once per holder; the cancel and settings pairs give the
            // deny and settings dialogs their title and question.
            final String runActText = itemView.getResources().getString(R.string.runact);
            final String attentionText = itemView.getResources().getString(R.string.attention);
            final String yesText = itemView.getResources().getString(R.string.yes);
            final String noText = itemView.getResources().getString(R.string.no);
            final String cancelText = itemView.getResources().getString(R.string.cancelact);
            final String qcancelText = itemView.getResources().getString(R.string.qcancelact);
            final String settingsText = itemView.getResources().getString(R.string.settingsact);
            final String qsettingsText = itemView.getResources().getString(R.string.qsettingsact);


            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LayoutInflater layoutInflater = LayoutInflater.from(context);
                    // Inflated with no parent because the dialog supplies the container; it is
                    // only attached when the code needs user input.
                    View promptView = layoutInflater.inflate(R.layout.prompt, null);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                            context);
                    AlertDialog.Builder dialog;
                    // A code containing "kod" asks the user for the value to put in its place
                    if (acceptNumber.indexOf("kod") > 0) {
                        final EditText input = (EditText) promptView.findViewById(R.id.input_text);
                        alertDialogBuilder.setView(promptView);
                        dialog = alertDialogBuilder.setCancelable(false).setPositiveButton(yesText,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Every "kod" is replaced by the typed text before the
                                            // whole code is encoded, so "*100*kod#" with input 5
                                            // becomes "*100*5#" and is passed as "*100*5%23";
                                            // empty input just removes "kod".
                                            final String filledNumber = acceptNumber.replace("kod", String.valueOf(input.getText()));
                                            callHelper.dial(Uri.encode(filledNumber), context, (Activity) context);
                                        }
                            }).setNegativeButton(noText,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    } else {
                            // Without "kod" the dialog only asks for confirmation with the generic
                            // run text and has no title.
                            dialog = alertDialogBuilder.setMessage(runActText).setCancelable(false).setPositiveButton(yesText,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // When CALL_PHONE is missing, only a permission
                                            // request with code 123 is made and no call is placed
                                            // from this branch.
                                            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                                ActivityCompat.requestPermissions((Activity)context, new String[]{android.Manifest.permission.CALL_PHONE},
                                                        123);
                                            } else {
                                                // The whole accept code is percent-encoded here,
                                                // unlike the item adapter, which encodes only its
                                                // appended "#".
                                                callHelper.dial(Uri.encode(acceptNumber), context, (Activity) context);
                                            }
                                        }
                                    }).setNegativeButton(noText,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });

                        }
                    // Both branches leave dialog assigned, and because it is not cancelable only
                    // the yes or no button closes it.
                    AlertDialog alertDialog = dialog.create();
                    alertDialog.show();

                }
            });
            // The deny and settings buttons follow the plain accept flow with their own title and
            // question and never prompt for input.
            denyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                            context);
                    AlertDialog.Builder dialog = alertDialogBuilder.setTitle(cancelText)
                                .setMessage(qcancelText)
                                .setCancelable(false)
                                .setPositiveButton(yesText,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                                        ActivityCompat.requestPermissions((Activity) context, new String[]{android.Manifest.permission.CALL_PHONE},
                                                                123);
                                                    } else {
                                                        // denyNumber is read when yes is tapped, so the code
                                                        // of the item bound at that moment is dialled.
                                                        callHelper.dial(Uri.encode(denyNumber), context, (Activity) context);
                                                }
                                            }
                                        })
                                .setNegativeButton(noText,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });

                    AlertDialog alertDialog = dialog.create();
                    alertDialog.show();

                }
            });
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                            context);
                    AlertDialog.Builder dialog = alertDialogBuilder.setTitle(settingsText)
                                .setMessage(qsettingsText)
                                .setCancelable(false)
                                .setPositiveButton(yesText,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                                    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                                        ActivityCompat.requestPermissions((Activity) context, new String[]{android.Manifest.permission.CALL_PHONE},
                                                                123);
                                                    } else {
                                                        // Same as the deny flow: settingsNumber is read on
                                                        // confirmation and encoded whole before dialling.
                                                        callHelper.dial(Uri.encode(settingsNumber), context, (Activity) context);
                                                }

                                            }

                                        })
                                .setNegativeButton(noText,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });

                    AlertDialog alertDialog = dialog.create();
                    alertDialog.show();

                }
            });

        }
    }

    @Override
    public void onBindViewHolder(final ServiceViewHolder holder, int position) {
        // Only "ru" selects the Russian title and detail; every other language shows the Uzbek
        // ones.
        String lang = context.getResources().getConfiguration().locale.getLanguage();

        final ListItem item = items.get(position);
        holder.titleView.setText("ru".equals(lang) ? item.getTitleRu(): item.getTitleUz());
        holder.detailView.setText("ru".equals(lang) ? item.getDetailRu(): item.getDetailUz());
        // The codes are copied into the holder so that listeners built in its constructor dial the
        // current item's codes after recycling.
        holder.acceptNumber = item.getAcceptCode();
        holder.denyNumber = item.getDenyCode();
        holder.settingsNumber = item.getSettingsCode();
        // The codes must be non-null; an empty string hides its button, so a card can show any
        // subset of the three actions, such as accept and settings only.
        if (holder.acceptNumber.length() > 0) {
            holder.acceptButton.setVisibility(View.VISIBLE);
        } else {
            holder.acceptButton.setVisibility(View.GONE);
        }
        if (holder.denyNumber.length() > 0) {
            holder.denyButton.setVisibility(View.VISIBLE);
        } else {
            holder.denyButton.setVisibility(View.GONE);
        }
        if (holder.settingsNumber.length() > 0) {
            holder.settingsButton.setVisibility(View.VISIBLE);
        } else {
            holder.settingsButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shared by all holders and reassigned whenever a holder is built; every dial call uses
     * whichever instance was set last.
     */
    CallHelper callHelper;

}
