/*
 * Shows a list of the signed-in user's VK friends and lets the user send each of them an app
 * request. newInstance stores a flag in the arguments, onCreate reads it, and onCreateView uses it
 * to pick one of two fetches. In one fetch, app users come back as ids and a users.get call then
 * loads their details. In the other, the plain friends list is requested with count 20. Either
 * result goes into FriendsAdapter, which builds the rows, sends apps.sendRequest when a button is
 * clicked, and loads round avatars on a background thread into the bitmaps map shared with the UI
 * thread.
 */
package ru.lorvator.coreapp.ui.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.methods.VKApiBase;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKList;
import com.vk.sdk.api.model.VKUsersArray;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;

import ru.lorvator.coreapp.R;
import ru.lorvator.coreapp.core.AppApplication;
import ru.lorvator.coreapp.util.CollectionUtil;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.ImageUtil;
import ru.lorvator.coreapp.util.ProgressDialogHelper;
import ru.lorvator.coreapp.util.RandomUtil;
import ru.lorvator.coreapp.util.ThreadUtil;

public class VkFriendsFragment extends Fragment {
    private static final String TAG = "VKFriends";
    private ProgressDialog progressDialog;
    private TextView tv_no_items;
    private ListView list;
    /**
     * Starts as false, then onCreate overwrites it from the arguments. It chooses which fetch runs
     * and is passed to each adapter.
     */
    public boolean is_apps_friends = false;
    /**
     * Avatar cache keyed by VK user id. It is written from the background loader and read on the
     * UI thread, which is why it is a concurrent map. onDestroy empties it.
     */
    private Map<Integer, Bitmap> bitmaps = new ConcurrentHashMap<>();

    /**
     * Use this instead of the constructor. onCreate reads the flag through getArguments(), which
     * is null when no arguments were set, so getBoolean would then fail.
     */
    public static VkFriendsFragment newInstance(boolean is_apps_friends) {
        VkFriendsFragment fragment = new VkFriendsFragment();
        Bundle args = new Bundle();
        // Kept in the arguments too, so a fragment recreated by the system keeps its list.
        args.putBoolean("is_apps_friends", is_apps_friends);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        is_apps_friends = getArguments().getBoolean("is_apps_friends");
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_vk_friends, container, false);
        tv_no_items = view.findViewById(R.id.tv_no_items);

        list = view.findViewById(R.id.list);
        // Shown before either request starts. The success and error callbacks of both fetches
        // cancel it again.
        showWaitFragment();

