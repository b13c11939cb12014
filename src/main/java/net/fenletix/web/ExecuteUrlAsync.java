package net.fenletix.web;

import android.os.AsyncTask;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import net.fenletix.activity.ActivityBroker;
import net.fenletix.file.ReadStream;
import net.fenletix.file.SaveStream;
import net.fenletix.utils.Async;
import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;

// Αυτή η κλάση χρησιμοποιείται για να εκτελέσει ένα URL
// Η εκτέλεση ξεκινά με την doIt (execute)
// στο background γίνεται η σύνδεση και ο κατεβασμός των δεδομένων
// στο κυρίως thread επιστρέφονται ενημερώσεις για την πρόοδο, και τα δεδομένα του url όταν αυτός ολοκληρωθεί
public final class ExecuteUrlAsync extends AsyncTask<String, Void, byte[]> implements Async
{
 // τελεστές για automatic υπολογισμό file size
 public static final int NO_FILESIZE = 0, AUTO_FIND_FILESIZE = -1;
 // post params
 private String postParameters = null;
 // το αρχείο στο οποίο θα αποθηκευθεί το download, θα πρέπει να είναι open
 private FileOutputStream fileOutputStream = null;
 // το ονομα του αρχείου
 private String filename;
 // το url http
 private String url2Use;
 // το timeout για το connection
 private int timeout = 0;
 // το μέγεθος του αρχείου που πρόκειται να κατεβεί για να υπολογίσει ποσοστό % και να ενημερώνεται
 // ένα TextView με το ποσοστό % που ολοκληρώθηκε το download
 // αν είναι στο 0 δεν θα εκτελεστεί το ενημερωτικό μέρος της update
 private long fileSize = NO_FILESIZE;
 /**
  * Bytes received so far, summed by update.
  */
 private long readedDataLength = 0L;
 // η ενημέρωση για την διαδικασία του download γίνεται σε ένα TextView
 // το οποίο τοποθετείται στην παρακάτω μεταβλητή
 private TextView fileSizeView;
 // η τιμή του ποσοστού θα είναι από 0 ως το (maxProgress-1)
 // default είναι 100
 private float maxProgress = 100;
 // στην progress αποθηκεύεται κάθε φορά το τελευταίο ποσοστό % ώστε η ενημέρωση να γίνεται μόνο
 // όταν αλλάζει το ποσοστό αυτό
 private long progress = 0L;
 // το ποσοστό από το οποίο ξεκινά η εμφάνιση της προόδου
 private long startProgress = 0L;
 // ας αποτελεί κομμάτι των μεταβλητών της κλάσης για την άμεση χρησιμοποίηση του logger
 private final String className = this.getClass().getName();
 // cookie
 private String cookie;
 // referer
 private String referer;
 // η κλάση η οποία κάλεσε την Async
 private Object callingClass;
 // ο τύπος της κλάσης στην οποία θα επιστρέψει το αποτέλεσμα (π.χ HtmlAsync.class)
 private Object classType = null;
     // μία τιμή η οποία θα αποσταλεί στην καλούσα κλάση
 private int index;
     // το ονομα type
 private String type;
 
