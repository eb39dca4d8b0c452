/*
 * Builds a developer screen whose buttons each fire one test action, either seeding the local
 * store with sample data or driving app state so popups, modes and services can be checked by
 * hand. Most buttons post an app event through MblEventCenter with no sender, leaving the effect
 * to whatever listens, then confirm with a "Done" toast. Others write through model upsert and
 * delete calls, engine singletons or shared preferences. The two pickers, addNewStay and
 * createDummyRoute, list every spot sorted by name, pre-check spots that already have a Stay, and
 * act on the indexes the user confirms.
 */
package jp.co.garrebex.knavi.screen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.datdo.mobilib.carrier.MblCarrier;
import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.event.MblStrongEventListener;
import com.datdo.mobilib.util.MblUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import jp.co.obbetec.konnect.KONNECTStub;
import jp.co.garrebex.dialogs.DialogEngine;
import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.activity.LauncherActivity;
import jp.co.garrebex.knavi.engine.ApplicationModeEngine;
import jp.co.garrebex.knavi.engine.OverlayEngine;
import jp.co.garrebex.knavi.engine.SCPFEngine;
import jp.co.garrebex.knavi.model.LocationHistory;
import jp.co.garrebex.knavi.model.Medal;
import jp.co.garrebex.knavi.model.Route;
import jp.co.garrebex.knavi.model.Spot;
import jp.co.garrebex.knavi.model.Stay;
import jp.co.garrebex.knavi.model.User;
import jp.co.garrebex.knavi.server.konnect.KONNECTEngine;
import jp.co.garrebex.knavi.service.CollectService;
import jp.co.garrebex.knavi.service.log.Log;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.ScreenUtil;
import jp.co.garrebex.knavi.util.ViewUtil;

public class DebugScreen extends BaseScreen {

