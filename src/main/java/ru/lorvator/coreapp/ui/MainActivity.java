/*
 * Runs the app's start screen. It first fetches client configuration from the server and only then
 * builds the menu buttons. From there the user can start the game, open other screens, or log in
 * and out of VK and Odnoklassniki. onCreate calls initParams, whose success callback saves the
 * config and calls createView. createView wires each button and ends with initSocialButtons, which
 * matches the login buttons to the stored login state. Login results come back through
 * onActivityResult, tried first by the VK SDK and then by loginOk. The group-event flags carry a
 * pending group join across a VK login, and one field holds whichever social dialog was built
 * last.
 */
package ru.lorvator.coreapp.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.kobakei.ratethisapp.RateThisApp;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKScope;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKApiConst;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUser;
import com.vk.sdk.api.model.VKList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkListener;
import ru.ok.android.sdk.OkRequestMode;
import ru.ok.android.sdk.util.OkAuthType;
import ru.lorvator.coreapp.R;
import ru.lorvator.coreapp.api.RestClient;
import ru.lorvator.coreapp.api.model.ClientConfigMessage;
import ru.lorvator.coreapp.core.AppApplication;
import ru.lorvator.coreapp.util.AlertUtility;
import ru.lorvator.coreapp.util.ChannelUtil;
import ru.lorvator.coreapp.util.Configuration;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.ImageUtil;
import ru.lorvator.coreapp.util.OkAccessToken;
import ru.lorvator.coreapp.util.PreferenceHelper;
import ru.lorvator.coreapp.util.ProgressDialogHelper;
import ru.lorvator.coreapp.util.ThreadUtil;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    /**
     * Holds the wait dialog created by showWaitFragment and stays null until the first network
     * attempt, which is why hideWaitFragment checks for null. Each showWaitFragment call replaces
     * it with a new dialog, so only the latest one can be cancelled through this field.
     */
    private Dialog progressDialog;

    /**
     * Shared by showVKDialog and showOKDialog. Each one reuses it while it is showing and
     * otherwise builds a fresh dialog with its own layout and listeners. While a dialog is
     * showing, it keeps the layout and listeners it was built with.
     */
    private Dialog socialDialog;

    /**
     * Set when a group button is tapped before VK login, so the VK success callback can run the
     * join afterwards. Games-group maps to joinToGroup(false) and game-group to joinToGroup(true).
     * Both flags are cleared after use, on any login error, and when the user declines the account
     * switch in loginToVk.
     */
    private boolean isGamesGroupEvent = false;
    private boolean isGameGroupEvent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppApplication.sendActivityHit(this);

        // No button listeners exist until initParams' success callback reaches createView, so
        // until the config request succeeds the layout shows without any wiring.
        initParams();

        setContentView(R.layout.activity_main);

        // The rate prompt is set up on every creation except for the shop type excluded here;
        // createView hides the rate button for the same shop type.
        if (GameUtil.getShopType() != Configuration.ShopType.XSOLLA) {
            initRate();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // VKSdk.onActivityResult returns false when the result is not a VK login. Only then is the
        // result passed to loginOk for Odnoklassniki, and if that also declines it, to the
        // superclass.
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                // Пользователь успешно авторизовался

                if (isGamesGroupEvent) {
                    // A group tap made before login is finished here now that a token exists.
                    // joinToGroup reads VKAccessToken.currentToken().userId, so it can only run
                    // after a successful login.
                    joinToGroup(false);
                    // Clearing the flag right away stops a later login from repeating the same
                    // join.
                    isGamesGroupEvent = false;
                }

                if (isGameGroupEvent) {
                    joinToGroup(true);
                    isGameGroupEvent = false;
                }

                // The VK dialog is shown again to present the logged-in state, and the main
                // buttons are redrawn from PreferenceHelper's login flags.
                showVKDialog();
                initSocialButtons();
                Toast.makeText(MainActivity.this, "ВК :: Логин", Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onError(VKError error) {
                // Пользователю отказано в авторизации
                isGamesGroupEvent = false;
                // Both pending joins are dropped, because no token exists to run them with.
                isGameGroupEvent = false;
                // The SDK session is dropped on every error, a cancel included, before the buttons
                // are redrawn.
                VKSdk.logout();
                initSocialButtons();

                // Code -102 gets only a short toast and no log entry. Any other code is logged and
                // shows the generic retry message.
                if (error.errorCode == -102) {
                    Toast.makeText(MainActivity.this, "ВК :: Отмена", Toast.LENGTH_SHORT).show();
                } else {
                    Log.e(TAG, "Error:" + error);
                    Toast.makeText(MainActivity.this, "Ошибка. Попробуйте позже", Toast.LENGTH_SHORT).show();
                }

            }
        })) {

            if (!loginOk(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }

        }
    }

    /**
     * Routes an activity result to the Odnoklassniki SDK by request code. Viral requests go to the
     * toast listener and OAuth requests to the login handler below. Any other code returns false,
     * so onActivityResult hands the result to the superclass. For the two known kinds, the return
     * value is whatever the SDK call reports.
     */
    private boolean loginOk(int requestCode, int resultCode, Intent data) {
        if (Odnoklassniki.getInstance().isActivityRequestViral(requestCode)) {
            return Odnoklassniki.getInstance().onActivityResultResult(requestCode, resultCode, data, getToastListener());
        } else if (Odnoklassniki.getInstance().isActivityRequestOAuth(requestCode)) {

            return Odnoklassniki.getInstance().onAuthActivityResult(requestCode, resultCode, data, new OkListener() {
                @Override
                public void onSuccess(JSONObject json) {
                    // The token is filled in two steps: the auth fields now, and the user id, name
                    // and photo once users.getCurrentUser answers. It is saved after each step, so
                    // the stored copy holds the auth fields even if the profile request fails.
                    final OkAccessToken okAccessToken = new OkAccessToken();

                    // GameUtil.clearAll runs before the new token is stored, as it does before
                    // each VK login and on both logouts.
                    GameUtil.clearAll();

                    try {
                        okAccessToken.accessToken = json.getString("access_token");
                        okAccessToken.sessionSecretKey = json.getString("session_secret_key");
                        okAccessToken.expiresIn = json.getInt("expires_in");
                        // created records when the token was received, in local milliseconds, next
                        // to the server's expiresIn value.
                        okAccessToken.created = System.currentTimeMillis();

                        PreferenceHelper.saveOkAccessToken(okAccessToken);
                    } catch (JSONException authException) {
                        Log.e("Odnoklassniki", "Failed to get auth info", authException);
                        Toast.makeText(MainActivity.this, "Ошибка. Попробуйте позже", Toast.LENGTH_SHORT).show();
                        // A missing auth key means nothing is saved and no profile request is
                        // made, but GameUtil.clearAll above has already run.
                        return;
                    }

                    // The profile request runs off the UI thread. Every UI change from its
                    // callbacks is posted back through ThreadUtil.postOnUiThread.
                    ThreadUtil.executeInBG(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Null parameters ask for the current user with no extra
                                // arguments.
                                Odnoklassniki.getInstance().request("users.getCurrentUser", null, OkRequestMode.getDEFAULT(), new OkListener() {

                                    @Override
                                    public void onSuccess(JSONObject json) {

                                        try {
                                            final String uid = json.getString("uid");
                                            final String name = json.getString("name");
                                            // pic_3 supplies the photo URL that showOKDialog later
                                            // loads into its avatar view.
                                            final String pic = json.getString("pic_3");

                                            okAccessToken.userId = uid;
                                            okAccessToken.name = name;
                                            okAccessToken.photoUrl = pic;

                                            // Saved a second time to add the profile fields. If
                                            // any of the three keys is missing, the JSONException
                                            // skips this save and the stored token keeps only the
                                            // auth fields. The UI update below still runs in that
                                            // case.
                                            PreferenceHelper.saveOkAccessToken(okAccessToken);
                                        } catch (JSONException parseException) {
                                            Log.e(TAG, "Error", parseException);
                                        }

                                        // The buttons and the OK dialog are refreshed whether or
                                        // not the profile fields parsed.
                                        ThreadUtil.postOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                initSocialButtons();
                                                showOKDialog();
                                                Toast.makeText(MainActivity.this, "ОД :: Логин", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(final String error) {
                                        // This path shows only the generic message; the auth token
                                        // saved earlier stays stored.
                                        ThreadUtil.postOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.e(TAG, "Error: " + error);
                                                Toast.makeText(MainActivity.this, "Ошибка. Попробуйте позже", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                });
                            } catch (final Exception requestException) {
                                // Catches exceptions thrown by the request call itself, as opposed
                                // to errors the SDK reports through onError.
                                Log.e("Odnoklassniki", "Failed to get current user info", requestException);
                                // Posted to the UI thread like the toasts in the callbacks above.
                                ThreadUtil.postOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(MainActivity.this, "Ошибка. Попробуйте позже", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });
                }

                @Override
                public void onError(final String error) {
                    // An auth failure shows the SDK's own error text, unlike the generic message
                    // used on the other error paths.
                    Log.e(TAG, "Error: " + error);
                    Toast.makeText(MainActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            });

        }
        // Reached for any request code the SDK does not claim, which tells onActivityResult to
        // pass the result to the superclass.
        return false;
    }

    /**
     * Two-step VK group flow. It first asks groups.isMember about the current user. A member is
     * offered a link to the group; otherwise groups.join runs, and on success the same offer
     * follows. gameGroup picks between the two group names configured in GameUtil. It needs a
     * current VK token, because the user id comes from VKAccessToken.currentToken().
     */
    private void joinToGroup(final boolean gameGroup) {
        final String groupName = gameGroup ? GameUtil.getVKGameGroupName() : GameUtil.getVKGamesGroupName();

        VKApi.groups().isMember(VKParameters.from("group_id", groupName, "user_id", VKAccessToken.currentToken().userId)).executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {

                try {
                    // A reply of 1 means the user is already a member. Any other value falls
                    // through to the join request, and a malformed reply is only logged.
                    if (response.json.getInt("response") == 1) {
                        String message = gameGroup ? "Вы уже состоите в группе игры ВКонтакте! Посетить ее?" : "Вы уже состоите в группе игр ВКонтакте! Посетить ее?";
                        AlertUtility.getAlertDialog(MainActivity.this, "Внимание", message,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        goToGroup(gameGroup);
                                    }
                                }, null
                        ).show();

                    } else {

                        VKApi.groups().join(VKParameters.from("group_id", gameGroup ? GameUtil.getVKGameGroupName() : GameUtil.getVKGamesGroupName())).executeWithListener(new VKRequest.VKRequestListener() {
                            @Override
                            public void onComplete(VKResponse response) {
                                try {
                                    // A join reply of 1 counts as success. Any other value shows
                                    // the generic message, and a reply without the key is only
                                    // logged.
                                    if (response.json.getInt("response") == 1) {
                                        AlertUtility.getAlertDialog(MainActivity.this, "Внимание", "Вы успешно присоединились к группе ВКонтакте! Посетить ее?",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        goToGroup(gameGroup);
                                                    }
                                                }, null
                                        ).show();

                                    } else {
                                        Toast.makeText(MainActivity.this, "Ошибка. Попробуйте позже", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    Log.e(TAG, "Error", e);
                                }
                            }

                            @Override
                            public void onError(VKError error) {
                                Log.e(TAG, "Error:" + error);
                                Toast.makeText(MainActivity.this, "Ошибка. Попробуйте позже", Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error", e);
                }
            }

            @Override
            public void onError(VKError error) {
                Log.e(TAG, "Error:" + error);
                Toast.makeText(MainActivity.this, "Ошибка. Попробуйте позже", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Opens the selected group's URL with ACTION_VIEW, so whichever installed app handles that URL
     * shows it.
     */
    private void goToGroup(boolean gameGroup) {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(gameGroup ? GameUtil.getVKGameGroupUrl() : GameUtil.getVKGamesGroupUrl())));
    }

    /**
     * Listener for viral request results. Success shows the raw JSON reply and an error shows the
     * SDK's message, both as long toasts.
     */
    @NonNull
    private OkListener getToastListener() {
        return new OkListener() {
            @Override
            public void onSuccess(JSONObject json) {
                Toast.makeText(MainActivity.this, json.toString(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(String error) {
                // String.format turns a null error into the text "null" instead of passing null to
                // makeText.
                Toast.makeText(MainActivity.this, String.format("%s", error), Toast.LENGTH_LONG).show();
            }
        };
    }

    /**
     * Builds the main menu, running only from initParams' success path after
     * PreferenceHelper.saveClientConfig. It reads the two login flags once, for the rate button.
     * It then sets each button's visibility and click handler, and ends by refreshing the social
     * buttons and closing the wait dialog.
     */
    private void createView() {

        final boolean isVKLogin = PreferenceHelper.isVkLogin();
        final boolean isOKLogin = PreferenceHelper.isOkLogin();

        // The game button checks versions on every click. A required update only shows an alert.
        // An optional update asks first and starts the game from the alert's button. Otherwise the
        // game starts at once.
        Button button = findViewById(R.id.btn_game);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (GameUtil.needUpdate(view.getContext())) {
                    AlertUtility.showAlertDialog(view.getContext(), R.string.attention, R.string.old_version_need_update);
                } else if (GameUtil.hasUpdate(view.getContext())) {
                    AlertUtility.showAlertDialog(view.getContext(), R.string.attention, R.string.old_version_can_update, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // The network is checked again when the alert is confirmed, so a
                            // connection lost after the config request gives the error toast
                            // instead of starting the game.
                            if (GameUtil.haveNetworkConnection(MainActivity.this)) {
                                Intent intent = new Intent(MainActivity.this, GameUtil.getGameActivityType());
                                // REORDER_TO_FRONT brings an existing game activity forward
                                // instead of stacking a second one.
                                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                // The same start URL as the no-update path below: VK, else OK,
                                // else the generic one.
                                intent.putExtra(GameUtil.PARAM_URL, PreferenceHelper.isVkLogin() ? GameUtil.getGameStartVKUrl() : ((PreferenceHelper.isOkLogin()) ? GameUtil.getGameStartOKUrl() : GameUtil.getGameStartUrl()));
                                // The game screen receives "MainActivity", the simple class name,
                                // under PARAM_LAST_ACTIVITY.
                                intent.putExtra(GameUtil.PARAM_LAST_ACTIVITY, MainActivity.class.getSimpleName());
                                startActivity(intent);
                                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                            } else {
                                Toast.makeText(MainActivity.this, R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
                } else {
                    if (GameUtil.haveNetworkConnection(view.getContext())) {
                        Intent intent = new Intent(view.getContext(), GameUtil.getGameActivityType());
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        // VK login takes priority over OK. With both flags true the VK start URL
                        // is chosen; with only OK, the OK URL; with neither, the generic one.
                        String startUrl = PreferenceHelper.isVkLogin() ? GameUtil.getGameStartVKUrl() : ((PreferenceHelper.isOkLogin()) ? GameUtil.getGameStartOKUrl() : GameUtil.getGameStartUrl());
                        intent.putExtra(GameUtil.PARAM_URL, startUrl);
                        intent.putExtra(GameUtil.PARAM_LAST_ACTIVITY, MainActivity.class.getSimpleName());
                        startActivity(intent);
                        // The slide animation replaces the default transition for this start only.
                        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                    } else {
                        Toast.makeText(view.getContext(), R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        Button buttonMoreGames = findViewById(R.id.btn_more_games);
        // The more-games button gets a listener and is made visible only when ChannelUtil's check
        // on the current channel id is false. Otherwise it keeps its layout visibility and has no
        // listener.
        if (!ChannelUtil.isFlytner(GameUtil.getChannelID())) {
            buttonMoreGames.setVisibility(View.VISIBLE);
            buttonMoreGames.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (GameUtil.haveNetworkConnection(view.getContext())) {
                        Intent intent = new Intent(view.getContext(), OtherGamesActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra(GameUtil.PARAM_URL, GameUtil.getMoreGamesUrl());
                        intent.putExtra(GameUtil.PARAM_LAST_ACTIVITY, MainActivity.class.getSimpleName());
                        startActivity(intent);
                        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                    } else {
                        Toast.makeText(view.getContext(), R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
                    }

                }
            });
        }


        Button buttonShare = findViewById(R.id.btn_share);
        // The share button is set to GONE but still gets a listener; any exception while building
        // or starting the chooser is ignored.
        buttonShare.setVisibility(View.GONE);
        buttonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, R.string.app_name);

                    String text = "https://play.google.com/store/apps/details?id=ru.lorvator.dragons";
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_with_friends)));
                } catch (Exception ignored) {
                }
            }
        });

        Button buttonSettings = findViewById(R.id.btn_settings);
        buttonSettings.setVisibility(View.VISIBLE);
        buttonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Settings open without a network check, unlike the game and more-games buttons.
                Intent intent = new Intent(view.getContext(), PreferencesActivity.class);
                intent.putExtra(GameUtil.PARAM_LAST_ACTIVITY, MainActivity.class.getSimpleName());
                startActivity(intent);
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
            }
        });

        Button buttonRate = findViewById(R.id.btn_rate);
        // The rate button is hidden for the excluded shop type or when RateThisApp says its prompt
        // is not due. Otherwise it shows only while neither VK nor OK is logged in. For example, a
        // due prompt with OK logged in gives GONE.
        if ((GameUtil.getShopType() == Configuration.ShopType.XSOLLA) || !RateThisApp.shouldShowRateDialog()) {
            buttonRate.setVisibility(View.GONE);
        } else {
            buttonRate.setVisibility(!isVKLogin && !isOKLogin ? View.VISIBLE : View.GONE);
        }

        buttonRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the store page from the string resource, the same target as the prompt's
                // yes button in initRate.
                String url = getString(R.string.store_url);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });

        // The update button appears only when either update check passes and the update URL is not
        // empty. Otherwise it keeps its layout state and gets no listener.
        if ((GameUtil.needUpdate(this) || GameUtil.hasUpdate(this)) && !"".equals(GameUtil.getUpdateUrl())) {
            Button buttonUpdate = findViewById(R.id.btn_update);
            buttonUpdate.setVisibility(View.VISIBLE);

            buttonUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(GameUtil.getUpdateUrl()));
                    startActivity(intent);
                }
            });
        }

        // Social buttons are wired last, then the wait dialog is cancelled again; initParams'
        // success callback has already cancelled it once.
        initSocialButtons();

        hideWaitFragment();
    }

    /**
     * Wires the four social buttons and sets their visibility from the stored login flags. It runs
     * after logins, logouts and login errors so the screen matches the stored state. Listeners are
     * replaced on each call, so repeated calls do not stack handlers. For example, with VK logged
     * in and OK not, only the VK logout button is visible.
     */
    private void initSocialButtons() {

        final Button buttonVK = findViewById(R.id.btn_vk_login);
        final Button buttonVKL = findViewById(R.id.btn_vk_logout);
        final Button buttonOK = findViewById(R.id.btn_ok_login);
        final Button buttonOKL = findViewById(R.id.btn_ok_logout);

        // Both VK buttons open the same dialog, which itself chooses between login and logout
        // controls.
        buttonVK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showVKDialog();
            }
        });

        buttonVKL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showVKDialog();
            }
        });

        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK login goes straight to the SDK's webview OAuth with two permission names. The
                // result comes back through onActivityResult into loginOk.
                Odnoklassniki.getInstance().requestAuthorization(MainActivity.this, GameUtil.getOkRedirectUrl(), OkAuthType.WEBVIEW_OAUTH,
                        "VALUABLE_ACCESS", "LONG_ACCESS_TOKEN"
                );
            }
        });

        buttonOKL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOKDialog();
            }
        });

        final boolean isOKLogin = PreferenceHelper.isOkLogin();
        final boolean isVKLogin = PreferenceHelper.isVkLogin();

        // Both login buttons show only while neither network is logged in, so a user holds at most
        // one of these sessions through this screen.
        buttonOK.setVisibility(!isOKLogin && !isVKLogin ? View.VISIBLE : View.GONE);
        buttonVK.setVisibility(!isOKLogin && !isVKLogin ? View.VISIBLE : View.GONE);
        // Each logout button follows only its own network's flag.
        buttonOKL.setVisibility(isOKLogin ? View.VISIBLE : View.GONE);
        buttonVKL.setVisibility(isVKLogin ? View.VISIBLE : View.GONE);
    }

    private void getVkInfo() {
        // Checks that the stored VK session is still accepted by the API

        VKRequest request = VKApi.users().get();
        // Only the error callback is overridden. A -101 error asks the user to log in again
        // through the VK dialog; other errors are only logged.
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onError(VKError error) {
                Log.e(TAG, "Error:" + error);
                if (error.errorCode == -101) {
                    AlertUtility.getAlertDialog(MainActivity.this, "Внимание", "Невозможно подключиться к ВКонтакте, введите авторизационные данные заново!",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    showVKDialog();
                                    initSocialButtons();
                                }
                            }
                    ).show();
                }
            }
        });

    }

    /**
     * Does nothing while progressDialog is still null, so it can be called before any wait dialog
     * has been shown.
     */
    private void hideWaitFragment() {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }

    /**
     * Builds a new dialog on every call instead of re-showing the one held in the field.
     */
    private void showWaitFragment() {
        progressDialog = ProgressDialogHelper.getDialog(this, getResources().getString(R.string.wait_fragment_def_text));
        progressDialog.show();
    }

    /**
     * Shows the VK dialog. The layout and listeners are built only when no social dialog is
     * showing, but the login-dependent parts below are refreshed on every call. When logged in, it
     * hides login, shows friends and logout, and loads the profile through fillUserInfo. Otherwise
     * only login stays visible and the profile views are hidden.
     */
    private void showVKDialog() {

        if (socialDialog == null || !socialDialog.isShowing()) {
            socialDialog = new AppCompatDialog(this, R.style.ModalDialog3);
            socialDialog.setContentView(R.layout.vk_dialog);

            socialDialog.findViewById(R.id.vk_login).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loginToVk();
                }
            });

            socialDialog.findViewById(R.id.vk_friends).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MainActivity.this, VkFriendsActivity.class);
                    startActivity(intent);
                }
            });

            socialDialog.findViewById(R.id.vk_game_group).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Before login, the join is deferred: loginToVk starts, and the flag lets the
                    // VK success callback call joinToGroup(true). loginToVk may only show a
                    // confirmation alert, and declining it clears the flag again.
                    if (!PreferenceHelper.isVkLogin()) {
                        loginToVk();
                        isGameGroupEvent = true;
                    } else {
                        joinToGroup(true);
                    }
                }
            });

            socialDialog.findViewById(R.id.vk_games_group).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same deferral as the game-group button, for joinToGroup(false).
                    if (!PreferenceHelper.isVkLogin()) {
                        loginToVk();
                        isGamesGroupEvent = true;
                    } else {
                        joinToGroup(false);
                    }
                }
            });

            socialDialog.findViewById(R.id.vk_logout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertUtility.getAlertDialog(MainActivity.this, "Внимание", "Вы уверены, что хотите выйти из профиля ВК?",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Logout clears game state and the SDK session, then reuses
                                    // showVKDialog to switch the still-showing dialog to its
                                    // logged-out view.
                                    GameUtil.clearAll();
                                    VKSdk.logout();
                                    showVKDialog();
                                    initSocialButtons();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Cancelling the logout re-shows the VK dialog.
                                    showVKDialog();
                                }
                            }
                    ).show();
                }
            });
        }

        ImageView ivUserImage = socialDialog.findViewById(R.id.iv_user_image);
        TextView tvUserName = socialDialog.findViewById(R.id.tv_user_name);
        ProgressBar pbUser = socialDialog.findViewById(R.id.pb_user);

        if (PreferenceHelper.isVkLogin()) {
            socialDialog.findViewById(R.id.vk_login).setVisibility(View.GONE);
            socialDialog.findViewById(R.id.vk_friends).setVisibility(View.VISIBLE);
            socialDialog.findViewById(R.id.vk_logout).setVisibility(View.VISIBLE);

            fillUserInfo(ivUserImage, tvUserName, pbUser);

        } else {
            socialDialog.findViewById(R.id.vk_login).setVisibility(View.VISIBLE);
            socialDialog.findViewById(R.id.vk_friends).setVisibility(View.GONE);
            socialDialog.findViewById(R.id.vk_logout).setVisibility(View.GONE);

            tvUserName.setVisibility(View.GONE);
            ivUserImage.setVisibility(View.GONE);
            pbUser.setVisibility(View.GONE);
        }

        socialDialog.show();
    }

    /**
     * If PreferenceHelper already has a profile, the user must first confirm losing unregistered
     * progress. In both branches GameUtil.clearAll runs before VKSdk.login with the friends,
     * notify and groups scopes. The login result comes back through onActivityResult.
     */
    private void loginToVk() {
        if (PreferenceHelper.getProfile() != null) {
            AlertUtility.getAlertDialog(MainActivity.this, "Внимание", "Прогресс без регистрации будет утерян! Вы хотите изменить пользователя?",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            GameUtil.clearAll();
                            VKSdk.login(MainActivity.this, VKScope.FRIENDS, VKScope.NOTIFY, VKScope.GROUPS);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // No login starts, so a group join asked for with it is dropped.
                            isGamesGroupEvent = false;
                            isGameGroupEvent = false;
                            showVKDialog();
                        }
                    }
            ).show();
        } else {
            GameUtil.clearAll();
            VKSdk.login(MainActivity.this, VKScope.FRIENDS, VKScope.NOTIFY, VKScope.GROUPS);
        }
    }

    /**
     * Loads the VK user's name and photo_max avatar into the given views. The progress bar shows
     * during the request, and the bitmap is fetched and made circular on a background thread. The
     * views are updated on the UI thread afterwards. An empty user list leaves the progress bar
     * showing and the profile views as they were.
     */
    private void fillUserInfo(final ImageView imageView, final TextView nameView, final ProgressBar progressBar) {

        VKRequest request = VKApi.users().get(VKParameters.from(VKApiConst.FIELDS, "photo_max"));

        progressBar.setVisibility(View.VISIBLE);
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                VKList users = (VKList) response.parsedModel;

                if (users.size() > 0) {
                    // Only the first user in the reply is used.
                    final VKApiUser user = (VKApiUser) users.get(0);

                    ThreadUtil.executeInBG(new Runnable() {
                        @Override
                        public void run() {

                            // The download and the circular crop both run on the background
                            // thread; only the finished bitmap is handed to the UI thread.
                            final Bitmap finalBitmap = ImageUtil.getCircleBitmap(
                                    GameUtil.getBitmapFromURL(user.photo_max)
                            );

                            ThreadUtil.postOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    nameView.setVisibility(View.VISIBLE);
                                    imageView.setVisibility(View.VISIBLE);

                                    imageView.setImageBitmap(finalBitmap);
                                    // First and last name are joined by one space; for example,
                                    // first "A" and last "B" give "A B".
                                    nameView.setText(String.format("%s %s", user.first_name, user.last_name));
                                }
                            });
                        }
                    });

                }
            }

            @Override
            public void onError(VKError error) {
                Log.e(TAG, "Error:" + error);

                // The progress bar is hidden on every error, but the name and image stay hidden.
                progressBar.setVisibility(View.GONE);

                // As in getVkInfo, only error code -101 asks for credentials again.
                if (error.errorCode == -101) {
                    AlertUtility.getAlertDialog(MainActivity.this, "Внимание", "Невозможно подключиться к ВКонтакте, введите авторизационные данные заново!",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    showVKDialog();
                                    initSocialButtons();
                                }
                            }
                    ).show();
                }
            }
        });


    }

    /**
     * Shows the OK dialog, built only when no social dialog is showing. Unlike showVKDialog, the
     * profile is filled only when the dialog is built, from the token stored by loginOk. A stored
     * token without a photo URL leaves the user views in their layout state.
     */
    private void showOKDialog() {

        if (socialDialog == null || !socialDialog.isShowing()) {
            socialDialog = new AppCompatDialog(this, R.style.ModalDialog3);
            socialDialog.setContentView(R.layout.ok_dialog);

            socialDialog.findViewById(R.id.ok_friends).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Starts the SDK's app invite with a null second argument.
                    Odnoklassniki.getInstance().performAppInvite(MainActivity.this, null);
                }
            });

            socialDialog.findViewById(R.id.ok_logout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertUtility.getAlertDialog(MainActivity.this, "Внимание", "Вы уверены, что хотите выйти из профиля ОК?",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    GameUtil.clearAll();
                                    // OK logout clears the stored token and the SDK's tokens and
                                    // redraws the buttons. It then closes the dialog instead of
                                    // re-showing it as the VK logout does.
                                    PreferenceHelper.saveOkAccessToken(null);
                                    Odnoklassniki.getInstance().clearTokens();
                                    initSocialButtons();
                                    hideDialog();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Cancelling re-shows the OK dialog.
                                    showOKDialog();
                                }
                            }
                    ).show();
                }
            });

            final TextView tvUserName = socialDialog.findViewById(R.id.tv_user_name);
            final ProgressBar pbUser = socialDialog.findViewById(R.id.pb_user);
            final ImageView ivUserImage = socialDialog.findViewById(R.id.iv_user_image);

            final OkAccessToken okAccessToken = PreferenceHelper.getOkAccessToken();

            final String photoUrl = okAccessToken.photoUrl;
            // The avatar and name load only once a photo URL was saved, which happens after
            // users.getCurrentUser succeeded in loginOk.
            if (photoUrl != null) {

                pbUser.setVisibility(View.VISIBLE);
                tvUserName.setVisibility(View.GONE);
                ivUserImage.setVisibility(View.GONE);

                ThreadUtil.executeInBG(new Runnable() {
                    @Override
                    public void run() {
                        // The photo URL and name are read from PreferenceHelper again, inside the
                        // background and UI runnables.
                        final Bitmap finalBitmap = ImageUtil.getCircleBitmap(
                                GameUtil.getBitmapFromURL(PreferenceHelper.getOkAccessToken().photoUrl)
                        );

                        ThreadUtil.postOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pbUser.setVisibility(View.GONE);
                                ivUserImage.setVisibility(View.VISIBLE);

                                ivUserImage.setImageBitmap(finalBitmap);

                                tvUserName.setVisibility(View.VISIBLE);
                                tvUserName.setText(PreferenceHelper.getOkAccessToken().name);
                            }
                        });
                    }
                });
            }

        }

        socialDialog.show();
    }

    private void hideDialog() {
        if (socialDialog != null) {
            socialDialog.cancel();
        }
    }

    /**
     * Fetches the startup config with the game id, channel id and version code. A reply with code
     * 0 saves msg.data, warns about a required or optional update, and builds the view. A null
     * message or a nonzero code goes through failure(null), whose alert button calls initParams
     * again. Without a network it shows an alert whose button opens Wi-Fi settings, and nothing on
     * that path calls initParams again.
     */
    private void initParams() {
        if (GameUtil.haveNetworkConnection(this)) {
            showWaitFragment();

            RestClient client = new RestClient();
            client.getApiService().getInitParams(
                    GameUtil.getGameID(),
                    GameUtil.getChannelID(),
                    GameUtil.getVerCode(this),
                    new Callback<ClientConfigMessage>() {
                        @Override
                        public void success(ClientConfigMessage msg, Response response) {
                            hideWaitFragment();

                            // For example, code 0 saves the data and builds the menu, while code 1
                            // or a null message is handled like a transport failure.
                            if (msg != null && msg.code == 0) {

                                PreferenceHelper.saveClientConfig(msg.data);

                                // Only one alert is shown: a required update takes precedence over
                                // an optional one.
                                if (GameUtil.needUpdate(MainActivity.this)) {
                                    AlertUtility.showAlertDialog(MainActivity.this, R.string.attention, R.string.old_version_need_update);
                                } else if (GameUtil.hasUpdate(MainActivity.this)) {
                                    AlertUtility.showAlertDialog(MainActivity.this, R.string.attention, R.string.old_version_can_update);
                                }

                                createView();
                            } else {
                                // failure is called with null here, so its body must not read its
                                // argument.
                                failure(null);
                            }
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            hideWaitFragment();
                            AlertUtility.showAlertDialog(MainActivity.this, R.string.attention, R.string.something_wrong, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // The retry is posted rather than called directly, so it runs
                                    // after the alert's click handling has returned.
                                    ThreadUtil.postOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            initParams();
                                        }
                                    });
                                }
                            });
                        }
                    }
            );

        } else {
            // On this path no wait dialog was created by this call; only a dialog left from an
            // earlier call would be cancelled.
            hideWaitFragment();

            AlertUtility.showAlertDialog(this, R.string.attention, R.string.error_connection, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ThreadUtil.postOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The Wi-Fi settings screen opens on top of this activity.
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        }
                    });
                }
            });
        }

    }

    private void initRate() {

        // The prompt is due 3 days after install and after 5 launches.
        RateThisApp.Config config = new RateThisApp.Config(3, 5);
        // init must come before RateThisApp.onStart and showRateDialogIfNeeded, which rely on this
        // configuration.
        config.setTitle(R.string.rate_title);
        config.setMessage(R.string.rate_message);
        config.setYesButtonText(R.string.rate_rate);
        config.setNoButtonText(R.string.rate_thanks);
        config.setCancelButtonText(R.string.rate_cancel);
        RateThisApp.init(config);

        // Monitor launch times and interval from installation
        RateThisApp.onStart(this);
        // If the condition is satisfied, "Rate this app" dialog will be shown
        RateThisApp.showRateDialogIfNeeded(this, R.style.AlertDialog);
        // Yes opens the store page. No thanks the user and calls stopRateDialog. Cancel does
        // nothing.
        RateThisApp.setCallback(new RateThisApp.Callback() {
            @Override
            public void onYesClicked() {
                String url = getString(R.string.store_url);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }

            @Override
            public void onNoClicked() {
                Toast.makeText(MainActivity.this, R.string.thanks, Toast.LENGTH_SHORT).show();
                RateThisApp.stopRateDialog(MainActivity.this);
            }

            @Override
            public void onCancelClicked() {

            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back always asks to confirm exit. Yes brings the home screen forward, finishes this
        // activity, and ends the process with System.exit(0). No only closes the alert.
        new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle(getString(R.string.exit))
                .setMessage(getString(R.string.sure_to_exit))
                .setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                Intent startMain = new Intent(Intent.ACTION_MAIN);
                                startMain.addCategory(Intent.CATEGORY_HOME);
                                startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(startMain);
                                finish();
                                System.exit(0);
                            }
                        }).setNegativeButton(getString(R.string.no), null)
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The VK session check runs on every resume, but only when a VK login is stored; doInit
        // runs in either case.
        if (PreferenceHelper.isVkLogin()) {
            getVkInfo();
        }
        doInit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }


    private void doInit() {
        // GameUtil clears the badges each time the screen resumes.
        GameUtil.clearBadges(this);
    }
}