        if (is_apps_friends) {
            // App-friends mode takes two calls. getAppUsers returns only a JSON array of ids, so
            // the ids are joined with commas into user_ids for users.get. That call also asks for
            // photo_max so each row can load an avatar.
            VKApi.friends().getAppUsers(null).executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(final VKResponse response) {
                    try {
                        if (response.json.has("response")) {
                            JSONArray jsonArray = response.json.getJSONArray("response");
                            VKApi.users().get(VKParameters.from("user_ids", CollectionUtil.join(jsonArray, ','), "fields", "photo_max")).executeWithListener(new VKRequest.VKRequestListener() {
                                @Override
                                public void onComplete(VKResponse usersResponse) {
                                    // The users.get result is read as a VKList. A size of zero
                                    // shows the empty-state text instead of the list.
                                    VKList parsedModel = (VKList) usersResponse.parsedModel;
                                    if (parsedModel.size() > 0) {
                                        tv_no_items.setVisibility(View.GONE);
                                        list.setVisibility(View.VISIBLE);

                                        // The context comes from the inflated root view captured
                                        // by the callback, not from the fragment.
                                        FriendsAdapter adapter = new FriendsAdapter(view.getContext(), parsedModel, is_apps_friends);
                                        list.setAdapter(adapter);
                                    } else {
                                        tv_no_items.setVisibility(View.VISIBLE);
                                        list.setVisibility(View.GONE);
                                    }

                                    hideWaitFragment();
                                }

                                @Override
                                public void onError(VKError error) {
                                    hideWaitFragment();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Error", e);
                    }
                }

                @Override
                public void onError(VKError error) {
                    hideWaitFragment();
                }
            });
        } else {
            // Plain friends mode makes a single call, with the mobile order option and count 20.
            // That count matches the threshold of 20 at which FriendsAdapter adds its extra row.
            VKApi.friends().get(VKParameters.from("fields", "photo_max", "order", "mobile", "count", "20")).executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse vkResponse) {
                    VKUsersArray parsedModel = (VKUsersArray) vkResponse.parsedModel;
                    // The result is read as a VKUsersArray. It gets the same empty check and
                    // adapter setup as the app-friends path.
                    if (parsedModel.size() > 0) {
                        tv_no_items.setVisibility(View.GONE);
                        list.setVisibility(View.VISIBLE);

                        FriendsAdapter adapter = new FriendsAdapter(view.getContext(), parsedModel, is_apps_friends);
                        list.setAdapter(adapter);
                    } else {
                        tv_no_items.setVisibility(View.VISIBLE);
                        list.setVisibility(View.GONE);
                    }
                    hideWaitFragment();
                }

                @Override
                public void onError(VKError error) {
                    hideWaitFragment();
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
    }

    @Override
    public void onDestroy() {
        // The cache is emptied first and any open dialog is cancelled, then the superclass tears
        // the fragment down.
        bitmaps.clear();
        hideWaitFragment();
        super.onDestroy();
    }

    /**
     * Any earlier dialog is cancelled before the field is replaced, so the old dialog does not
     * stay on screen after its reference is lost.
     */
    protected void showWaitFragment() {
        hideWaitFragment();
        progressDialog = ProgressDialogHelper.getDialog(getActivity(), getResources().getString(R.string.wait_fragment_def_text));
        progressDialog.show();
    }

    protected void hideWaitFragment() {
        // The field is null only until the first show. Both the request callbacks and onDestroy
        // call this method, so it can run more than once for the same dialog.
        if (progressDialog != null) progressDialog.cancel();
    }

    /**
     * Adapter over the fetched users. Its copy of the flag decides the share button's label and
     * which request type a click sends.
     */
    private class FriendsAdapter extends BaseAdapter {
        private final VKList<VKApiUserFull> vkFriendsArray;
        private LayoutInflater mInflater;
        private final boolean is_apps_friends;

        public FriendsAdapter(Context context, VKList<VKApiUserFull> vkFriendsArray, boolean is_apps_friends) {
            mInflater = LayoutInflater.from(context);
            this.vkFriendsArray = vkFriendsArray;
            this.is_apps_friends = is_apps_friends;
        }

        // With 20 or more friends an extra trailing "in development" row is shown
        @Override
        public int getCount() {
            if (vkFriendsArray.size() >= 20) {
                return vkFriendsArray.size() + 1;
            }
            return vkFriendsArray.size();
        }

        @Override
        public VKApiUserFull getItem(int position) {

            // The trailing row has no user. With 20 users getCount is 21, so position 20 returns
            // null here and an id of 0 below.
            if (position == vkFriendsArray.size() && vkFriendsArray.size() >= 20) {
                return null;
            }
            return vkFriendsArray.get(position);
        }

        @Override
        public long getItemId(int position) {

            if (position == vkFriendsArray.size() && vkFriendsArray.size() >= 20) {
                return 0;
            }
            return vkFriendsArray.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a new row. The row holds both a friend layout and an
            // in-development layout, and only one of them is made visible.
            View view = mInflater.inflate(R.layout.list_item_vk_friends, null);

            RelativeLayout friendLayout = view.findViewById(R.id.rl_friend);
            RelativeLayout inDevLayout = view.findViewById(R.id.rl_in_dev);
            // With 20 users getCount is 21, so only position 20 takes this branch. With 19 users
            // getCount is 19, which is below 20, so every row is a friend row.
            if (getCount() >= 20 && position >= getCount() - 1) {
                inDevLayout.setVisibility(View.VISIBLE);
                friendLayout.setVisibility(View.GONE);

                Button btn_in_dev = view.findViewById(R.id.btn_in_dev);
                btn_in_dev.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(v.getContext(), "В разработке", Toast.LENGTH_SHORT).show();
                    }
                });

            } else {
                inDevLayout.setVisibility(View.GONE);
                friendLayout.setVisibility(View.VISIBLE);


                TextView nameView = view.findViewById(R.id.tv_user_name);
                final TextView tv_sended = view.findViewById(R.id.tv_sended);
                final ImageView iv_user_image = view.findViewById(R.id.iv_user_image);
                final Button btn_share = view.findViewById(R.id.btn_share);
                // In app-friends mode the label replaces the layout's default text. The null
                // checks cover a row layout that has no share button.
                if (is_apps_friends && btn_share != null) {
                    btn_share.setText("Напомнить");
                }

                // This line is reached only for real user positions, so getItem never returns the
                // null trailing entry here.
                final VKApiUserFull user = getItem(position);
                if (btn_share != null) {
                    btn_share.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The button is swapped for the sent label at once, before the
                            // request's outcome is known. A failure only shows a toast and does
                            // not restore the button.
                            btn_share.setVisibility(View.GONE);
                            tv_sended.setVisibility(View.VISIBLE);
                            final int inviteUserId = user.getId();
                            // The sender's own id goes into the key parameter, prefixed by
                            // vk_invite= or vk_request= depending on the request type.
                            final String myUserId = VKAccessToken.currentToken().userId;
                            // Local VKApiBase subclass. getMethodsGroup returns apps, so
                            // prepareRequest("sendRequest", ...) builds apps.sendRequest calls
                            // that use the ids captured above.
                            class VKApiAPPS extends VKApiBase {
                                public VKRequest invite() {
                                    VKParameters params = new VKParameters();
                                    params.put("user_id", inviteUserId);
                                    params.put("text", "Привет, нашел классную игру, присоединяйся, будет весло!");
                                    params.put("type", "invite");
                                    // name gets a new RandomUtil.nextInt(10000) value on each
                                    // call, converted to a string.
                                    params.put("name", "" + RandomUtil.nextInt(10000));
                                    params.put("key", "vk_invite=" + myUserId);
                                    return prepareRequest("sendRequest", params);
                                }

                                @Override
                                protected String getMethodsGroup() {
                                    return "apps";
                                }

                                public VKRequest request() {
                                    VKParameters params = new VKParameters();
                                    params.put("user_id", inviteUserId);
                                    params.put("text", "Привет, твоя помощь в игре мне нужна!");
                                    params.put("type", "request");
                                    params.put("name", "" + RandomUtil.nextInt(10000));
                                    params.put("key", "vk_request=" + myUserId);
                                    return prepareRequest("sendRequest", params);
                                }
                            }

                            VKApiAPPS api = new VKApiAPPS();
                            // Friends who already use the app get a request-type message. Everyone
                            // else gets an invite.
                            VKRequest request = is_apps_friends ? api.request() : api.invite();
                            request.executeWithListener(new VKRequest.VKRequestListener() {
                                @Override
                                public void onComplete(VKResponse response) {
                                    try {
                                        if (response.json.has("response")) {
                                            // The value is read but not kept. If it is not an
                                            // integer, the JSONException is logged and no toast
                                            // appears.
                                            response.json.getInt("response");
                                            Toast.makeText(AppApplication.getAppContext(), "Отправлено", Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        Log.e(TAG, "Error", e);
                                    }
                                }

                                @Override
                                public void onError(VKError error) {
                                    // Error code -102 gets its own message, and any other code
                                    // gets the try-later text. The application context is used so
                                    // the toast does not depend on this row still being shown.
                                    if (error.errorCode == -102) {
                                        Toast.makeText(AppApplication.getAppContext(), "ВК :: Отмена", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(AppApplication.getAppContext(), "Ошибка. Попробуйте позже", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    });
                }

                nameView.setText(String.format("%s %s", user.first_name, user.last_name));
                // A new row is inflated on every getView call, so the cache keyed by user id
                // avoids downloading the same avatar again.
                if (bitmaps.containsKey(user.id)) {
                    iv_user_image.setImageBitmap(bitmaps.get(user.id));
                } else {
                    // The download and round crop run off the UI thread, with
                    // RandomUtil.nextInt(3000) passed as the second argument to executeInBG. The
                    // result is stored in the map first, and the image view is then set on the UI
                    // thread, as Android views require.
                    ThreadUtil.executeInBG(new Runnable() {
                        @Override
                        public void run() {
                            final Bitmap bitmap = ImageUtil.getCircleBitmap(GameUtil.getBitmapFromURL(user.photo_max));
                            bitmaps.put(user.id, bitmap);
                            ThreadUtil.postOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    iv_user_image.setImageBitmap(bitmaps.get(user.id));
                                }
                            });
                        }
                    }, RandomUtil.nextInt(3000));
                }
            }

            return view;
        }
    }
}