 public ExecuteUrlAsync(final String url2Use, final Object callingClass, final Object classType, final String type, final int index) // ο constructor
 {
  this.url2Use = url2Use;    
  this.callingClass = callingClass;
  this.classType = classType;    
  this.type = type;
  this.index = index;
 }
 public ExecuteUrlAsync(final String url2Use, final Object callingClass, final Object classType, final String type) // ο constructor
 { this(url2Use, callingClass, classType, type, -1); }
 public ExecuteUrlAsync(final String url2Use, final Object callingClass, final Object classType) // ο constructor
 { this(url2Use, callingClass, classType, null, -1); }
 /**
  * Results go to HtmlAsync by default. index defaults to -1 and type to null in the shorter
  * constructors.
  */
 public ExecuteUrlAsync(final String url2Use, final Object callingClass) // ο constructor
 { this(url2Use, callingClass, HtmlAsync.class, null, -1); }
 public void setPostParameters(final String postParameters) // οι παράμετροι της post κλήσης
 {this.postParameters = postParameters;}
 public void setFile(final String filename, final FileOutputStream fileOutputStream) // αποθήκευση των δεδομένων σε αρχείο
 {
  this.filename = filename;
  this.fileOutputStream = fileOutputStream;
 }
 public void setTimeout(final int timeout) // ορίζω το timeout
 {this.timeout = timeout;}
 public void setFileSize(final long fileSize) // ορίζω το μέγεθος του αρχείου
 {this.fileSize = fileSize;}
 public void setProgressText(final TextView fileSizeView) // ορίζω το TextView το οποίο θα ενημερώνεται για το ποσοστό
 {this.fileSizeView = fileSizeView;}
 public void setMaxProgress(final float maxProgress) // οριζω το maxProgress
 {this.maxProgress = maxProgress;}
 public void setStartProgress(final long startProgress) // ορίζω το ποσοστό με το οποίο θα ξεκινήσει αρχικα το download
 {this.startProgress = startProgress;}
 /**
  * An AsyncTask instance can be executed only once, so each request needs a new object.
  */
 public void doIt() // αυτή η μέθοδος πρέπει να κληθεί για να εκκινήσει η εκτέλεση
 {this.execute();} // με το κλασικό τρόπο αυτή γίνεται με την χρήση της execute
 /**
  * Builds a single "name=value" pair. A later call replaces the earlier cookie.
  */
 public void setCookie(String cookie, final String value) // το cookie
 {
  this.cookie = cookie; 
  this.cookie+="="; 
  this.cookie+=value;
 }
 public void setReferer(String referer) // το referer
 {this.referer = referer;}         
 @Override protected byte[] doInBackground(final String... args) // καλείται από την execute
 // εκτελείται σε παράλληλο thread με το κυρίως πρόγραμμα
 {
  byte[] buffer = null; // το buffer αποθήκευσης των δεδομένων
  HttpURLConnection urlConnection = null;
  try
  {
   final URL url = new URL(url2Use); // το URL
   MyLog.w(className, "doInBackground", "requesting url " + url2Use);
   // εκτέλεση του url
   urlConnection = (HttpURLConnection)url.openConnection();
   // αν υπάρχει timeout προαιρετικά θέτω τιμή
   if (timeout>0) { urlConnection.setConnectTimeout(timeout); urlConnection.setReadTimeout(timeout); }
   // αν υπάρχει cookie στέλνω ως παράμετρο
   if (cookie != null) urlConnection.setRequestProperty("Cookie", cookie);
   // αν υπάρχει referer στέλνω ως παράμετρο
   if (referer != null) urlConnection.setRequestProperty("Referer", referer);
   // αν έχουν περαστεί παράμετροι θα κάνω και αποστολή
   if (this.postParameters!=null) this.addPostParameters(urlConnection);  
   // διαβάζω τα δεδομένα κατευθείαν στο bytearray ή απευθείας στο αρχείο αν χρειάζεται 
   // ώστε να μην πιέζεται η μνήμη για μεγάλα αρχεία
   final BufferedInputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
   // αν υπάρχει αρχείο αποθήκευσης θα αποθηκευτούν τα δεδομένα σε αυτό αλλιώς στο byte[]
   if (fileOutputStream != null)
   {
    // Size discovery runs only when saving to a file. A missing or unparsable length gives 0,
    // which turns progress reporting off in update.
    if (fileSize == AUTO_FIND_FILESIZE) fileSize = this.getAutoFileSize(urlConnection);
    SaveStream.setData(inputStream, fileOutputStream, this);
    MyLog.w(className, "doInBackground", "downloaded file: "+ filename);
    // τα δεδομένα είναι στο αρχείο, επιστρέφεται το όνομα του αρχείου
    buffer = new String(filename).getBytes();
   }
   else 
   {
    buffer = ReadStream.getData(inputStream);   
    MyLog.w(className, "doInBackground", "redirect: "+urlConnection.getHeaderField("Location"));
    // An empty body falls back to the Location header, so the caller receives the redirect URL as
    // UTF-8 bytes instead of content.
    if ((buffer==null)||(buffer.length == 0))
    { 
     final String redirect = urlConnection.getHeaderField("Location");
     if (!Miscellaneous.isEmpty(redirect)) buffer = redirect.getBytes("utf8");
    }
   }
  } catch(final SocketTimeoutException st) { net.fenletix.utils.MyLog.e(className, "doInBackground", st.toString());  }
    catch(final Throwable e) { net.fenletix.utils.MyLog.e(className, "doInBackground", "url: "+url2Use, e); }
    finally {  if (urlConnection != null) urlConnection.disconnect(); }  
    if (buffer!=null)  MyLog.w(className, "doInBackground", "url " + url2Use + " returned "+buffer.length+ " bytes");
    else MyLog.e(className, "onPostExecute", "url " + url2Use + " returned no data");
    return buffer; // επιστρέφονται τα δεδομένα στο κυρίως πρόγραμμα
 } // όταν ολοκληρωθεί θα καλεστεί η onpostexecute

