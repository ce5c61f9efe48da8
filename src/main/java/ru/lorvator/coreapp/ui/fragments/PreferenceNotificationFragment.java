/*
 * Shows a master switch for notifications and, when it is on and the user is logged in, loads the
 * per-topic notification list from the server into a ListView in the host activity. Each row
 * toggles a topic's selected flag, and topics with sub-items open a multi-choice dialog for them.
 * Row and dialog changes are written straight into the Notification objects of the fetched list,
 * and onStop stores the master switch and posts that same list back to the server. Server answers
 * with code 0 fill the list, -1 shows the "no notification" text, and anything else shows a
 * generic alert.
 */
package ru.lorvator.coreapp.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.lorvator.coreapp.R;
import ru.lorvator.coreapp.api.RestClient;
import ru.lorvator.coreapp.api.model.ApiResponse;
import ru.lorvator.coreapp.api.model.Notification;
import ru.lorvator.coreapp.api.model.NotificationMessage;
import ru.lorvator.coreapp.api.model.NotificationSub;
import ru.lorvator.coreapp.core.AppApplication;
import ru.lorvator.coreapp.ui.PreferencesActivity;
import ru.lorvator.coreapp.util.AlertUtility;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.PreferenceHelper;

/**
 * The host activity must be a PreferencesActivity, because the progress bar is taken from it by a
 * cast, and it must contain the list view R.id.v_show_notifications_ext.
 */
public class PreferenceNotificationFragment  extends Fragment {

    private SwitchCompat swt_show_notifications;
    /**
     * Set only in showNotifications; while it is null or has no adapter, onStop saves no topic
     * choices.
     */
    private ListView v_show_notifications_ext;
    private TextView tv_no_notification;

    /**
     * The arguments bundle is empty; the fragment reads no arguments.
     */
    public static PreferenceNotificationFragment newInstance() {
        PreferenceNotificationFragment preferenceFragment = new PreferenceNotificationFragment();
        Bundle args = new Bundle();
        preferenceFragment.setArguments(args);
        return preferenceFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preference_notification, container, false);
        swt_show_notifications = view.findViewById(R.id.swt_show_notifications);
        LinearLayout ll_show_notifications = view.findViewById(R.id.ll_show_notifications);
        tv_no_notification = view.findViewById(R.id.tv_no_notification);