    public DebugScreen(Context context, MblCarrier mblCarrier, Map<String, Object> extras) {
        super(context, mblCarrier, extras);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setContentView(R.layout.screen_debug);
        ViewUtil.setNavBarBackButton(this);
        ViewUtil.setNavBarTitle(this, "Debug");
        findViewById(R.id.show_medal_popup_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-announces the user's last medal as newly earned; if there is none, the click
                // does nothing.
                Medal medal = User.getMe().getLastMedal();
                if (medal != null) {
                    MblEventCenter.postEvent(DebugScreen.this, Event.NEW_MEDAL, Arrays.asList(medal.getId()));
                }
            }
        });
        findViewById(R.id.show_rank_popup_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MblEventCenter.postEvent(DebugScreen.this, Event.UI_SHOW_RANK_POPUP);
            }
        });
        findViewById(R.id.create_10_location_histories_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                {
                    // Snaps one fixed point outward to a 0.005-degree grid, giving a single cell:
                    // latitude 35.70221 floors to 35.700 and ceils to 35.705, longitude 139.56081
                    // becomes 139.560 to 139.565.
                    double roundTo = 0.005;
                    double minLat = 35.70221, minLon = 139.56081;
                    double maxLat = minLat, maxLon = minLon;
                    minLat = roundTo * Math.floor(minLat / roundTo);
                    minLon = roundTo * Math.floor(minLon / roundTo);
                    maxLat = roundTo * Math.ceil(maxLat / roundTo);
                    maxLon = roundTo * Math.ceil(maxLon / roundTo);
                    Random random = new Random();
                    List<LocationHistory> locationHistoryList = new ArrayList<LocationHistory>();
                    long now = System.currentTimeMillis();
                    for (int i = 0; i < 10; i++) {
                        // The factor is nextInt(1000000)/1000000, a value from 0 up to 0.999999,
                        // so every point lands inside the cell.
                        double lat = minLat + (maxLat - minLat) * (1.0 * random.nextInt(1000000) / 1000000);
                        double lon = minLon + (maxLon - minLon) * (1.0 * random.nextInt(1000000) / 1000000);
                        LocationHistory locationHistory = new LocationHistory();
                        locationHistory.setLat(lat);
                        locationHistory.setLon(lon);
                        // Adding i keeps the ten timestamps distinct, each 1 ms apart.
                        locationHistory.setTime(now + i);
                        locationHistoryList.add(locationHistory);
                    }
                    // All ten rows are written in a single upsert call.
                    LocationHistory.upsert(locationHistoryList);
                    ScreenUtil.getDialogEngine().showToast("Done", null);
                }
            }
        });
        findViewById(R.id.clear_location_histories_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocationHistory.deleteAll();
                ScreenUtil.getDialogEngine().showToast("Done", null);
            }
        });
        findViewById(R.id.show_continuous_usage_bonus_popup_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Random random = new Random();
                // Taking % before Math.abs keeps the two values in 0..99 and 0..9.
                MblEventCenter.postEvent(null, Event.UI_SHOW_CONTINUOUS_USAGE_BONUS_POPUP,
                        Math.abs(random.nextInt() % 100), Math.abs(random.nextInt() % 10));
            }
        });
        findViewById(R.id.trial_over_mode_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MblEventCenter.postEvent(null, Event.DEBUG_TRIAL_OVER_MODE);
                ScreenUtil.getDialogEngine().showToast("Done", null);
            }
        });
        findViewById(R.id.service_over_mode_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MblEventCenter.postEvent(null, Event.DEBUG_SERVICE_OVER_MODE);
                ScreenUtil.getDialogEngine().showToast("Done", null);
            }
        });
        findViewById(R.id.maintenance_mode_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScreenUtil.getDialogEngine().showPopup("How many seconds?", new DialogEngine.PopupEditOptions(),
                        "OK", "Cancel", new DialogEngine.ShowPopupCallback() {
                    @Override
                    public void onOKWithText(String text) {
                        try {
                            // The 1000L factor makes the product a long, so a large seconds value
                            // cannot overflow int. Non-numeric text throws here before any event
                            // is posted and ends up as the "Error" toast.
                            final long duration = 1000L * Integer.parseInt(text);
                            // Turns the mode on now; the delayed runnable below turns it off after
                            // the entered number of seconds.
                            MblEventCenter.postEvent(null, Event.DEBUG_MAINTENANCE_MODE, true);
                            ScreenUtil.getDialogEngine().showToast("Done", null);
                            // The off switch runs on the main thread after the delay even if this
                            // screen has been closed in the meantime.
                            MblUtils.getMainThreadHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    MblEventCenter.postEvent(null, Event.DEBUG_MAINTENANCE_MODE, false);
                                    MblUtils.showToast("Maintenance mode OFF", 0);
                                }
                            }, duration);
                        } catch (Exception ex) {
                            ScreenUtil.getDialogEngine().showToast("Error", null);
                        }
                    }
                });
            }
        });
        findViewById(R.id.reset_overlay_tutorial_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OverlayEngine.getInstance().reset();
                ScreenUtil.getDialogEngine().showToast("Done", null);
            }
        });

        findViewById(R.id.add_new_stay_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addNewStay();
            }
        });

        findViewById(R.id.add_dummy_public_notif_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The 5-second delay leaves time to switch away from the app before an empty
                // Bundle goes to the notification handler.
                MblUtils.getMainThreadHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SCPFEngine.getInstance().onHandleNotification(new Bundle());
                    }
                }, 5000);
            }
        });

        findViewById(R.id.create_dummy_route_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createDummyRoute();
            }
        });

        findViewById(R.id.simulate_user_suspended_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MblEventCenter.postEvent(null, Event.DEBUG_USER_SUSPENDED);
                ScreenUtil.getDialogEngine().showToast("Done", null);
            }
        });

        findViewById(R.id.set_gift_over_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changes only the giveaway status of the current user, then saves the whole
                // record back with upsert.
                User user = User.getMe();
                user.setGiveawayStatus(1);
                User.upsert(user);
                ScreenUtil.getDialogEngine().showToast("Done. Go to home, wait 2 seconds then go back to app to recover", null);
            }
        });

        findViewById(R.id.reset_anketo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApplicationModeEngine.getInstance().setIgnoreAnketoPopup(false);
                ScreenUtil.getDialogEngine().showToast("Done", null);
            }
        });
        findViewById(R.id.reset_trial_over_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApplicationModeEngine.getInstance().setTrialOver(false);
                ScreenUtil.getDialogEngine().showToast("Done", null);
            }
        });
        findViewById(R.id.connect_chat_server_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is registered before connect() is called, so a CHAT_ONLINE posted
                // during that call is still caught; it calls terminate() from its handler once the
                // toast is shown.
                MblEventCenter.addListener(new MblStrongEventListener() {
                    @Override
                    public void onEvent(Object sender, String eventName, Object... args) {
                        ScreenUtil.getDialogEngine().showToast("Connected", null);
                        terminate();
                    }
                }, Event.CHAT_ONLINE);
                KONNECTEngine.getInstance().connect();
            }
        });
        findViewById(R.id.disconnect_chat_server_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the connect button, waiting for CHAT_OFFLINE before
                // disconnecting.
                MblEventCenter.addListener(new MblStrongEventListener() {
                    @Override
                    public void onEvent(Object sender, String eventName, Object... args) {
                        ScreenUtil.getDialogEngine().showToast("Disconnected", null);
                        terminate();
                    }
                }, Event.CHAT_OFFLINE);
                KONNECTEngine.getInstance().disconnect();
            }
        });
        findViewById(R.id.reset_preset_routes_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes the stored flag under this key. commit() writes synchronously, so the
                // key is already gone when the toast appears.
                MblUtils.getPrefs().edit().remove("RouteListScreen.did_load_preset_routes").commit();
                ScreenUtil.getDialogEngine().showToast("Done", null);
            }
        });
        findViewById(R.id.set_stay_duration_to_get_stamp_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DialogEngine.PopupEditOptions options = new DialogEngine.PopupEditOptions();
                ScreenUtil.getDialogEngine()
                        .showPopup("How many seconds?",
                                options,
                                "Set",
                                "Cancel",
                                new DialogEngine.ShowPopupCallback() {
                                    @Override
                                    public void onOKWithText(String string) {
                                        try {
                                            // Seconds are turned into milliseconds as a long;
                                            // parse failures fall through to the "Error" toast.
                                            final long duration = 1000L * Integer.parseInt(string);
                                            MblEventCenter.postEvent(null, Event.DEBUG_SET_STAY_DURATION_TO_GET_STAMP, duration);
                                            ScreenUtil.getDialogEngine().showToast("Done", null);
                                        } catch (Exception ex) {
                                            ScreenUtil.getDialogEngine().showToast("Error", null);
                                        }
                                    }
                                });
            }
        });
        findViewById(R.id.ignore_trial_over_on_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The on and off buttons post the same event, and only the boolean argument
                // differs.
                MblEventCenter.postEvent(null, Event.DEBUG_IGNORE_TRIAL_OVER, true);
            }
        });
        findViewById(R.id.ignore_trial_over_off_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MblEventCenter.postEvent(null, Event.DEBUG_IGNORE_TRIAL_OVER, false);
            }
        });
        findViewById(R.id.get_cms_auth_data_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the subject line and the string from KONNECTStub to the device's email
                // compose flow.
                MblUtils.sendEmail("[Areadne] CMS authentication data", null, null, null,
                        KONNECTStub.getKONNECTAuthToSendEmail(), null, null);
            }
        });
        findViewById(R.id.show_notification_for_questionnaire_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), CollectService.class);
                intent.setAction("demo_show_notification_for_questionnaire");
                // startService returns null when no matching service can be found; that case is
                // only logged.
                if (getContext().startService(intent) == null) {
                    Log.d("test", "onStart : startService failed.(" + 0 + ")");
                }

            }
        });
        findViewById(R.id.show_splash_activity_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), LauncherActivity.class);
                getContext().startActivity(intent);
            }
        });
    }

    /**
     * No data on this screen needs loading, so reload and refresh do nothing.
     */
    @Override
    public void reload() {

    }

    @Override
    public void refresh() {

    }

    /**
     * Lets the user pick spots and records a fresh Stay for each one. The selection labels are
     * built in the same order as the sorted list, so each returned index points straight into
     * spots.
     */
    private void addNewStay() {
        final List<Spot> spots = Spot.getAll(false);
        Collections.sort(spots, new Comparator<Spot>() {
            @Override
            public int compare(Spot spot, Spot spot2) {
                return spot.getName().compareTo(spot2.getName());
            }
        });
        List<String> selections = new ArrayList<String>();
        List<Integer> selectedIndexes = new ArrayList<Integer>();
        for (final Spot spot : spots) {
            // Deleted spots stay in the list but get "(*)" added to their label.
            if (spot.isDeleted()) {
                selections.add(spot.getName() + "(*)");
            } else {
                selections.add(spot.getName());
            }
            // Spots with an existing Stay start pre-checked in the dialog.
            if (Stay.get(spot.getId()) != null) {
                selectedIndexes.add(spots.indexOf(spot));
            }
        }
        ScreenUtil.getDialogEngine().showSelect("Select spot", selections, false, false,
                selectedIndexes, new DialogEngine.SelectCallback() {
            @Override
            public void onSelectMany(List<Integer> selectedIndexes) {
                // Every checked index gets a new Stay, including pre-checked spots, each timed now
                // with an 11-minute duration and announced through BEACON_NEW_STAY with its spot
                // id.
                for (Integer i : selectedIndexes) {
                    Stay stay = new Stay();
                    stay.setSpotId(spots.get(i).getId());
                    stay.setTime(System.currentTimeMillis());
                    stay.setDuration(11 * 60000L); // 11 mins
                    Stay.upsert(stay);
                    MblEventCenter.postEvent(DebugScreen.this, Event.BEACON_NEW_STAY, stay.getSpotId());
                }
            }
        });
    }

    /**
     * Uses the same sorted, pre-checked spot picker as addNewStay, but joins all selected spots
     * into one saved Route.
     */
    private void createDummyRoute() {
        final List<Spot> spots = Spot.getAll(false);
        Collections.sort(spots, new Comparator<Spot>() {
            @Override
            public int compare(Spot spot, Spot spot2) {
                return spot.getName().compareTo(spot2.getName());
            }
        });
        List<String> selections = new ArrayList<String>();
        List<Integer> selectedIndexes = new ArrayList<Integer>();
        for (final Spot spot : spots) {
            if (spot.isDeleted()) {
                selections.add(spot.getName() + "(*)");
            } else {
                selections.add(spot.getName());
            }
            if (Stay.get(spot.getId()) != null) {
                selectedIndexes.add(spots.indexOf(spot));
            }
        }
        ScreenUtil.getDialogEngine().showSelect("Select spot", selections, false, false,
                selectedIndexes, new DialogEngine.SelectCallback() {
                    @Override
                    public void onSelectMany(List<Integer> selectedIndexes) {
                        Route route = new Route();
                        // The order always starts with the current-location entry, so it holds one
                        // more element than the distance and duration lists.
                        route.getOrder().add(new Route.CurrentLocationId());
                        Random random = new Random();
                        // Each selected spot appends one order entry, one random distance and one
                        // random duration. Label, id, image and name are set again on every pass,
                        // so the values from the last pass are the ones kept. With nothing
                        // selected, none of these setters run and the route is saved with only the
                        // current-location entry.
                        for (Integer i : selectedIndexes) {
                            route.setLabel("Label " + System.currentTimeMillis());
                            route.setUpdatedAt(System.currentTimeMillis());
                            route.getOrder().add(new Route.SpotId(spots.get(i).getId()));
                            route.getDistances().add(random.nextInt() % 1000);
                            route.getDurations().add(random.nextInt() % 3600);
                            route.setId(UUID.randomUUID().toString());
                            route.setImage("http://www.city.mitaka.tokyo.jp/c_images/charm/mitaka_chm_main.jpg");
                            route.setName("Name " + System.currentTimeMillis());
                        }
                        Route.upsert(Arrays.asList(route));
                        ScreenUtil.getDialogEngine().showToast("Done", null);
                    }
                });
    }
}