 /**
  * Returns the size in bytes, or 0 when it cannot be found or parsed.
  */
 private long getAutoFileSize(final HttpURLConnection urlConnection) // H getAutoFileSize
 {
  long stringLength = 0L;
  try
  {
   final Map<String, List<String>> map = urlConnection.getHeaderFields();
   // When this lookup finds no value, the length is taken from getContentLength instead.
   final List<String> value = map.get("content-Length");
   if ((value!=null)&&(!value.isEmpty())) 
   {
    final String header = value.get(0);
    MyLog.w(className, "getAutoFileSize", "auto file size: "+header);
    stringLength = Long.parseLong(header);
   }
   else
   {
    final int length = urlConnection.getContentLength();
    // getContentLength returns -1 when the length is unknown, and stringLength then stays 0.
    if (length!=-1L)
    {
     MyLog.w(className, "getAutoFileSize", "auto file size: "+length);
     stringLength = length;
    }
   }
  }
  catch(final Throwable t) { MyLog.e(className, "getAutoFileSize", t); }
  return stringLength;
 }
 private void addPostParameters(HttpURLConnection urlConn) throws Exception // θέτω τις παραμέτρους
 {
  // post data
  byte[] postData = postParameters.getBytes("utf8");
  int postDataLength = postData.length;
  // All request properties, including the cookie and referer set earlier in doInBackground, must
  // be set before getOutputStream, because opening the body stream starts the connection.
  urlConn.setDoOutput(true);
  // For POST, redirects are not followed, so a redirect arrives as an empty body plus a Location
  // header, which the empty-body branch below returns.
  urlConn.setInstanceFollowRedirects(false);
  urlConn.setRequestMethod("POST");
  urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); 
  urlConn.setRequestProperty("charset", "utf-8");
  // The length counts UTF-8 bytes, not characters. For example, "a=é" is 3 characters but 4 bytes.
  urlConn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
  urlConn.setUseCaches(false);
  final DataOutputStream wr = new DataOutputStream(urlConn.getOutputStream());
  wr.write(postData);
  MyLog.w(className, "addPostParameters", "post parameters:  "+ postParameters);
 }
 
 @Override
 public void update(final Object progress) // ενημέρωση για την πρόοδο του download
 {
  // αν δεν υπάρχει τιμή στο fileSize που είναι το συνολικό μέγεθος του αρχείου δεν υπάρχει αυτή η δυνατότητα
  if (fileSize == 0L) return;
  // progress must be an Integer, otherwise this cast throws. The total is never reset, so each
  // instance tracks a single download.
  this.readedDataLength += (int) progress;
  // το ποσοστό ενημερώνεται μόνο όταν αλλάζει από την προηγούμενη τιμή
  final float value = ((float)readedDataLength*maxProgress)/(float)fileSize;
  if (value!=this.progress)
  {
   // δεν επιτρέπεται να φτάσει το ποσοστό στο maxProgress πριν από την ολοκλήρωση
   this.progress = Math.min((long)value,(long)(maxProgress - 1));
   // update is called from the download thread, so the TextView is changed on the UI thread. This
   // needs the broker's activity and fileSizeView to be set whenever fileSize is not 0.
   ActivityBroker.getInstance().getActivity().runOnUiThread
    (
     new Runnable()
          {
           @Override
           public void run()
           {
            // το ποσοστό που εμφανίζεται δεν ξεπερνά το 99
            final String text = Math.min(startProgress + ExecuteUrlAsync.this.progress, 99L) + "%";
            fileSizeView.setText(text);
           }
          }
    );
   }
 }
 protected void onProgressUpdate()
 {   
 }
 @Override
 protected void onPostExecute(byte[] result) // εκτελείται μόλις ολοκληρωθεί η doInBackground
 {
  // classType decides which callback receives the result, and callingClass must be of that type.
  // If neither check matches, the result is dropped.
  if (this.isHtmlAsync())
  {
   try 
   {
    if (result!=null) ((net.fenletix.web.HtmlAsync)callingClass).setHtml(new String(result, "UTF8"),url2Use, type, index);
    else ((net.fenletix.web.HtmlAsync)callingClass).setHtml(null, url2Use,type, index);
   }
   catch(final Throwable t){ MyLog.e(className, "onPostExecute", t); }
  }
  else if (this.isDownloadAsync())
  { ((net.fenletix.web.DownloadAsync)callingClass).setDownloadedData(result,url2Use,type, index); }
 }
 public boolean isHtmlAsync() // ώστε να ξέρει ποιος τύπος κλάσης την ζήτησε
 {
  // το classType είναι συνήθως Class, το toString του περιέχει το όνομα της κλάσης
  return classType.toString().contains("HtmlAsync"); 
 } 
 public boolean isDownloadAsync() // ώστε να ξέρει ποιος τύπος κλάσης την ζήτησε
 {
  return classType.toString().contains("DownloadAsync"); 
 }
}
