package com.melrania.legalpage

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

/** Shows the agreement page at the `url` extra, titled by the `name` extra. */
class AgreementActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    intent.getStringExtra("name")?.let { title = it }
    val webView = WebView(this)
    setContentView(webView)
    intent.getStringExtra("url")?.let { webView.loadUrl(it) }
  }
}