        // Tapping anywhere on the row flips the switch, which runs the same listener as tapping
        // the switch itself.
        ll_show_notifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                swt_show_notifications.setChecked(!swt_show_notifications.isChecked());
            }
        });

        if (swt_show_notifications != null) {
            // The stored preference counts only while the user is logged in. The switch is set
            // before its listener is attached, so this does not fire the listener, and the fetch
            // is started explicitly below.
            swt_show_notifications.setChecked(PreferenceHelper.getBoolean(PreferenceHelper.SHOW_NOTIFICATIONS) && GameUtil.isLoggedIn());

            if (swt_show_notifications.isChecked()) {
                getNotificationsFromServer();
            }

            swt_show_notifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton compoundButton, boolean isChecked) {

                    // A logged-out user cannot turn notifications on. The dialog's button unchecks
                    // the switch, which calls this listener again with the switch off and so
                    // reaches the branch that hides the list.
                    if (!GameUtil.isLoggedIn() && compoundButton.isChecked()) {
                        new AlertDialog.Builder(compoundButton.getContext(), R.style.AlertDialog)
                                .setTitle(AppApplication.getAppContext().getString(R.string.attention))
                                .setMessage(AppApplication.getAppContext().getString(R.string.cannot_set_notifications))
                                .setNegativeButton(AppApplication.getAppContext().getString(R.string.good), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        swt_show_notifications.setChecked(false);
                                    }
                                })
                                .show();
                        return;
                    }

                    // Turning the switch off hides the list but keeps its adapter, so onStop still
                    // posts the last loaded choices.
                    if (compoundButton.isChecked() && GameUtil.isLoggedIn()) {
                        getNotificationsFromServer();
                    } else {
                        // The list lives in the activity's layout, not in this fragment's view, so
                        // it is looked up through the activity.
                        View v = getActivity().findViewById(R.id.v_show_notifications_ext);

                        if (v != null)
                            v.setVisibility(View.GONE);
                    }
                }
            });
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The master switch is saved on every stop, whatever the login state.
        PreferenceHelper.savePrefer(PreferenceHelper.SHOW_NOTIFICATIONS, swt_show_notifications.isChecked());
        if (GameUtil.isLoggedIn() && v_show_notifications_ext != null && v_show_notifications_ext.getAdapter() != null) {
            // The adapter holds the same ArrayList that came from the server response, so the cast
            // holds, and the list includes every change made through the row switches and sub
            // dialogs.
            ArrayList<Notification> postSubscribeData = (ArrayList<Notification>) ((NotificationAdapter)(v_show_notifications_ext.getAdapter())).notificationList;
            RestClient client = new RestClient();
            if (GameUtil.isLoggedIn()) {
                // The post is not awaited: success does nothing, and failure shows a toast through
                // the application context, since the fragment may be gone by then.
                client.getApiService().postNotifications(GameUtil.getGameID(), GameUtil.getProfile().uID, GameUtil.getChannelID(), GameUtil.getVerCode(getContext()), postSubscribeData, new Callback<ApiResponse>() {
                    @Override
                    public void success(ApiResponse apiResponse, Response response) {
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Toast.makeText(AppApplication.getAppContext(), R.string.we_cant_save_notifications, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void getNotificationsFromServer() {

        // Repeats the caller's checks, so a call while the switch is off or the user is logged out
        // does nothing.
        if ( swt_show_notifications.isChecked() && GameUtil.isLoggedIn()) {
            final ProgressBar progressBar = ((PreferencesActivity)(getActivity())).getProgressBar();

            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);

            RestClient client = new RestClient();
            // The progress bar is hidden in both callbacks before the activity check, so it is
            // cleared even if the screen was already left.
            client.getApiService().getNotifications(GameUtil.getGameID(), GameUtil.getProfile().uID, GameUtil.getChannelID(), GameUtil.getVerCode(getContext()), new Callback<NotificationMessage>() {
                @Override
                public void success(NotificationMessage notificationMessage, Response response) {
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                    // The screen was left before the answer came.
                    if (getActivity() == null) return;

                    tv_no_notification.setVisibility(View.GONE);

                    // Code 0 means the list is valid. Any other code also unchecks the switch,
                    // which fires its listener and hides the list.
                    if (notificationMessage.code == 0) {
                        ArrayList<Notification> notifications = notificationMessage.data;
                        showNotifications(notifications);
                    } else {
                        swt_show_notifications.setChecked(false);
                        if (notificationMessage.code == -1) {
                            tv_no_notification.setVisibility(View.VISIBLE);
                        } else {
                            showAlert();
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    try {
                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);
                        if (getActivity() == null) return;

                        swt_show_notifications.setChecked(false);
                        // The error body is read as a NotificationMessage. If the cast fails or
                        // there is no body, the exception is caught and the generic alert is shown
                        // instead.
                        NotificationMessage msg = (NotificationMessage) error.getBody();
                        if (msg.code == -1) {
                            tv_no_notification.setVisibility(View.VISIBLE);
                        } else {
                            showAlert();
                        }
                    } catch (Exception e) {
                        showAlert();
                    }
                }
            });
        }
    }

    private void showAlert() {
        AlertUtility.showAlertDialog(getContext(), AppApplication.getAppContext().getString(R.string.attention), AppApplication.getAppContext().getString(R.string.something_wrong));
    }

    private void showNotifications(ArrayList<Notification> notifications) {
        // The view is cached in the field so that onStop can find the adapter later.
        v_show_notifications_ext = getActivity().findViewById(R.id.v_show_notifications_ext);
        if (v_show_notifications_ext != null) {
            // The list is shown only when it has items and the switch is still on for a logged-in
            // user, because the answer may arrive after the user turned the switch off.
            if (notifications != null && notifications.size() > 0 && swt_show_notifications.isChecked() && GameUtil.isLoggedIn()) {
                NotificationAdapter adapter = new NotificationAdapter(getActivity(), notifications);
                v_show_notifications_ext.setAdapter(adapter);
                tv_no_notification.setVisibility(View.GONE);
                v_show_notifications_ext.setVisibility(View.VISIBLE);
            } else {
                v_show_notifications_ext.setVisibility(View.GONE);
                // With the switch on and the user logged in, an empty list leaves both the list
                // and the text hidden; the text appears only when the switch is off or the user is
                // logged out.
                tv_no_notification.setVisibility(swt_show_notifications.isChecked() && GameUtil.isLoggedIn() ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Adapts the fetched Notification list to rows. It owns no copy: notificationList is the
     * caller's list, and the row switches change its items in place.
     */
    private class NotificationAdapter extends BaseAdapter {
        private final List<Notification> notificationList;

        private LayoutInflater inflater;

        private final Context context;

        public NotificationAdapter(Context context, List<Notification> notificationList) {
            this.notificationList = notificationList;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.context = context;
        }

        @Override
        public int getCount() {
            return notificationList.size();
        }

        @Override
        public Object getItem(int position) {
            return notificationList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; the rows have no stable ids of their own.
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is overwritten, so each row gets
            // fresh listeners bound to its own notification.
            if (inflater != null) {
                convertView = inflater.inflate(R.layout.item_notification, null);
                final ViewHolder viewHolder = new ViewHolder();
                viewHolder.swt_notification = convertView.findViewById(R.id.swt_notification);
                viewHolder.tv_notification = convertView.findViewById(R.id.tv_notification);
                viewHolder.tv_group_name = convertView.findViewById(R.id.tv_group_name);
                viewHolder.ll_notification = convertView.findViewById(R.id.ll_notification);

                convertView.setTag(viewHolder);
                convertView.setLongClickable(false);

                final Notification notification = (Notification) this.getItem(position);
                viewHolder.tv_group_name.setText(notification.group);
                viewHolder.tv_notification.setText(getNotificationDesc(notification));
                viewHolder.swt_notification.setText(notification.name);
                viewHolder.swt_notification.setTag(notification);
                // The checked state is set before the listener is attached, so filling a row
                // neither changes selected nor opens the sub dialog.
                viewHolder.swt_notification.setChecked(notification.selected != 0);
                viewHolder.swt_notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final CompoundButton compoundButton, boolean isChecked) {
                        Notification tagged = (Notification) compoundButton.getTag();
                        // Any non-zero selected value shows as checked, but this listener only
                        // ever writes 1 or 0.
                        tagged.selected = compoundButton.isChecked() ? 1 : 0;

                        // The sub dialog opens only when the switch is turned on and the topic has
                        // at least one sub-item; turning it off leaves the sub selections as they
                        // are.
                        if (compoundButton.isChecked() && notification.subs != null && notification.subs.size() > 0)
                            showAlertForSubs(notification, viewHolder);
                    }
                });

                viewHolder.ll_notification.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        viewHolder.swt_notification.setChecked(!viewHolder.swt_notification.isChecked());
                    }
                });

                return convertView;
            } else
                return null;
        }

        /**
         * Joins the names of sub-items whose selected is exactly 1 with " | ", or uses the topic's
         * desc if none match. For example, subs A(1), B(0), C(1) give "A | C", and subs that are
         * all 0, or none at all, give desc.
         */
        private String getNotificationDesc(final Notification notification) {
            String subNames = "";

            if (notification.subs != null) {
                for (int i = 0; i < notification.subs.size(); i++) {
                    if (notification.subs.get(i).selected == 1) {
                        if (!subNames.equals(""))
                            subNames += " | ";
                        subNames += notification.subs.get(i).name;
                    }
                }
            }

            if (subNames.equals(""))
                subNames = notification.desc;

            return subNames;
        }

        private void showAlertForSubs(final Notification notification, final ViewHolder viewHolder) {
            // Both arrays follow the order of notification.subs, so index i in the dialog is sub
            // i, which the Save handler relies on.
            final boolean[] itemsChecked = new boolean[notification.subs.size()];
            final CharSequence[] items = new CharSequence[notification.subs.size()];

            NotificationSub sub;
            for (int i = 0; i < notification.subs.size(); i++) {
                sub = notification.subs.get(i);
                items[i] = sub.name;
                itemsChecked[i] = sub.selected != 0;
            }

            // AlertDialog updates itemsChecked in place as boxes are ticked, so the empty click
            // listener is enough. Cancel leaves subs unchanged, and only Save copies the ticks
            // back.
            AlertDialog dialog = new AlertDialog.Builder(context, R.style.AlertDialog)
                    .setTitle(notification.name)
                    .setPositiveButton(context.getString(R.string.save), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            for (int i = 0; i < items.length; i++) {
                                notification.subs.get(i).selected = itemsChecked[i] ? 1 : 0;
                            }
                            // The row's description is refreshed at once so that it shows the
                            // newly chosen sub names.
                            viewHolder.tv_notification.setText(getNotificationDesc(notification));
                        }
                    })
                    .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setMultiChoiceItems(items, itemsChecked, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        }
                    })
                    .create();

            dialog.show();
        }

        /**
         * Holds the row's child views; it is stored as the row's tag, though rows are inflated
         * fresh rather than reused.
         */
        private class ViewHolder {
            SwitchCompat swt_notification;
            TextView tv_notification;
            TextView tv_group_name;
            public LinearLayout ll_notification;
        }
    }
}
