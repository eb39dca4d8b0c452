package jp.norvemex.scpf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/*
 * 利用規約の全文などを表示する画面
 * extra "title" をタイトルに、extra "url" のページを WebView に表示する
 */
public class ShowWebView extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Layout and ids are looked up by name at runtime, so the host app must provide
		// web_view_layout, title, close_btn and web_view, or this screen fails.
		setContentView(getResources().getIdentifier("web_view_layout", "layout", this.getPackageName()));

		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		String url = intent.getStringExtra("url");

		int titleId = getResources().getIdentifier("title", "id", this.getPackageName());
		int btnId = getResources().getIdentifier("close_btn", "id", this.getPackageName());
		int wvId = getResources().getIdentifier("web_view", "id", this.getPackageName());
		TextView mtitle = (TextView)findViewById(titleId);
		TextView close_btn = (TextView)findViewById(btnId);
		WebView wv = (WebView)findViewById(wvId);

		mtitle.setText(title);	//タイトルを設定
		wv.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				// Each link loads in this same WebView, keeping navigation inside the screen;
				// returning true skips the default handling.
				view.loadUrl(url);
				return true;
			}
		});
		wv.loadUrl(url);

		close_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
