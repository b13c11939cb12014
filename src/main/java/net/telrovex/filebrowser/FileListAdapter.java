/*
 * Feeds a RecyclerView with rows for a list of File entries, inflating one of three row layouts
 * chosen by the adapter's own viewType field, and keeps a multi-selection of those files keyed by
 * absolute path. A row tap does one of three things: it navigates through the
 * FileActivityInterface's file model, opens the file with an ACTION_VIEW share, or toggles
 * selection once anything is selected or selectOnClick is set. A long tap selects, and a second
 * long tap selects a whole range. Every selection method except setSelectedFiles holds the
 * forSynchronize lock. Each selection change pushes send/share icon visibility back to the file
 * model, and list entry 0 is drawn as root, parent folder or current file.
 */
package net.telrovex.filebrowser;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import net.fenletix.file.FileUtils;
import net.fenletix.file.MyFileName;
import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.fenletix.various.MyResources;
import net.telrovex.activity.FileActivityInterface;
import net.telrovex.utils.Utils;
import net.telrovex.utils.ViewUtils;
import net.telrovex.view.PicassoUtils;

public final class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileViewHolder> {
  public static final int VIEW_TYPE_LIST=1;
  public static final int VIEW_TYPE_GRID=2;
  public static final int VIEW_TYPE_GRID_BIG=3;
  private final String className=FileListAdapter.class.getName();
  private List<File> files;
  private Activity activity;
  private FileActivityInterface fileActivityInterface;
  /**
   * Renders modification times as weekday, day, month name, year and 24-hour time, always with
   * English names whatever the device locale.
   */
  private SimpleDateFormat simpleDateFormat=new SimpleDateFormat("E d MMM yyyy HH:mm:ss", Locale.ENGLISH);
  private Drawable folderImage;
  private Drawable folderParentImage;
  private Drawable fileImage;
  private Drawable apkFileImage;
  private int background;
  private int backgroundSelected;
  /**
   * Full selection in insertion order, keyed by absolute path; the first key is what range
   * selection and the same-type check treat as the anchor.
   */
  private LinkedHashMap<String,File> selectedFiles=new LinkedHashMap<>();
  /**
   * Public lock object shared with callers so they can hold the selection steady across several
   * calls.
   */
  public final StringBuilder forSynchronize=new StringBuilder(0);
  /**
   * Side length in pixels of the square thumbnail used only by the big grid layout.
   */
  private int imageWidth;
  /**
   * Matched against upper-cased file names in getSelectedFiles.
   */
  private String filterText;
  private int viewType=VIEW_TYPE_LIST;
  private boolean isAllFiles=false;
  private boolean selectOnClick=false;
  private boolean hasFilterText;
  /**
   * Adapter-wide flag, not per row: it is decided while binding position 0 and then reused for
   * every row bound afterwards.
   */
  private boolean showAbsolutePath;

  /**
   * The interface object must also be an Activity because it is cast to one; icons and the
   * normal/selected row colors are looked up once here by resource name and theme attribute.
   */
  public FileListAdapter ( List<File> files, int viewType, FileActivityInterface fileActivityInterface ) {
    this.files=files;
    this.activity=(Activity)fileActivityInterface;
    this.fileActivityInterface=fileActivityInterface;
    this.viewType=viewType;
    folderImage=this.activity.getResources().getDrawable(MyResources.getDrawable("folder_mini",this.activity));
    folderParentImage=this.activity.getResources().getDrawable(MyResources.getDrawable("folder_parent_mini",this.activity));
    fileImage=this.activity.getResources().getDrawable(MyResources.getDrawable("file_mini",this.activity));
    apkFileImage=this.activity.getResources().getDrawable(MyResources.getDrawable("file_apk_mini",this.activity));
    TypedValue typedValue=new TypedValue();
    Resources.Theme theme=this.activity.getTheme();
    theme.resolveAttribute(MyResources.getAttr("messageListBG",this.activity),typedValue,true);
    background=typedValue.data;
    // The same TypedValue is reused, so the first color has to be copied out before this second
    // lookup overwrites it.
    theme.resolveAttribute(MyResources.getAttr("messageListSelectedBG",this.activity),typedValue,true);
    backgroundSelected=typedValue.data;
    setMaxWidth();
  }

