/*
 * Shows a title-less dialog with a header label over a tappable list of strings, then hands the
 * tapped entry to a listener. Subclasses supply the label text, the display strings and a way to
 * map a list position back to an item. The strings and getItem must use the same ordering, because
 * the clicked row index is passed straight to getItem. A tap first dismisses the dialog, then
 * calls the listener with the mapped item.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenverix.mobile.amx.lib.R;

import java.util.List;

public abstract class BaseSelectionDialog<T> extends Dialog {
   public interface OnClickListener<T> {
       void onSelectionClicked(T selection);
   }

   private T _selectedItem = null;
   private OnClickListener<T> _listener;

   /**
    * The listener is stored as given and later called without a null check, so it must be
    * non-null.
    */
   public BaseSelectionDialog(Context context, OnClickListener<T> listener){
       super(context, R.style.alertDialogLight);
       _listener = listener;
   }

   @Override
   public void onCreate(Bundle savedInstanceState){
       super.onCreate(savedInstanceState);
       // Window features must be requested before content is added, so this has to come before
       // setContentView below.
       requestWindowFeature(Window.FEATURE_NO_TITLE);

       LayoutInflater inflater = LayoutInflater.from(getContext());
       LinearLayout contents = (LinearLayout) inflater.inflate(R.layout.view_selection_dialog, null);
       TextView selectReasonText = contents.findViewById(R.id.label);
       selectReasonText.setText(getLabel());

       List<String> selectionItemStrings = getSelectionItemStrings();

       // Row order in the list follows the returned string list, so row N corresponds to
       // getItem(N).
       ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.view_selection_dialog_item, selectionItemStrings);
       adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

       ListView listView = contents.findViewById(R.id.list_view);
       listView.setAdapter(adapter);
       listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           @Override
           public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
               // The dialog is already dismissed by the time the listener runs.
               dismiss();
               _listener.onSelectionClicked(getItem(pos));
           }
       });

       setContentView(contents);
   }
   public abstract String getLabel();
   public abstract List<String> getSelectionItemStrings();
   public abstract T getItem (int pos);
}
