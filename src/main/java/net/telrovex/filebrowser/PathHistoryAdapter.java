/*
 * Supplies views for a spinner-style list of visited folders. The closed view shows only the last
 * path element, or "/" for the root, whose name is empty. The dropdown rows show the full absolute
 * path, e.g. "/sdcard/DCIM" versus "DCIM", still showing "/" for the root.
 */
package net.telrovex.filebrowser;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import net.fenletix.utils.Miscellaneous;
import net.fenletix.various.MyResources;
import net.telrovex.activity.FileBrowserActivity;

public final class PathHistoryAdapter extends ArrayAdapter {
  private LayoutInflater inflater;
  private Activity activity;
  private List<File> pathHistoryFile;
  private final String className=PathHistoryAdapter.class.getName();

  public PathHistoryAdapter (List<File> pathHistoryFile, int resource, FileBrowserActivity activity) {
    super(activity,resource,pathHistoryFile);
    this.activity=activity;
    this.pathHistoryFile=pathHistoryFile;
    inflater=activity.getLayoutInflater();
  }

  @Override
  public View getView ( int position, View convertView, ViewGroup parent ) {
    // Reuses the recycled row when given and inflates a new one only otherwise.
    if (convertView==null) {
      convertView=inflater.inflate(MyResources.getLayout("file_browser_path_history_item",activity),parent,false);
    }
    TextView name=(TextView)convertView.findViewById(MyResources.getId("name",convertView.getContext()));
    name.setText((String)Miscellaneous.getNotEmpty(pathHistoryFile.get(position).getName(),"/"));
    return convertView;
  }

  @Override
  public View getDropDownView ( int position, View convertView, ViewGroup parent) {
    if (convertView==null) {
      convertView=inflater.inflate(MyResources.getLayout("file_browser_path_history_list_item",activity),parent,false);
    }
    TextView name=(TextView)convertView.findViewById(MyResources.getId("name",convertView.getContext()));
    String _name=(String)Miscellaneous.getNotEmpty(pathHistoryFile.get(position).getName(),"/");
    // Only the root keeps the short "/" label; every other entry lists its absolute path so
    // similarly named folders can be told apart.
    name.setText(_name.equals("/")?_name:pathHistoryFile.get(position).getAbsolutePath());
    return convertView;
  }

}