  private void setMaxWidth () {
    // A third of the larger of 120dp and the screen width; e.g. a 1080 px screen at 3x density
    // gives max(360,1080)/3 = 360 px, so three big tiles fill a row.
    imageWidth=Math.max(ViewUtils.dp2Pixel(120,activity),ViewUtils.getScreenWidth(activity));
    imageWidth=imageWidth/3;
  }

  /**
   * Only swaps the list reference; the rows are not redrawn until the caller notifies the adapter.
   */
  public void setFiles ( List<File> files ) {
    this.files=files;
  }

  public List<File> getFiles () {
    return files;
  }

  public void setIsAllFiles ( boolean isAllFiles ) {
    this.isAllFiles=isAllFiles;
  }

  public boolean isAllFiles () {
    return isAllFiles;
  }

  public void setSelectOnClick ( boolean selectOnClick ) {
    this.selectOnClick=selectOnClick;
  }

  public boolean isSelectOnClick () {
    return selectOnClick;
  }

  /**
   * Binds one row's views and wires every tap target to the same click/long-click behaviour; the
   * file field is set on each bind and read by the listeners.
   */
  public class FileViewHolder extends RecyclerView.ViewHolder {
    View itemView;
    ViewGroup container;
    ImageView image;
    TextView fileExt;
    ImageView imageSelected;
    TextView name;
    EditText absolutePath;
    TextView dateTime;
    TextView size;
    TextView sizeTimeSeparator;
    File file;

