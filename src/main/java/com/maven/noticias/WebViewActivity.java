package com.maven.noticias;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.lancamentos.R;

import com.maven.noticias.model.News;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows an article (extra "news", at extra "url" when given, sent with the "acess-token" header when
 * the extra "acess-token" is not empty) or a page (extra "url"). Links open inside; up and back close it.
 */
public class WebViewActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final View progress = findViewById(R.id.webview_progress);
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
            }
        });

        News news = (News) getIntent().getSerializableExtra("news");
        if (news != null) {
            setTitle(news.getTitle());
            Map<String, String> headers = new HashMap<>();
            String token = getIntent().getStringExtra("acess-token");
            if (token != null && !token.isEmpty())
                headers.put("acess-token", token);
            String url = getIntent().getStringExtra("url");
            webView.loadUrl(url != null ? url : news.getUrl(), headers);
        } else if (getIntent().getStringExtra("url") != null) {
            webView.loadUrl(getIntent().getStringExtra("url"));
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
