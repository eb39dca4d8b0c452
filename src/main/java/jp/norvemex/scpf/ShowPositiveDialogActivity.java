/*
 * Shows one blocking dialog chosen by the "event" string extra, taking an SCPFBootConfigure from
 * the extra that has the same name as the event. Buttons post a result event through
 * MblEventCenter and, in most cases, finish the activity. With back disabled and the alerts
 * non-cancelable, those buttons are how the user leaves. The terms and web-view variants inflate
 * layouts looked up by name at runtime into the dialog_frame container of show_dialog_layout, so
 * setContentView must run before them.
 */
package jp.norvemex.scpf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.norvemex.scpf.event.MblEventCenter;

public class ShowPositiveDialogActivity extends Activity{
	/**
	 * The empty body swallows the back key, so the screen can be left only through its buttons.
	 */
	@Override
	public void onBackPressed() {
		// バックキーを無効にする（何も記述しない）
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// showTOSDialog and showWebView look up R.id.dialog_frame in this layout, so this has to
		// come first.
		setContentView(R.layout.show_dialog_layout);

        Intent intent = getIntent();
        // The extra is required, because a switch on a null String throws NullPointerException. An
        // unknown value falls to default and shows no dialog.
        String event = intent.getStringExtra("event");
        switch (event){
            case "maintenance":{
                SCPFBootConfigure model = (SCPFBootConfigure)intent.getSerializableExtra("maintenance");
                showAlert(model.getTitle(),model.getBody(),"maintenanceOk");
                break;
            }
            case "versionUp":{
                SCPFBootConfigure model = (SCPFBootConfigure)intent.getSerializableExtra("versionUp");
                // A missing extra reads false and gives the update dialog with a CANCEL button.
                boolean isForce = intent.getBooleanExtra("isForce", false);
                showVersionUpDialog(model,isForce);
                break;
            }
            case "termofuser":{
                SCPFBootConfigure model = (SCPFBootConfigure)intent.getSerializableExtra("termofuser");
                showTOSDialog(model.getTitle(),model.getUrl(),model.getBody());

                break;
            }

            case "campaign":{
                SCPFBootConfigure model = (SCPFBootConfigure)intent.getSerializableExtra("campaign");
                // The body takes priority over the url. If both are null, no dialog is shown.
                if(model.getBody() != null){
                    showAlert(model.getTitle(), model.getBody(), "campaignOk");
                }
                else if(model.getUrl() != null){
                    showWebView(model.getTitle(), model.getUrl(), "campaignOk");
                }
                break;
            }
            default:
                break;

        }
	}