    /**
     * Optional views may be null when the inflated layout lacks them, which is why later code
     * null-checks them before use.
     */
    FileViewHolder ( View itemView, Activity activity ) {
      super(itemView);
      this.itemView=itemView;
      container=(ViewGroup)itemView.findViewById(MyResources.getId("container",activity));
      image=(ImageView)itemView.findViewById(MyResources.getId("image",activity));
      imageSelected=(ImageView)itemView.findViewById(MyResources.getId("imageSelected",activity));
      name=(TextView)itemView.findViewById(MyResources.getId("name",activity));
      absolutePath=(EditText)itemView.findViewById(MyResources.getId("absolutePath",activity));
      dateTime=(TextView)itemView.findViewById(MyResources.getId("dateTime",activity));
      size=(TextView)itemView.findViewById(MyResources.getId("size",activity));
      sizeTimeSeparator=(TextView)itemView.findViewById(MyResources.getId("sizeTimeSeparator",activity));
      fileExt=(TextView)itemView.findViewById(MyResources.getId("fileExt",activity));
      // Reads the adapter's viewType field, not a per-row type, so all rows share the square
      // sizing when the big grid is active.
      if (viewType==VIEW_TYPE_GRID_BIG) {
        ViewGroup.LayoutParams lp=image.getLayoutParams();
        lp.width=imageWidth;
        lp.height=imageWidth;
        image.setLayoutParams(lp);
      }
      // Captured so the anonymous listeners can pass this holder to fileSelection.
      FileViewHolder fileViewHolder=this;
      itemView.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick ( View v ) {
          fileSelection(fileViewHolder,true);
          return true;
        }
      });
      itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick ( View v ) {
          defaultOnClick(true);
        }
      });
      image.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick ( View v ) {
          // With select-on-click mode and an empty selection, a long tap on the icon opens the
          // file instead of selecting it, since a plain tap would already select.
          if (selectOnClick&&getSelectedFiles().size()==0) {
            Utils.shareUri(file.getAbsolutePath(),null,Intent.ACTION_VIEW,activity);
          }
          else {
            fileSelection(fileViewHolder,true);
          }
          return true;
        }
      });
      image.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick ( View v ) {
          defaultOnClick(true);
        }
      });
      if (name!=null) {
        name.setOnLongClickListener(new View.OnLongClickListener() {
          @Override
          public boolean onLongClick ( View v ) {
            fileSelection(fileViewHolder,true);
            return true;
          }
        });
        name.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick ( View view ) {
            defaultOnClick(false);
          }
        });
      }
      if (size!=null) {
        size.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick ( View view ) {
            defaultOnClick(false);
          }
        });
        size.setOnLongClickListener(new View.OnLongClickListener() {
          @Override
          public boolean onLongClick ( View v ) {
            fileSelection(fileViewHolder,true);
            return true;
          }
        });
      }
      if (absolutePath!=null) {
        // Deferred until the view is laid out, then puts the cursor at the end of whatever text it
        // holds; any failure is ignored.
        absolutePath.post(new Runnable() {
          @Override
          public void run () {
            try {
              absolutePath.setSelection(absolutePath.length());
            } catch (Throwable t) {
            }
          }
        });
        absolutePath.setOnLongClickListener(new View.OnLongClickListener() {
          @Override
          public boolean onLongClick ( View v ) {
            fileSelection(fileViewHolder,true);
            return true;
          }
        });
        absolutePath.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick ( View view ) {
            defaultOnClick(false);
          }
        });
      }
    }

    /**
     * itemClick is true for the row and icon, false for the name, size and path views; only the
     * latter can navigate to the shown folder path.
     */
    private void defaultOnClick ( boolean itemClick ) {
      // Navigation or opening happens only while nothing is selected and select-on-click is off;
      // otherwise every tap toggles selection.
      if (getSelectedFiles().size()==0&&!selectOnClick) {
        if (file.isDirectory()) {
          fileActivityInterface.getFileModel().showFiles(file.getAbsolutePath(),false);
        }
        else {
          // The path field is only filled for a file shown at position 0 (and later rows while the
          // flag stays set), e.g. "/sdcard/DCIM"; when it is hidden its text is empty, so the tap
          // falls through to opening the file.
          if (!itemClick&&absolutePath!=null&&!Miscellaneous.isEmpty(absolutePath.getText().toString())) {
            if (absolutePath!=null) {
              fileActivityInterface.getFileModel().showFiles(absolutePath.getText().toString(),false);
            }
          }
          else {
            Utils.shareUri(file.getAbsolutePath(),null,Intent.ACTION_VIEW,activity);
          }
        }
      }
      else {
        fileSelection(this,false);
      }
    }

    /**
     * Selects, deselects or range-selects this holder's file and then refreshes the send/share
     * icons; holder is always the same object as this.
     */
    private void fileSelection ( FileViewHolder holder, boolean longClick ) {
      synchronized (forSynchronize) {
        LinkedHashMap<String,File> selectedFiles=getSelectedFiles();
        // Runs before the validity checks, so starting a selection clears the clipboard even if
        // the tapped file is then rejected.
        if (selectedFiles.size()==0) {
          fileActivityInterface.getFileModel().clearClipboard();
        }
        // The root, missing or unreadable files can never be selected.
        if (file==null||file.getPath().equals("/")||!file.exists()||!file.canRead()) {
          return;
        }
        // A plain tap changes selection only when a selection already exists or select-on-click is
        // on; otherwise just the icons are refreshed.
        if (longClick||selectedFiles.size()>0||selectOnClick) {
          if (selectedFiles.size()>0) { // Allow just the same type of files to be selected, files or directories
            String selFile=getSelectedFilesName().get(0);
            // Directories are only ever selected alone: with anything selected, a new item is
            // refused if it or the first selected item is a directory, though an already selected
            // item can still be deselected.
            if ((new File(selFile).isDirectory()||file.isDirectory())&&selectedFiles.get(file.getAbsolutePath())==null) {
              return;
            }
          }
          if (selectedFiles.get(file.getAbsolutePath())==null) {
            /** .. directory */
            if (file.isDirectory()&&files.get(0)!=null&&files.get(0).getAbsolutePath()!=null&&file.getAbsolutePath().equals(files.get(0).getAbsolutePath())&&!hasFilterText) {
              return;
            }
            /** Select range */
            String from; String to;
            // A long tap while exactly one item is selected selects every entry between the two;
            // this branch adds and never deselects.
            if (longClick&&selectedFiles.size()==1) {
              int fromPos=-1; int toPos=-1;
              from=selectedFiles.keySet().iterator().next();
              to=file.getAbsolutePath();
              for (int i=0; i<files.size(); i++) {
                String _file=files.get(i)!=null ? files.get(i).getAbsolutePath() : null;
                if (from.equals(_file)) {
                  fromPos=i;
                }
                if (to.equals(_file)) {
                  toPos=i;
                }
                if (fromPos!=-1&&toPos!=-1) {
                  break;
                }
              }
              // E.g. anchor at index 5 and tap at index 2 gives positions swapped to 2..5,
              // selecting four entries; if either path is not in the current list nothing is
              // added.
              if (fromPos!=-1&&toPos!=-1) {
                int _fromPos=0; int _toPos=0;
                if (fromPos<=toPos) {
                  _fromPos=fromPos;
                  _toPos=toPos;
                }
                else {
                  _fromPos=toPos;
                  _toPos=fromPos;
                }
                for (int i=_fromPos; i<=_toPos; i++) {
                  String fileName=files.get(i).getAbsolutePath();
                  // Writes go to the full field map, because the local selectedFiles may be the
                  // filtered copy from getSelectedFiles.
                  FileListAdapter.this.selectedFiles.put(fileName,files.get(i));
                }
                // Several rows change at once, so all rows are rebound rather than repainting just
                // this holder.
                notifyDataSetChanged();
              }
            }
            else {
              FileListAdapter.this.selectedFiles.put(file.getAbsolutePath(),file);
              holder.itemView.setBackgroundColor(backgroundSelected);
              if (holder.imageSelected!=null) {
                holder.imageSelected.setVisibility(View.VISIBLE);
              }
            }
          }
          else {
            // Reached when the item is already selected, so the same tap toggles it off.
            FileListAdapter.this.selectedFiles.remove(file.getAbsolutePath());
            holder.itemView.setBackgroundColor(background);
            if (holder.imageSelected!=null) {
              holder.imageSelected.setVisibility(View.GONE);
            }
          }
        }
        // Send is offered for one or more items, share only for exactly one.
        LinkedHashMap<String,File> __selectedFiles=getSelectedFiles();
        if (__selectedFiles.size()>0) {
          fileActivityInterface.getFileModel().showSendFilesIcon();
          if (__selectedFiles.size()>1) {
            fileActivityInterface.getFileModel().hideShareFilesIcon();
          }
          else {
            fileActivityInterface.getFileModel().showShareFilesIcon();
          }
        }
        else {
          fileActivityInterface.getFileModel().hideSendFilesIcon(false);
          fileActivityInterface.getFileModel().hideShareFilesIcon();
        }
        fileActivityInterface.getFileModel().updateVisibilityFileListActions();
      }
    }
  }

  /**
   * Clears the selection and rebinds every row so highlights disappear.
   */
  public void resetSelectedMessage () {
    synchronized (forSynchronize) {
      try {
        selectedFiles.clear();
        notifyDataSetChanged();
      } catch (Throwable t) {
        MyLog.e(className,"resetSelectedMessage",t);
      }
    }
  }

  /**
   * Clears the selection without notifying, so visible rows keep their highlight until the caller
   * refreshes them.
   */
  public void clearAllSelectedMessage () {
    synchronized (forSynchronize) {
      try {
        selectedFiles.clear();
      } catch (Throwable t) {
        MyLog.e(className,"resetAllSelectedMessage",t);
      }
    }
  }

  /**
   * Replaces the selection with every non-null entry that is not a directory, then rebinds all
   * rows.
   */
  public void selectAllFiles () {
    synchronized (forSynchronize) {
      try {
        selectedFiles.clear();
        for (int i=0; i<files.size(); i++) {
          if (files.get(i)!=null && !files.get(i).isDirectory()) {
            selectedFiles.put(files.get(i).getAbsolutePath(),files.get(i));
          }
        }
        notifyDataSetChanged();
      } catch (Throwable t) {
        MyLog.e(className,"resetAllSelectedMessage",t);
      }
    }
  }

  /**
   * Without a filter this returns the live map itself, so changes by the caller affect the
   * adapter; with a filter it returns a new map with only matching entries.
   */
  public LinkedHashMap<String,File> getSelectedFiles () {
    synchronized (forSynchronize) {
      if (hasFilterText) {
        LinkedHashMap<String,File> _files=new LinkedHashMap<String,File>();
        for (String filePath : selectedFiles.keySet()) {
          File thisFile=selectedFiles.get(filePath);
          String fileName;
          if (thisFile instanceof MyFileName) {
            fileName=((MyFileName)thisFile).getMyName();
          }
          else {
            // Falls back to a backslash separator and then to the whole path when neither
            // separator is present.
            int pos=filePath.lastIndexOf("/");
            if (pos==-1) {
              pos=filePath.lastIndexOf("\\");
            }
            if (pos!=-1) {
              fileName=filePath.substring(pos+1);
            }
            else {
              fileName=filePath;
            }
          }
          // The name is upper-cased before the contains test, so filterText is compared as an
          // upper-case pattern.
          if (fileName.toUpperCase().contains(filterText)) {
            _files.put(filePath,thisFile);
          }
        }
        return _files;
      }
      return selectedFiles;
    }
  }

  /**
   * Replaces the map reference without locking or redrawing.
   */
  public void setSelectedFiles ( LinkedHashMap<String,File> selectedFiles ) {
    this.selectedFiles=selectedFiles;
  }

  public List<String> getUriFiles2Send () {
    synchronized (forSynchronize) {
      List<String> _files=new ArrayList<>();
      Iterator<String> keys=getSelectedFiles().keySet().iterator();
      while (keys.hasNext()) {
        _files.add("file://"+keys.next());
      }
      return _files;
    }
  }

  /**
   * Keys come from the possibly filtered view, values from the full map, which holds the same
   * entries for those keys.
   */
  public List<File> getFiles2Send () {
    synchronized (forSynchronize) {
      List<File> _files=new ArrayList<>();
      Iterator<String> keys=getSelectedFiles().keySet().iterator();
      while (keys.hasNext()) {
        _files.add(selectedFiles.get(keys.next()));
      }
      return _files;
    }
  }

  /**
   * Absolute paths in selection order; index 0 is the anchor used by fileSelection.
   */
  public List<String> getSelectedFilesName () {
    synchronized (forSynchronize) {
      List<String> _files=new ArrayList<>();
      Iterator<String> keys=getSelectedFiles().keySet().iterator();
      while (keys.hasNext()) {
        _files.add(keys.next());
      }
      return _files;
    }
  }

  @Override
  public int getItemCount () {
    return files.size();
  }

  public int getViewType () {
    return viewType;
  }

  /**
   * An empty or null text turns filtering off.
   */
  public void setFilterText ( String filterText ) {
    this.filterText=filterText;
    hasFilterText=!Miscellaneous.isEmpty(this.filterText);
  }

  @Override
  public FileViewHolder onCreateViewHolder ( ViewGroup parent, int viewType ) {
    View view=null;
    if (this.viewType==FileListAdapter.VIEW_TYPE_LIST) {
      view=LayoutInflater.from(activity)
        .inflate(MyResources.getLayout("file_browser_list_view_row",activity),parent,false);
    }
    else if (this.viewType==FileListAdapter.VIEW_TYPE_GRID) {
      view=LayoutInflater.from(activity)
        .inflate(MyResources.getLayout("file_browser_grid_view_row",activity),parent,false);
    }
    else if (this.viewType==FileListAdapter.VIEW_TYPE_GRID_BIG) {
      view=LayoutInflater.from(activity)
        .inflate(MyResources.getLayout("file_browser_grid_big_view_row",activity),parent,false);
    }
    return new FileViewHolder(view,activity);
  }

  @Override
  public void onBindViewHolder ( FileViewHolder holder, int position ) {
    try {
      File thisFile=files.get(position);
      holder.file=thisFile;
      boolean isParent=false;
      // Entry 0 is the listing's header: null means root, a directory is shown as ".." unless
      // listing all files or filtering, and a plain file also turns on the folder-path field.
      if (position==0) {
        showAbsolutePath=false;
        /** No entry: shown as the root */
        if (thisFile==null) {
          isParent=true;
          thisFile=new File("/");
          holder.file=thisFile;
          if (holder.name!=null) {
            holder.name.setText("/");
          }
          if (holder.dateTime!=null) {
            holder.dateTime.setText("");
          }
        }
        /** Current folder */
        else if (thisFile.isDirectory()) {
          if (isAllFiles||hasFilterText) {
            if (holder.name!=null) {
              holder.name.setText(getFileName(thisFile));
            }
            if (holder.dateTime!=null) {
              String lastModifiedStr=simpleDateFormat.format(new Date(thisFile.lastModified()));
              holder.dateTime.setText(lastModifiedStr);
            }
          }
          else {
            isParent=true;
            if (holder.name!=null) {
              holder.name.setText("..");
            }
            if (holder.dateTime!=null) {
              holder.dateTime.setText("");
            }
          }
        }
        /** Current file */
        else {
          if (holder.name!=null) {
            holder.name.setText(getFileName(thisFile));
          }
          if (holder.dateTime!=null) {
            String lastModifiedStr=simpleDateFormat.format(new Date(thisFile.lastModified()));
            holder.dateTime.setText(lastModifiedStr);
          }
          showAbsolutePath=true;
        }
      }
      else {
        if (holder.name!=null) {
          holder.name.setText(getFileName(thisFile));
        }
        if (holder.dateTime!=null) {
          String lastModifiedStr=simpleDateFormat.format(new Date(thisFile.lastModified()));
          holder.dateTime.setText(lastModifiedStr);
        }
      }
      // Size and its separator appear only for non-directories, using a human-readable size of the
      // file length.
      if (!thisFile.isDirectory()) {
        if (holder.size!=null) {
          holder.size.setVisibility(View.VISIBLE);
          holder.size.setText(FileUtils.getReadableSize(thisFile.length()));
        }
        if (holder.sizeTimeSeparator!=null) {
          holder.sizeTimeSeparator.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (holder.size!=null) {
          holder.size.setVisibility(View.GONE);
        }
        if (holder.sizeTimeSeparator!=null) {
          holder.sizeTimeSeparator.setVisibility(View.GONE);
        }
      }
      setImage(thisFile,holder,isParent);
      if (holder.absolutePath!=null) {
        if (showAbsolutePath) {
          holder.absolutePath.setVisibility(View.VISIBLE);
          String filePath=thisFile.getAbsolutePath();
          int pos=filePath.lastIndexOf("/");
          // Keeps the text before the last slash, e.g. "/sdcard/DCIM/a.jpg" gives "/sdcard/DCIM";
          // for "/a.jpg" it gives an empty string.
          String folderPath=pos!=-1 ? filePath.substring(0,pos) : filePath;
          holder.absolutePath.setText(folderPath);
        }
        else {
          holder.absolutePath.setVisibility(View.GONE);
          holder.absolutePath.setText("");
        }
      }
      synchronized (forSynchronize) {
        // Highlight is looked up in the full selection map, not the filtered view.
        if (selectedFiles.get(thisFile.getAbsolutePath())==null) {
          holder.itemView.setBackgroundColor(background);
          if (holder.imageSelected!=null) {
            holder.imageSelected.setVisibility(View.GONE);
          }
        }
        else {
          holder.itemView.setBackgroundColor(backgroundSelected);
          if (holder.imageSelected!=null) {
            holder.imageSelected.setVisibility(View.VISIBLE);
          }
        }
      }
    } catch (Throwable t) {
      // Any failure while binding is reported through the activity and leaves the row partly
      // filled.
      MyLog.notification(className,"onBindViewHolder",activity,t);
    }
  }

  /**
   * Uses the name supplied by MyFileName entries when present, else the last path element.
   */
  private String getFileName ( File file ) {
    if (file instanceof MyFileName) {
      return ((MyFileName)file).getMyName();
    }
    return file.getName();
  }

  private void setImage ( File thisFile, FileViewHolder holder, boolean isParent ) {
    if (holder.fileExt!=null) {
      holder.fileExt.setVisibility(View.GONE);
    }
    // Cancels loads still pending for this recycled image view so an older result cannot land in
    // the new row.
    Picasso.with(activity).cancelRequest(holder.image);
    PicassoUtils.cancelVideoThumb(holder.image);
    if (thisFile.isDirectory()) {
      if (isParent) {
        holder.image.setImageDrawable(folderParentImage);
      }
      else {
        holder.image.setImageDrawable(folderImage);
      }
    }
    else if (thisFile.getName().endsWith(".apk")) {
      Drawable drawable=Utils.getApkIcon(thisFile.getAbsolutePath(),activity);
      if (drawable!=null) {
        holder.image.setImageDrawable(drawable);
      }
      else {
        showFileIconAndExt(thisFile,holder);
      }
    }
    else {
      showFileIconAndExt(thisFile,holder);
      // Thumbnails are sized from the image view's layout params, which the big grid set to
      // imageWidth.
      int w=holder.image.getLayoutParams().width;
      int h=holder.image.getLayoutParams().height;
      if (FileUtils.isImage(thisFile.getName())) {
        // Scaled down only, never up, and center-cropped to fill the view; the extension label is
        // hidden because the picture replaces it.
        Picasso.with(activity).load(thisFile).resize(w,h).onlyScaleDown().centerCrop().into(holder.image);
        if (holder.fileExt!=null) {
          holder.fileExt.setVisibility(View.GONE);
        }
      }
      else if (FileUtils.isVideo(thisFile.getName())) {
        PicassoUtils.videoThumb(thisFile.getAbsolutePath(),holder.image,w,h,activity);
        if (holder.fileExt!=null) {
          holder.fileExt.setVisibility(View.GONE);
        }
      }
    }
  }

  /**
   * Shows the generic file icon and, when the view exists, a short extension label.
   */
  private void showFileIconAndExt ( File thisFile, FileViewHolder holder ) {
    holder.image.setImageDrawable(fileImage);
    if (holder.fileExt!=null) {
      String ext=null;
      try {
        String fileName=thisFile.getName();
        int pos=fileName.lastIndexOf('.');
        // A dot at index 0 yields no extension, and extensions longer than three characters are
        // dropped: "a.pdf" shows "pdf", "photo.jpeg" and "file." show none.
        if (pos>0) {
          ext=fileName.substring(pos+1);
          if (ext!=null&&ext.length()>3) {
            ext=null;
          }
        }
      } catch (Throwable t) {
      }
      if (!Miscellaneous.isEmpty(ext)) {
        holder.fileExt.setText(ext);
        holder.fileExt.setVisibility(View.VISIBLE);
      }
    }
  }

}
