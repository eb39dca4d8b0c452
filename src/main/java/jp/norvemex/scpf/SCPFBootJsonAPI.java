/*
 * Runs a startup check driven by a server-side boot.json. It fetches the file with Volley, falls
 * back to Volley's cached copy if the request fails, sorts the settings by type, then walks
 * maintenance, version-up, terms-of-use and campaign steps in that order. Each step either
 * launches ShowPositiveDialogActivity and stops there, or moves on to the next step; onEvent
 * resumes the chain when one of the events in the events array arrives. Results go to the static
 * callback through onCheckDone and onTOSEvent. Shown and agreed state is read and written through
 * SCPFNotificationAPI.sharedPreferences, so SCPFNotificationAPI.initialize must run before
 * doBootJsonCheck or getTOSState.
 */
package jp.norvemex.scpf;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import jp.norvemex.scpf.event.MblEventCenter;
import jp.norvemex.scpf.event.MblEventListener;

import org.json.JSONObject;

public class SCPFBootJsonAPI implements MblEventListener
{
    /**
     * Single shared instance, created on the first getInstance call and returned by every later
     * call.
     */
    private static SCPFBootJsonAPI scpfBootJsonAPI = null;
    private Context mContext;
    private String mAppVersionForCheck;
    /**
     * Full boot.json address, also the key used to look up the cached response when the request
     * fails.
     */
    private String mBootJsonURL;
    /**
     * Settings from the last parsed boot.json, bucketed by type; initBootData rebuilds it on each
     * parse.
     */
    private SCPFBoot bootData;
    private SCPFBootArray bootDataServer;

    /**
     * Values put in the "event" extra of the dialog Intent so the activity knows which dialog to
     * show; the TOS value is also the extra key for the opt-in config.
     */
    public static final String MAINTENANCE = "maintenance";
    public static final String VERSIONUP = "versionUp";
    public static final String TOS = "termofuser";
    public static final String CAMPAIGN = "campaign";

    /**
     * Configs picked by the current step, kept in fields because the dialog launchers and AgrreTOS
     * read them after the picking method has returned.
     */
    private SCPFBootConfigure mversionUp;
    private SCPFBootConfigure mOpt;
    SCPFBootConfigure mCampaign;


    /**
     * Receives every result; because it is static, a later doBootJsonCheck replaces the target of
     * an earlier check.
     */
    public static SCPFIBootJsonCallBack mcallback;

    /**
     * Matched by ordinal against the mode number from boot.json, so FORCE is 0, ONCE is 1 and
     * EVERY is 2; reordering these constants changes how server modes are read.
     */
    private enum ConfigMode{FORCE,ONCE,EVERY}






    /**
     * Event names this instance subscribes to; each one resumes the check chain in onEvent.
     */
    public static final String MAINTENANCE_OK = "maintenanceOk";
    public static final String VERSIONUP_OK = "versionUpOk";
    public static final String VERSIONUP_CANCEL = "versionUpCancel";
    public static final String TOS_OK = "TOSOk";
    public static final String CAMPAIGN_OK = "campaignOk";


    /**
     * When true, a MAINTENANCE_OK event ends the check with BOOTJSON_MAINTANANCE instead of
     * running the maintenance step again.
     */
    private boolean mEnableMaintenanceCallBack;


    private SCPFBootJsonAPI()
    {

    }

    public static SCPFBootJsonAPI getInstance()
    {
        if(scpfBootJsonAPI==null){
            scpfBootJsonAPI = new SCPFBootJsonAPI();
        }
        return scpfBootJsonAPI;
    }
    /**
     * Passed to MblEventCenter.addListener so that onEvent is called for these five names.
     */
    private String[] events = new String[]{MAINTENANCE_OK,VERSIONUP_OK,VERSIONUP_CANCEL,TOS_OK,CAMPAIGN_OK};