    /**
     * Posts the event and finishes only when event is non-empty. With "" the OK button just closes
     * the alert and leaves the activity open; the terms decline path relies on this to return to
     * the terms screen.
     */
    private void showAlert(String title, String message, final String event) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(android.R.string.ok,new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if(!event.isEmpty()){
                            // Inside the anonymous class, this is the OnClickListener, so the
                            // listener rather than the activity is passed as the first argument.
                            MblEventCenter.postEvent(this, event);
                            finish();
                        }
                    }
                }).setCancelable(false).show();
    }

	/*
	 * アップデートダイアログを表示
	 *
	 * 引数:
	 * boolean isForce - 強制アップデートの場合 true
	 * 			   選択型アップデートの場合 false
	 */
	private void showVersionUpDialog(
            final SCPFBootConfigure mversionUp,    //versionUpEvnetModel
            boolean isForce
            ){

		//アラートダイアログのビルダーを用意して表示する
		String alertMessage = mversionUp.getBody();
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.create();
        alertDialogBuilder.setTitle(mversionUp.getTitle());
		alertDialogBuilder.setMessage(alertMessage);
		alertDialogBuilder.setPositiveButton("STORE", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse(mversionUp.getUrl());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // The event is posted before the store intent is started, so it goes out even if
                // starting the intent fails.
                MblEventCenter.postEvent(this,"versionUpOk");
				startActivity(intent);
				dialog.dismiss();
                finish();
			}
		});

		// A forced update gets no negative button. Together with setCancelable(false) and the
		// disabled back key, STORE is its only exit.
		if(!isForce){
			alertDialogBuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
                    MblEventCenter.postEvent(this,"versionUpCancel");
					dialog.dismiss();
                    finish();

                }
			});
		}
        alertDialogBuilder.setCancelable(false);//これをいれるとダイアログ外のタップで閉じることはない。
		alertDialogBuilder.show();
	}

	/*
	 * termofuserダイアログを表示
	 */
	private void showTOSDialog(final String title , final String url , final String body ){
		FrameLayout frame = (FrameLayout)this.findViewById(R.id.dialog_frame);

		LayoutInflater layoutInflater = LayoutInflater.from(this);
		// getIdentifier resolves the layout by name under this package and returns 0 when none
		// exists, so scpfbootjson_tos_layout must be present.
		int scpfBootJsonTosId = getResources().getIdentifier("scpfbootjson_tos_layout", "layout", this.getPackageName());
		View view = layoutInflater.inflate(scpfBootJsonTosId,null);
		new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		frame.addView(view);

		int tosContentId = getResources().getIdentifier("termsOfServiceText", "id", this.getPackageName());
		WebView tosContentView = (WebView) view.findViewById(tosContentId);
		tosContentView.getSettings().setJavaScriptEnabled(true);
		tosContentView.setWebViewClient(new WebViewClient(){
			// Returning false leaves navigation inside this WebView instead of handing links to
			// another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				view.loadUrl(url);
				return false;
			}
		});

		tosContentView.loadUrl(url);

		int tosUrlId = getResources().getIdentifier("termsOfServiceUrl", "id", this.getPackageName());
		TextView urlView = (TextView)view.findViewById(tosUrlId);
		final Activity activity = this;
		// Opens ShowWebView with the same title and url on top of this activity, so backing out of
		// it returns to the agree and decline buttons.
		urlView.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {
		        Intent intent = new Intent(activity, ShowWebView.class);
		        intent.putExtra("title", title);
		        intent.putExtra("url", url);
		        activity.startActivity(intent);
		    }
		});

		int tosAgreeId = getResources().getIdentifier("termsOfserviceAgree", "id", this.getPackageName());
		Button agreeButton = (Button) view.findViewById(tosAgreeId);
		agreeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

                // Only posts TOSOk and finishes; this activity does not write isAgreeTOS itself.
                MblEventCenter.postEvent(this, "TOSOk");
                finish();

            }
		});

		int tosNoAgreeId = getResources().getIdentifier("termsOfServiceNotAgree", "id", this.getPackageName());
		Button notAgreeButton = (Button) view.findViewById(tosNoAgreeId);
		notAgreeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Goes through the static callback on SCPFBootJsonAPI, which must be set before
				// this screen is shown.
				SCPFBootJsonAPI.mcallback.onTOSEvent(SCPFIBootJsonCallBack.TOSEvent.BOOTJSON_TOS_NOTAGREE);
                // The empty event makes OK only close the alert, which leaves the terms visible
                // for another choice.
                showAlert(title,body,"");
				LogUtils.d("同意しない");
			}
		});
	}

	// WebViewDialog
	private void showWebView(final String title , final String url, final String event ){
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		int scpfbootjsonLayoutId = getResources().getIdentifier("web_view_layout", "layout", this.getPackageName());
		View view = layoutInflater.inflate(scpfbootjsonLayoutId,null);

		FrameLayout frame = (FrameLayout)this.findViewById(R.id.dialog_frame);
		frame.addView(view);

		int titleId = getResources().getIdentifier("title", "id", this.getPackageName());
		int btnId = getResources().getIdentifier("close_btn", "id", this.getPackageName());
		int wvId = getResources().getIdentifier("web_view", "id", this.getPackageName());
		TextView mtitle = (TextView)view.findViewById(titleId);
		TextView close_btn = (TextView)view.findViewById(btnId);
		WebView wv = (WebView)view.findViewById(wvId);

		mtitle.setText(title);	//タイトルを設定
		wv.loadUrl(url);
		// The client is set after loadUrl, so it governs link navigations that follow the first
		// load. Returning true with view.loadUrl keeps those links in this view.
		wv.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				view.loadUrl(url);
				return true;
			}
		});

		close_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // An empty event closes the screen without posting anything.
                if(!event.isEmpty()){
                    MblEventCenter.postEvent(this,event);
                }
                finish();
			}
		});
	}

	/*
	 *　ナビゲーションバーの高さを取得(リソースがない場合は0)
	 */
	private int getNavigationBarHeight() {
	    Resources resources = getResources();
	    // Looks up the framework dimension by name. getIdentifier returns 0 when it does not
	    // exist, which leaves the height at 0.
	    int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");

	    int height = 0;

	    if (resourceId > 0) {
	        height = resources.getDimensionPixelSize(resourceId);
	    }

	    return height;
	}
}
