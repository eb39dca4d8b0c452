package jp.norvemex.scpf;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SCPFApiUtil {
  public static void sendRegistrationIdToBackend(final Context context, final String registrationId,
                                                 final SCPFRequestListener requestListener) {
    final String url = SCPFNotificationAPI.sharedPreferences.baseUrl().get() + "/v1/device/push";
    final CustomJsonObjectRequest registerDeviceRequest =
        new CustomJsonObjectRequest(
            Request.Method.POST,
            url,
            Util.getHeaderContents(
                registrationId, "application/x-www-form-urlencoded", context),
            Util.getRegisterRequestParams(context),
            new Response.Listener<JSONObject>() {
              @Override
              public void onResponse(JSONObject response) {
                requestListener.onRequestSuccess(response);
              }
            },
            new Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError error) {
                LogUtils.e("Failed to register, reason: " + error.getMessage());
                requestListener.onErrorListener();
              }
            });

    VolleyRequestQueue.getInstance(context).addToRequestQueue(registerDeviceRequest);
  }

  public static void getOffList(final Context context, final String registrationId,
                                final SCPFRequestListener requestListener) {
    final String url = SCPFNotificationAPI.sharedPreferences.baseUrl().get() + "/v1/device/offlist";
    final CustomJsonObjectRequest getOfflistRequest = new CustomJsonObjectRequest(
        Request.Method.GET, url,
        Util.getHeaderContents(registrationId, "application/x-www-form-urlencoded", context),
        new Response.Listener<JSONObject>() {
          @Override
          public void onResponse(JSONObject response) {
            requestListener.onRequestSuccess(response);
          }
        },
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            LogUtils.e("Failde to get offlist, reason: " + error.getMessage());
            requestListener.onErrorListener();
          }
        });
    VolleyRequestQueue.getInstance(context).addToRequestQueue(getOfflistRequest);
  }

  public static void setOfflist(final Context context, final String registrationId, final String type,
                                final int[] offlistData, final SCPFRequestListener requestListener) {
    requestOfflist(Request.Method.POST, context, registrationId, type, offlistData, requestListener);
  }

  public static void deleteOfflist(final Context context, final String registrationId, final String type,
                                   final int[] offlistData, final SCPFRequestListener requestListener) {
    requestOfflist(Request.Method.DELETE, context, registrationId, type, offlistData, requestListener);
  }

  private static void requestOfflist(int method, final Context context, final String registrationId,
                                     final String type, final int[] offlistData,
                                     final SCPFRequestListener requestListener) {
    String offlistParam = Util.convertArrayOfIntToString(offlistData);
    String requestUrl = SCPFNotificationAPI.sharedPreferences.baseUrl().get() + "/v1/device/offlist/"
        + offlistParam;

    Map<String, String> parameter = new HashMap<String, String>();
    parameter.put("type", type);

    final CustomJsonObjectRequest postOfflistRequest =
        new CustomJsonObjectRequest(method, requestUrl, Util.getHeaderContents(registrationId,
            "application/x-www-form-urlencoded", context), parameter,
            new Response.Listener<JSONObject>() {
              @Override
              public void onResponse(JSONObject response) {
                requestListener.onRequestSuccess(response);
              }
            }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            LogUtils.e("Failed to set offlist, reason: " + error.getMessage());
            requestListener.onErrorListener();
          }
        });
    VolleyRequestQueue.getInstance(context).addToRequestQueue(postOfflistRequest);
  }

  public static void unRegister(final Context context, final String registrationId,
                                final SCPFRequestListener requestListener) {
    final String url = SCPFNotificationAPI.sharedPreferences.baseUrl().get() + "/v1/device/push";
    final CustomJsonObjectRequest registerDeviceRequest =
        new CustomJsonObjectRequest(
            Request.Method.DELETE,
            url,
            Util.getHeaderContents(
                registrationId, "application/x-www-form-urlencoded", context),
            new Response.Listener<JSONObject>() {
              @Override
              public void onResponse(JSONObject response) {
                requestListener.onRequestSuccess(response);
              }
            },
            new Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError error) {
                LogUtils.e("Failed to unregister, reason: " + error.getMessage());
                requestListener.onErrorListener();
              }
            });

    VolleyRequestQueue.getInstance(context).addToRequestQueue(registerDeviceRequest);
  }

  public static void sendLog(final Context context, final String registrationId, final PushLog log,
                             final SCPFRequestListener requestListener) {
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("type", log.getType());
    parameters.put("job_id", log.getJobId());
    parameters.put("content", log.getContent());
    parameters.put("timestamp", Util.getCurrentTimeStamp());

    String url = SCPFNotificationAPI.sharedPreferences.baseUrl().get() + "/v1/device/log";
    final CustomJsonObjectRequest sendLogRequest = new CustomJsonObjectRequest(
        Request.Method.POST, url,
        Util.getHeaderContents(
            registrationId, "application/x-www-form-urlencoded", context),
        parameters, new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        requestListener.onRequestSuccess(response);
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        LogUtils.e("Failed to send log, reason: " + error.getMessage());
        requestListener.onErrorListener();
      }
    });
    VolleyRequestQueue.getInstance(context).addToRequestQueue(sendLogRequest);
  }

  public static void sendLogs(final Context context, final String registrationID,
                              final List<PushLog> logs, final SCPFRequestListener requestListener) {
    JSONObject parameter = new JSONObject();
    JSONArray jsonLogs = new JSONArray();
    try {
      for (PushLog log: logs) {
        JSONObject jsonLog = new JSONObject();
        jsonLog.put("type", log.getType());
        jsonLog.put("job_id", log.getJobId());
        jsonLog.put("content", log.getContent());
        jsonLog.put("timestamp", Util.getCurrentTimeStampInLongType());
        jsonLogs.put(jsonLog);
      }
      parameter.put("logs", jsonLogs);

      String url = SCPFNotificationAPI.sharedPreferences.baseUrl().get() + "/v1/device/logs";
      final CustomJsonObjectRequest sendLogsRequest = new CustomJsonObjectRequest(
          Request.Method.POST, url,
          Util.getHeaderContents(
              registrationID, "application/json", context),
          parameter, new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
          requestListener.onRequestSuccess(response);
        }
      }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          LogUtils.e("Failed to send log, reason: " + error.getMessage());
          requestListener.onErrorListener();
        }
      });
      VolleyRequestQueue.getInstance(context).addToRequestQueue(sendLogsRequest);
    } catch (JSONException e) {}
  }
}