    /**
     * 启动boot.json检查
     * @param context
     * @param baseURL 服务器地址
     * @param appID app id
     * @param appVersionForCheck app version，如果此参数为null， 则取包中的 versionName
     * @param callback 启动回调
     * @param enableMaintenanceCallBack 维护时是否使用回调
     */
    public void doBootJsonCheck(Context context, String baseURL,String appID, String appVersionForCheck, SCPFIBootJsonCallBack callback, boolean enableMaintenanceCallBack)
    {
        // The context is kept because dialog Intents and the Volley queue use it after this method
        // returns.
        this.mContext = context;
        // No separator is inserted, so baseURL must end with a slash: base "X/" with appID "42"
        // gives "X/42/boot.json".
        mBootJsonURL = baseURL+appID+"/boot.json";

        if(appVersionForCheck==null){
            mAppVersionForCheck = Util.getAppVersionName(context);
        }else{
            mAppVersionForCheck = appVersionForCheck;
        }
        mcallback = callback;
        mEnableMaintenanceCallBack = enableMaintenanceCallBack;

        // Registers before the request is sent so dialog events raised during the chain reach
        // onEvent.
        MblEventCenter.addListener(this,events);
        getBootData(mBootJsonURL);
    }


    /**
     * 获取当前的TOSVersion状态（客户端配置的最近显示、点击的TOSVersion 、此app记录的显示、点击的版本）
     * @return TOS状态
     */
    public SCPFBootJsonTOSState getTOSState()
    {
        // Builds a snapshot from stored preferences: the most recent values are single ids, and
        // the lists come from getIdArrayFromString.
        SCPFBootJsonTOSState tosState = new SCPFBootJsonTOSState();
        tosState.setMostRecentlyShowedTOSVersion(SCPFNotificationAPI.sharedPreferences.showedOptinId().get());
        tosState.setMostRecentlyAgreedTOSVersion(SCPFNotificationAPI.sharedPreferences.agreedOptinId().get());
        tosState.setAgreeTOSVersions(getIdArrayFromString(SCPFNotificationAPI.sharedPreferences.agreedOptinArray().get()));
        tosState.setShowedTOSVersions(getIdArrayFromString(SCPFNotificationAPI.sharedPreferences.showedOptinArray().get()));
        return tosState;
    }

