package net.fenletix.web;

import android.text.Html;
import android.webkit.JavascriptInterface;

public final class MyJavascript // κλάση της οποίας οι μέθοδοι καλούνται απευθείας 
// μέσα από javascript που εκτελείται στο WebView
{
 private final String className = this.getClass().getName();
 
 /**
  * Called from JavaScript on a WebView thread. Parsing runs on a new thread so the call returns at
  * once, and the text is discarded.
  */
 @JavascriptInterface public void processHTML(final String html)
 {
  final Thread t = new Thread
   (
    new Runnable()
                  { @Override public void run()
                                        {
                                         // αφαιρώ τα HTML tags, το κείμενο που προκύπτει δεν κρατιέται
                                         Html.fromHtml(html).toString();
                                        }
                   }
   );        
  t.start();
 }
}