    private void getBootData(final String bootJsonURL)
    {
        // GET with a null body; the response is parsed by Gson into SCPFBootArray and then feeds
        // initBootData and checkMaintenance.
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.GET, bootJsonURL, null,
                new Response.Listener<JSONObject>(){
                    @Override
                    public void onResponse(JSONObject response){
                        // Any exception from parsing or from the steps that checkMaintenance runs
                        // synchronously is reported as BOOTJS_OTHER_ERROR.
                        try {
                            bootDataServer = gson.fromJson(response.toString(), new TypeToken<SCPFBootArray>() {}.getType());
                            initBootData();
                            checkMaintenance();
                        }catch(Exception e){
                            mcallback.onCheckDone(SCPFIBootJsonCallBack.ResultCode.BOOTJS_OTHER_ERROR,null);
                        }
                    }
                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError volleyError){
                        // fall back to the cached boot.json when the request fails
                        Cache cache = VolleyRequestQueue.getInstance(mContext).getRequestQueue().getCache();
                        // An entry exists only if an earlier successful response was cached, which
                        // setShouldCache below allows.
                        Cache.Entry entry = cache.get(bootJsonURL);
                        if(entry == null){
                            LogUtils.e("Can't get BootData");
                            // With no response and no cached copy, the check ends here.
                            mcallback.onCheckDone(SCPFIBootJsonCallBack.ResultCode.BOOTJS_NETWORK_ERROR,null);
                        }else{
                            try {
                                // Cached bytes are decoded as UTF-8 and then go through the same
                                // parse-and-check path as a live response.
                                JSONObject response = new JSONObject(new String(entry.data, "UTF-8"));
                                bootDataServer = gson.fromJson(response.toString(), new TypeToken<SCPFBootArray>() {}.getType());
                                initBootData();
                                checkMaintenance();
                            }catch(Exception e){
                                mcallback.onCheckDone(SCPFIBootJsonCallBack.ResultCode.BOOTJS_OTHER_ERROR,null);
                            }
                        }
                    }
                }
        );
        // Needed so that a later failed request has an entry to fall back to.
        request.setShouldCache(true);
        VolleyRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }
    /**
     * Rebuilds bootData from the server list. Entries with platform 1 are skipped; types 0 to 3 go
     * to the maintenance, version-up, opt-in and campaign lists, and any other type is dropped.
     * For example, a type 2 entry with platform 0 lands in the opt-in list.
     */
    private void initBootData(){
        ArrayList<SCPFBootConfigure> bootDataArr = bootDataServer.getSetting();
        bootData = new SCPFBoot();
        for(int i = 0;i<bootDataArr.size();i++){
            SCPFBootConfigure bootDataI = bootDataArr.get(i);
            if(bootDataI.getPlatform()==1){
                continue;
            }else {
                switch (bootDataI.getType()) {
                    case 0:
                        bootData.getMaintenances().add(bootDataI);
                        break;
                    case 1:
                        bootData.getVersionUps().add(bootDataI);
                        break;
                    case 2:
                        bootData.getOptins().add(bootDataI);
                        break;
                    case 3:
                        bootData.getCampaigns().add(bootDataI);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onEvent(Object sender,String name,Object... args){

        // With the maintenance callback off, the step runs again, so the maintenance dialog is
        // shown again while bootData still holds a maintenance entry.
        if(name.equals(MAINTENANCE_OK)){
            if(!mEnableMaintenanceCallBack){
                checkMaintenance();
            }else{
                mcallback.onCheckDone(SCPFIBootJsonCallBack.ResultCode.BOOTJSON_MAINTANANCE,null);
            }
        }else if(name.equals(VERSIONUP_OK)){
            // Reports UPVERSION and still continues to the opt-in step, so a caller can receive
            // onCheckDone more than once for one check.
            mcallback.onCheckDone(SCPFIBootJsonCallBack.ResultCode.BOOTJSON_UPVERSION,null);
            checkOptIn();
        }else if(name.equals(VERSIONUP_CANCEL)){
            checkOptIn();
        }else if(name.equals(TOS_OK)){
            // The flag is stored first, then AgrreTOS records the id, and then the chain moves on
            // to campaigns.
            SCPFNotificationAPI.sharedPreferences.isAgreeTOS().put(true);
            AgrreTOS();
            checkCamPaign();
        }else if(name.equals(CAMPAIGN_OK)){
            mcallback.onCheckDone(SCPFIBootJsonCallBack.ResultCode.BOOTJSON_OK,null);
        }
    }




    /**
     * First step of the chain; the chain continues only when getMaintenance returns null.
     */
    private void checkMaintenance(){
        SCPFBootConfigure maintenance = bootData.getMaintenance();
        if(maintenance!=null){
                showMaintenance(bootData.getMaintenance(),MAINTENANCE);
        }else{
            checkUpVersion();
        }
    }
    private void checkUpVersion()
    {

        // Picks the version-up entry for the OS release and the app version being checked; null
        // skips straight to the opt-in step.
        mversionUp = bootData.getVersionUp(Build.VERSION.RELEASE,mAppVersionForCheck);
        if(mversionUp==null){
            checkOptIn();
        }else{
            String version = mversionUp.getId();
            int mode = mversionUp.getMode();
            if(mode==ConfigMode.FORCE.ordinal()){
                showVersionUpDialog(true);
            }else if(mode==ConfigMode.EVERY.ordinal()){
                showVersionUpDialog(false);
            }else if(mode==ConfigMode.ONCE.ordinal()){
                if(SCPFNotificationAPI.sharedPreferences.lastModifiedVersion().get().equals(version)){
                    checkOptIn();
                }else{
                    SCPFNotificationAPI.sharedPreferences.lastModifiedVersion().put(version);
                    showVersionUpDialog(false);
                }
            }
        }
    }

    private void checkOptIn()
    {
        mOpt = bootData.getOptin();
        if(mOpt==null){
            checkCamPaign();
        }else{
            // Shows the dialog, reports SHOW and records the id as most recently shown; the chain
            // then waits here for TOS_OK.
            showTOSDialog();
            mcallback.onTOSEvent(SCPFIBootJsonCallBack.TOSEvent.BOOTJSON_TOS_SHOW);
            SCPFNotificationAPI.sharedPreferences.showedOptinId().put(mOpt.getId());
            // Appends to the ";"-joined history: "" becomes "A" and "A" becomes "A;B". A repeated
            // id is appended again.
            String showedarr = SCPFNotificationAPI.sharedPreferences.showedOptinArray().get();
            if(showedarr.isEmpty()){
                SCPFNotificationAPI.sharedPreferences.showedOptinArray().put(mOpt.getId());
            }else{
                SCPFNotificationAPI.sharedPreferences.showedOptinArray().put(showedarr+";"+mOpt.getId());
            }
        }
    }

    private void checkCamPaign()
    {


        boolean isCampaign=false;
        // A campaign in ONCE mode is shown only if its id differs from checkedCampaignId, which is
        // then updated; FORCE and EVERY campaigns are shown every time. With nothing to show, the
        // check ends with BOOTJSON_OK.
        mCampaign = bootData.getCampaign(Build.VERSION.RELEASE,mAppVersionForCheck);
        if(mCampaign!=null){
            int mode  = mCampaign.getMode();
            isCampaign=true;
            if(isCampaign){
                if(mode==ConfigMode.ONCE.ordinal()){
                    if(SCPFNotificationAPI.sharedPreferences.checkedCampaignId().get().equals(mCampaign.getId())){
                        isCampaign=false;
                    }else{
                        isCampaign=true;
                        SCPFNotificationAPI.sharedPreferences.checkedCampaignId().put(mCampaign.getId());
                    }
                }

            }
        }
        if(isCampaign){
            showCampaign();
        }else{
            mcallback.onCheckDone(SCPFIBootJsonCallBack.ResultCode.BOOTJSON_OK,null);
        }
    }


    /**
     * Each launcher starts the same dialog activity with an "event" extra naming the step and the
     * chosen config under a step-specific key; whatever reads the Intent must use these keys.
     */
    private void showMaintenance(SCPFBootConfigure maintenance,String event){
        Intent intent = new Intent(mContext, ShowPositiveDialogActivity.class);
        intent.putExtra("event",event);
        intent.putExtra("maintenance",maintenance);
        mContext.startActivity(intent);
    }


    private void showVersionUpDialog(boolean isForce){
        Intent intent = new Intent(mContext, ShowPositiveDialogActivity.class);
        intent.putExtra("event",VERSIONUP);
        // True only for FORCE mode.
        intent.putExtra("isForce",isForce);
        intent.putExtra("versionUp",mversionUp);
        mContext.startActivity(intent);
    }
    private void showTOSDialog(){

        Intent intent = new Intent(mContext, ShowPositiveDialogActivity.class);
        intent.putExtra("event",TOS);

        intent.putExtra("termofuser",mOpt);
        mContext.startActivity(intent);
    }
    private void showCampaign()
    {
        Intent intent = new Intent(mContext, ShowPositiveDialogActivity.class);
        intent.putExtra("event",CAMPAIGN);
        intent.putExtra("campaign",mCampaign);
        mContext.startActivity(intent);
    }

    /**
     * Reads mOpt, so it must run only after checkOptIn has set it. It records the id as most
     * recently agreed, appends it to the agreed list in the same way as the shown list, then
     * reports AGREE.
     */
    private void AgrreTOS(){
        SCPFNotificationAPI.sharedPreferences.agreedOptinId().put(mOpt.getId());
        String oldAgreeArr = SCPFNotificationAPI.sharedPreferences.agreedOptinArray().get();
        if(oldAgreeArr.isEmpty()){
                SCPFNotificationAPI.sharedPreferences.agreedOptinArray().put(mOpt.getId());
        }else{
                SCPFNotificationAPI.sharedPreferences.agreedOptinArray().put(oldAgreeArr+";"+mOpt.getId());
        }
        mcallback.onTOSEvent(SCPFIBootJsonCallBack.TOSEvent.BOOTJSON_TOS_AGREE);
        LogUtils.d("同意する");
    }


    private String[] getIdArrayFromString(String arrayString)
    {
        // String.split drops trailing empty strings but returns a single empty element for empty
        // input, so an empty stored list gives [""].
        String arr[] = arrayString.split(";");
        return arr;
    }


    /**
     * Shared by the success path and the cache-fallback path; created along with the instance.
     */
    Gson gson = new Gson();
}
